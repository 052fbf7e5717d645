package com.guicedee.activitymaster.fsdm;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.systems.IActivityMasterSystem;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.GuiceContext;
import com.guicedee.guicedinjection.interfaces.IGuicePostStartup;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Future;

import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Stand-in for the ActivityMaster install at start: in one transaction, for the enterprise named
 * by the setting APPLICATION_NAME (default UWE), registers, gives defaults to and starts every
 * {@link IActivityMasterSystem} of the scanned modules by its sort order, then runs every
 * {@link ISystemUpdate} marked {@link SortedUpdate} by its sort order.
 */
@Log4j2
public class ActivityMasterInstallRunner implements IGuicePostStartup<ActivityMasterInstallRunner>
{
	@Inject
	private ActivityMasterStore store;

	@Override
	public List<Future<Boolean>> postLoad()
	{
		String applicationName = System.getProperty("APPLICATION_NAME", Objects.requireNonNullElse(System.getenv("APPLICATION_NAME"), "UWE"));
		Uni<Boolean> install = IGuiceContext.get(Mutiny.SessionFactory.class)
		                                    .withTransaction(session -> store.getEnterprise(session, applicationName)
		                                                                     .chain(enterprise -> installSystems(session, enterprise)
				                                                                     .chain(() -> runUpdates(session, enterprise))))
		                                    .map(done -> true);
		return List.of(Future.fromCompletionStage(install.subscribeAsCompletionStage()));
	}

	private Uni<Void> installSystems(Mutiny.Session session, IEnterprise<?, ?> enterprise)
	{
		List<IActivityMasterSystem<?>> systems = concreteScannedClasses(IActivityMasterSystem.class)
				.stream()
				.<IActivityMasterSystem<?>>map(IGuiceContext::get)
				.sorted(Comparator.comparing(system -> system.sortOrder()))
				.toList();
		Uni<Void> install = Uni.createFrom()
		                       .voidItem();
		for (IActivityMasterSystem<?> system : systems)
		{
			install = install.invoke(() -> log.info("Installing system {} ({}) for enterprise {}", system.getSystemName(), system.sortOrder(), enterprise.getName()))
			                 .chain(() -> system.registerSystem(session, enterprise))
			                 .chain(() -> system.createDefaults(session, enterprise))
			                 .chain(() -> system.postStartup(session, enterprise));
		}
		return install;
	}

	private Uni<Void> runUpdates(Mutiny.Session session, IEnterprise<?, ?> enterprise)
	{
		List<Class<? extends ISystemUpdate>> updates = concreteScannedClasses(ISystemUpdate.class)
				.stream()
				.filter(type -> type.isAnnotationPresent(SortedUpdate.class))
				.sorted(Comparator.comparingInt(type -> type.getAnnotation(SortedUpdate.class)
				                                            .sortOrder()))
				.toList();
		Uni<Void> run = Uni.createFrom()
		                   .voidItem();
		for (Class<? extends ISystemUpdate> update : updates)
		{
			int sortOrder = update.getAnnotation(SortedUpdate.class)
			                      .sortOrder();
			run = run.invoke(() -> log.info("Running update {} ({})", update.getSimpleName(), sortOrder))
			         .chain(() -> IGuiceContext.get(update)
			                                   .update(session, enterprise))
			         .replaceWithVoid();
		}
		return run;
	}

	@SuppressWarnings("unchecked")
	private static <T> List<Class<? extends T>> concreteScannedClasses(Class<T> type)
	{
		return GuiceContext.instance()
		                   .getScannedClasses()
		                   .stream()
		                   .filter(scanned -> type.isAssignableFrom(scanned) && !scanned.isInterface() && !Modifier.isAbstract(scanned.getModifiers()))
		                   .<Class<? extends T>>map(scanned -> (Class<? extends T>) scanned)
		                   .toList();
	}
}
