package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Stand-in: static access to the systems of an enterprise, through the bound {@link ISystemsService}.
 */
public interface IActivityMasterService<J extends IActivityMasterService<J>>
{
	/**
	 * The system of that name in the enterprise, created when absent.
	 */
	static Uni<ISystems<?, ?>> getISystem(Mutiny.Session session, String systemName, IEnterprise<?, ?> enterprise)
	{
		ISystemsService<?> systemsService = IGuiceContext.get(ISystemsService.class);
		return systemsService.create(session, enterprise, systemName, systemName);
	}

	/**
	 * The identity token of the system of that name in the enterprise, created when absent.
	 */
	static Uni<UUID> getISystemToken(Mutiny.Session session, String systemName, IEnterprise<?, ?> enterprise)
	{
		return getISystem(session, systemName, enterprise).map(system -> system.getIdentityToken());
	}
}
