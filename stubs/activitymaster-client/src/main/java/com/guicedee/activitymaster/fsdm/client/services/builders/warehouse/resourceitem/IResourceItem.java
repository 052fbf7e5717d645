package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Stand-in: a resource item that carries named classification values.
 *
 * @param <J> the type itself
 * @param <Q> its query builder type
 */
public interface IResourceItem<J, Q>
{
	UUID getId();

	/**
	 * A query builder over the resource items.
	 */
	IResourceItemQueryBuilder<?, ?> builder(Mutiny.Session session);

	/**
	 * Sets the value of the named classification on this item, replacing any value it had, and
	 * emits the item.
	 */
	Uni<IResourceItem<?, ?>> addOrUpdateClassification(Mutiny.Session session, String classificationName, String value, ISystems<?, ?> system, UUID... identityToken);
}
