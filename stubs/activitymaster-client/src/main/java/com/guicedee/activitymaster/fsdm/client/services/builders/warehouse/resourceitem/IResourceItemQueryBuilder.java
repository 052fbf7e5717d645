package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.List;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Stand-in: queries over resource items.
 *
 * @param <J> the type itself
 * @param <E> the resource item type
 */
public interface IResourceItemQueryBuilder<J, E>
{
	/**
	 * One row for the item: its id, its value of classificationName, then its value of each of
	 * classificationNames in order (null where unset). Empty when the item has no value of
	 * classificationName.
	 */
	Uni<List<Object[]>> getClassificationsValuePivot(Mutiny.Session session, String classificationName, String resourceItemId, ISystems<?, ?> system, UUID[] identityToken, String... classificationNames);
}
