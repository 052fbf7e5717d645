package com.guicedee.activitymaster.fsdm.client.services.administration;

import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Stand-in: the base of a system that is known by its name.
 */
public abstract class ActivityMasterDefaultSystem<J extends ActivityMasterDefaultSystem<J>>
{
	/**
	 * The system named {@link #getSystemName()} in the enterprise, created when absent.
	 */
	public Uni<ISystems<?, ?>> getSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise)
	{
		return IActivityMasterService.getISystem(session, getSystemName(), enterprise);
	}

	public abstract String getSystemName();

	public abstract String getSystemDescription();
}
