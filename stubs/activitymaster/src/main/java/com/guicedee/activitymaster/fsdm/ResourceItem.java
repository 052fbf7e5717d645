/*
 * Holds a resource item's classification values in a synchronized in-memory map;
 * addOrUpdateClassification replaces any same-named value and ignores session, system and tokens,
 * and builder returns the store.
 */
package com.guicedee.activitymaster.fsdm;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItemQueryBuilder;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Stand-in: a resource item kept in the {@link ActivityMasterStore}: its type, its value and its
 * classification values by name.
 */
@Getter
public class ResourceItem implements IResourceItem<ResourceItem, Void>
{
	private final UUID id = UUID.randomUUID();
	private final String type;
	private final String value;
	@Getter(AccessLevel.NONE)
	private final ActivityMasterStore store;
	@Getter(AccessLevel.NONE)
	final Map<String, String> classifications = Collections.synchronizedMap(new HashMap<>());

	ResourceItem(ActivityMasterStore store, String type, String value)
	{
		this.store = store;
		this.type = type;
		this.value = value;
	}

	@Override
	public IResourceItemQueryBuilder<?, ?> builder(Mutiny.Session session)
	{
		return store;
	}

	@Override
	public Uni<IResourceItem<?, ?>> addOrUpdateClassification(Mutiny.Session session, String classificationName, String value, ISystems<?, ?> system, UUID... identityToken)
	{
		return Uni.createFrom()
		          .item(() -> {
			          classifications.put(classificationName, value);
			          return this;
		          });
	}
}
