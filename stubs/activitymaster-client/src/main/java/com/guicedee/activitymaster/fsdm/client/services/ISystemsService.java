package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Stand-in: the systems of an enterprise, by name, each with its own identity token.
 */
public interface ISystemsService<J extends ISystemsService<J>>
{
	/**
	 * The system of that name in the enterprise, created with the description when absent.
	 */
	Uni<ISystems<?, ?>> create(Mutiny.Session session, IEnterprise<?, ?> enterprise, String systemName, String systemDescription, UUID... identityToken);

	/**
	 * Marks the system registered and emits it.
	 */
	Uni<ISystems<?, ?>> registerNewSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise, ISystems<?, ?> system);
}
