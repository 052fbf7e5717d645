package com.guicedee.activitymaster.cerialmaster.client.services;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Stand-in: stores COM port connections as resource items, one a port.
 */
public interface ICerialMasterService<J extends ICerialMasterService<J>>
{
	/**
	 * Stores the port and its type on the port's resource item, created when absent, and sets the
	 * connection's id to that item's id.
	 */
	Uni<ComPortConnection<?>> addOrUpdateConnection(Mutiny.Session session, ComPortConnection<?> connection, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * The stored connection of the connection's port, or a null item when none is stored.
	 */
	Uni<ComPortConnection<?>> findComPortConnection(Mutiny.Session session, ComPortConnection<?> connection, ISystems<?, ?> system, UUID... identityToken);
}
