package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Stand-in: the event types of a system.
 */
public interface IEventService<J extends IEventService<J>>
{
	/**
	 * Defines the event type for the system, once, and emits its id.
	 */
	Uni<UUID> createEventType(Mutiny.Session session, String name, ISystems<?, ?> system, UUID... identityToken);
}
