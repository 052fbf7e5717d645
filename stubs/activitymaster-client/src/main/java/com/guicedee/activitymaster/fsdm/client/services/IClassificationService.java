package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Stand-in: classification definitions, each a name under a parent name, owned by a system.
 */
public interface IClassificationService<J extends IClassificationService<J>>
{
	/**
	 * Defines the classification under its parent for the system, once, and emits its id.
	 */
	Uni<UUID> create(Mutiny.Session session, Enum<?> name, ISystems<?, ?> system, Enum<?> parent, UUID... identityToken);
}
