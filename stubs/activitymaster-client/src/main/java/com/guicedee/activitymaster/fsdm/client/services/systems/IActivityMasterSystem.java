package com.guicedee.activitymaster.fsdm.client.services.systems;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Stand-in: a system that the install at start registers, then gives its defaults, then starts,
 * in {@link #sortOrder()}.
 */
public interface IActivityMasterSystem<J extends IActivityMasterSystem<J>>
{
	Uni<ISystems<?, ?>> registerSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise);

	Uni<Void> createDefaults(Mutiny.Session session, IEnterprise<?, ?> enterprise);

	Uni<Void> postStartup(Mutiny.Session session, IEnterprise<?, ?> enterprise);

	int totalTasks();

	Integer sortOrder();

	String getSystemName();

	String getSystemDescription();
}
