package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Stand-in: resource items, each a typed value that carries named classification values.
 */
public interface IResourceItemService<J extends IResourceItemService<J>>
{
	/**
	 * The item with that id, or a null item when there is none or the id is null.
	 */
	Uni<IResourceItem<?, ?>> findByUUID(Mutiny.Session session, UUID id);

	/**
	 * The item of that type and value, created when absent.
	 */
	Uni<IResourceItem<?, ?>> create(Mutiny.Session session, String resourceItemType, String value, ISystems<?, ?> system, UUID... identityToken);
}
