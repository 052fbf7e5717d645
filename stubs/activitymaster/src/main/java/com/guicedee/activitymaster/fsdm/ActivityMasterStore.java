package com.guicedee.activitymaster.fsdm;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.IEventService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.ISystemsService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItemQueryBuilder;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Stand-in for the ActivityMaster database and its services: enterprises, their systems,
 * classification definitions, event types and resource items, kept in memory. The session is
 * accepted and ignored, and so are identity tokens.
 */
@Singleton
public class ActivityMasterStore implements IEnterpriseService<ActivityMasterStore>,
		ISystemsService<ActivityMasterStore>,
		IClassificationService<ActivityMasterStore>,
		IEventService<ActivityMasterStore>,
		IResourceItemService<ActivityMasterStore>,
		IResourceItemQueryBuilder<ActivityMasterStore, ResourceItem>
{
	/**
	 * A name within its owner: a system within its enterprise, a classification or event type
	 * within its system.
	 */
	private record Key(UUID owner, String name)
	{
	}

	private final Map<String, Enterprise> enterprises = new ConcurrentHashMap<>();
	private final Map<Key, Systems> systems = new ConcurrentHashMap<>();
	private final Map<Key, Classification> classifications = new ConcurrentHashMap<>();
	private final Map<Key, EventType> eventTypes = new ConcurrentHashMap<>();
	private final Map<UUID, ResourceItem> resourceItems = new ConcurrentHashMap<>();

	public Collection<Systems> getSystems()
	{
		return Collections.unmodifiableCollection(systems.values());
	}

	public Collection<Classification> getClassifications()
	{
		return Collections.unmodifiableCollection(classifications.values());
	}

	public Collection<EventType> getEventTypes()
	{
		return Collections.unmodifiableCollection(eventTypes.values());
	}

	@Override
	public Uni<IEnterprise<?, ?>> getEnterprise(Mutiny.Session session, String name)
	{
		return Uni.createFrom()
		          .item(() -> enterprises.computeIfAbsent(name, key -> new Enterprise(UUID.randomUUID(), key)));
	}

	@Override
	public Uni<ISystems<?, ?>> create(Mutiny.Session session, IEnterprise<?, ?> enterprise, String systemName, String systemDescription, UUID... identityToken)
	{
		return Uni.createFrom()
		          .item(() -> systems.computeIfAbsent(new Key(enterprise.getId(), systemName), key -> new Systems(enterprise, systemName, systemDescription)));
	}

	@Override
	public Uni<ISystems<?, ?>> registerNewSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise, ISystems<?, ?> system)
	{
		return Uni.createFrom()
		          .item(() -> ((Systems) system).setRegistered(true));
	}

	@Override
	public Uni<UUID> create(Mutiny.Session session, Enum<?> name, ISystems<?, ?> system, Enum<?> parent, UUID... identityToken)
	{
		return Uni.createFrom()
		          .item(() -> classifications.computeIfAbsent(new Key(system.getId(), name.name()),
		                                                      key -> new Classification(UUID.randomUUID(), name.name(), parent.name(), system.getName()))
		                                     .getId());
	}

	@Override
	public Uni<UUID> createEventType(Mutiny.Session session, String name, ISystems<?, ?> system, UUID... identityToken)
	{
		return Uni.createFrom()
		          .item(() -> eventTypes.computeIfAbsent(new Key(system.getId(), name), key -> new EventType(UUID.randomUUID(), name, system.getName()))
		                                .getId());
	}

	@Override
	public Uni<IResourceItem<?, ?>> findByUUID(Mutiny.Session session, UUID id)
	{
		return Uni.createFrom()
		          .item(() -> id == null ? null : resourceItems.get(id));
	}

	@Override
	public Uni<IResourceItem<?, ?>> create(Mutiny.Session session, String resourceItemType, String value, ISystems<?, ?> system, UUID... identityToken)
	{
		return Uni.createFrom()
		          .item(() -> {
			          synchronized (resourceItems)
			          {
				          return resourceItems.values()
				                              .stream()
				                              .filter(item -> Objects.equals(item.getType(), resourceItemType) && Objects.equals(item.getValue(), value))
				                              .findFirst()
				                              .orElseGet(() -> {
					                              ResourceItem item = new ResourceItem(this, resourceItemType, value);
					                              resourceItems.put(item.getId(), item);
					                              return item;
				                              });
			          }
		          });
	}

	@Override
	public Uni<List<Object[]>> getClassificationsValuePivot(Mutiny.Session session, String classificationName, String resourceItemId, ISystems<?, ?> system, UUID[] identityToken, String... classificationNames)
	{
		return Uni.createFrom()
		          .item(() -> {
			          ResourceItem item = resourceItems.get(UUID.fromString(resourceItemId));
			          if (item == null || item.classifications.get(classificationName) == null)
			          {
				          return List.of();
			          }
			          Object[] row = new Object[classificationNames.length + 2];
			          row[0] = item.getId();
			          row[1] = item.classifications.get(classificationName);
			          for (int i = 0; i < classificationNames.length; i++)
			          {
				          row[i + 2] = item.classifications.get(classificationNames[i]);
			          }
			          return List.<Object[]>of(row);
		          });
	}
}
