package com.guicedee.guicedinjection;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;
import com.guicedee.guicedinjection.interfaces.IGuicePostStartup;
import com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageCodec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.module.ModuleReader;
import java.lang.module.ResolvedModule;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Function;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Stand-in for the injection framework's boot: one Vert.x, one Guice injector from every
 * {@link IGuiceModule} provider, event-bus publishers and consumers found in the scanned modules,
 * then every {@link IGuicePostStartup}. The database is a host that is not rebuilt: its
 * {@link Mutiny.SessionFactory} is a plain stand-in that hands a stand-in session to the work.
 */
@Log4j2
public class GuiceContext
{
	private static final GuiceContext INSTANCE = new GuiceContext();
	private static final String POJO_CODEC = "pojo";

	private Injector injector;
	private Vertx vertx;
	/**
	 * The classes of the modules named by the {@link IGuiceScanModuleInclusions} providers.
	 */
	@Getter
	private final Set<Class<?>> scannedClasses = new LinkedHashSet<>();

	public static GuiceContext instance()
	{
		return INSTANCE;
	}

	/**
	 * Boots once; later calls return the same injector.
	 */
	public synchronized Injector inject()
	{
		if (injector != null)
		{
			return injector;
		}
		vertx = Vertx.vertx();
		vertx.eventBus()
		     .registerCodec(new PassThroughCodec())
		     .codecSelector(body -> POJO_CODEC);
		for (IGuiceScanModuleInclusions<?> inclusion : ServiceLoader.load(IGuiceScanModuleInclusions.class))
		{
			inclusion.includeModules()
			         .forEach(this::scanModule);
		}
		List<com.google.inject.Module> modules = new ArrayList<>();
		ServiceLoader.load(IGuiceModule.class)
		             .forEach(modules::add);
		modules.add(new CoreModule());
		injector = Guice.createInjector(modules);
		registerConsumers();
		for (IGuicePostStartup<?> postStartup : IGuiceContext.loaderToSet(ServiceLoader.load(IGuicePostStartup.class)))
		{
			for (Future<Boolean> future : postStartup.postLoad())
			{
				future.toCompletionStage()
				      .toCompletableFuture()
				      .join();
			}
		}
		return injector;
	}

	private void scanModule(String moduleName)
	{
		Module module = ModuleLayer.boot()
		                           .findModule(moduleName)
		                           .orElseThrow(() -> new IllegalStateException("Scanned module not found: " + moduleName));
		ResolvedModule resolved = ModuleLayer.boot()
		                                     .configuration()
		                                     .findModule(moduleName)
		                                     .orElseThrow();
		try (ModuleReader reader = resolved.reference()
		                                   .open())
		{
			reader.list()
			      .filter(name -> name.endsWith(".class") && !name.endsWith("module-info.class"))
			      .map(name -> Class.forName(module, name.substring(0, name.length() - 6)
			                                             .replace('/', '.')))
			      .filter(type -> type != null)
			      .forEach(type -> scannedClasses.add(type));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private void registerConsumers()
	{
		for (Class<?> type : scannedClasses)
		{
			for (Method method : type.getMethods())
			{
				VertxEventDefinition definition = method.getAnnotation(VertxEventDefinition.class);
				if (definition == null)
				{
					continue;
				}
				VertxEventOptions options = definition.options();
				if (options.worker())
				{
					var pool = vertx.createSharedWorkerExecutor(options.workerPool(), options.workerPoolSize());
					vertx.eventBus()
					     .consumer(definition.value(), message -> pool.executeBlocking(() -> consume(type, method, message), false));
				}
				else
				{
					vertx.eventBus()
					     .consumer(definition.value(), message -> consume(type, method, message));
				}
				log.info("Registered event-bus consumer [{}] -> {}.{}", definition.value(), type.getSimpleName(), method.getName());
			}
		}
	}

	private Void consume(Class<?> type, Method method, Message<?> message)
	{
		try
		{
			Uni<?> result = (Uni<?>) method.invoke(injector.getInstance(type), message);
			result.subscribe()
			      .with(item -> {
			      }, error -> log.debug("Consumer {}.{} completed with a failure: {}", type.getSimpleName(), method.getName(), error.getMessage()));
		}
		catch (InvocationTargetException e)
		{
			log.error("Consumer {}.{} threw", type.getSimpleName(), method.getName(), e.getCause());
		}
		catch (ReflectiveOperationException | RuntimeException e)
		{
			log.error("Cannot call consumer {}.{}", type.getSimpleName(), method.getName(), e);
		}
		return null;
	}

	/**
	 * Core bindings, and a publisher for every {@code @Inject @Named("X") VertxEventPublisher<T>}
	 * field of the scanned classes, bound under that field's exact key.
	 */
	private class CoreModule extends AbstractModule
	{
		@Override
		protected void configure()
		{
			bind(Vertx.class).toInstance(vertx);
			bind(ObjectBinderKeys.DefaultObjectMapper).toInstance(IJsonRepresentation.getObjectMapper());
			bind(Mutiny.SessionFactory.class).toInstance(sessionFactory());
			Map<Key<?>, String> publishers = new HashMap<>();
			for (Class<?> type : scannedClasses)
			{
				for (Field field : type.getDeclaredFields())
				{
					Named named = field.getAnnotation(Named.class);
					if (named != null && field.getType() == VertxEventPublisher.class)
					{
						publishers.put(Key.get(field.getGenericType(), named), named.value());
					}
				}
			}
			publishers.forEach((key, address) -> bind((Key<Object>) key).toInstance(new VertxEventPublisher<>(vertx, address)));
		}
	}

	/**
	 * withTransaction(work) applies the work to a new stand-in session when the returned Uni is
	 * subscribed, so an exception thrown by the work fails that Uni.
	 */
	@SuppressWarnings("unchecked")
	private static Mutiny.SessionFactory sessionFactory()
	{
		return standIn(Mutiny.SessionFactory.class, (method, args) -> {
			if ("withTransaction".equals(method.getName()) && args.length == 1 && args[0] instanceof Function<?, ?> work)
			{
				// The session handed to the work is a proxy with no handler, so every call on it
				// except hashCode, equals and toString throws UnsupportedOperationException; a
				// Hibernate Reactive session would reach the database, and its withTransaction
				// also begins a transaction and then commits or rolls it back, which nothing here
				// does.
				return Uni.createFrom()
				          .deferred(() -> ((Function<Mutiny.Session, Uni<?>>) work).apply(standIn(Mutiny.Session.class, null)));
			}
			// Every other factory method, such as withSession or openSession, throws here, where
			// Hibernate Reactive would open a session. So does withTransaction called with a
			// BiFunction or with more than one argument.
			throw new UnsupportedOperationException("Database stand-in does not offer " + method.getName());
		});
	}

	/**
	 * A proxy whose identity methods are its own; every other call goes to the given handler, or
	 * is refused when there is none.
	 */
	private static <T> T standIn(Class<T> type, java.util.function.BiFunction<Method, Object[], Object> handler)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> switch (method.getName())
		{
			case "hashCode" -> System.identityHashCode(proxy);
			case "equals" -> proxy == args[0];
			case "toString" -> type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
			default ->
			{
				if (handler == null)
				{
					throw new UnsupportedOperationException("Database stand-in does not offer " + method.getName());
				}
				yield handler.apply(method, args);
			}
		}));
	}

	/**
	 * Carries any body that has no built-in codec over the local event bus as the same object.
	 */
	private static class PassThroughCodec implements MessageCodec<Object, Object>
	{
		@Override
		public void encodeToWire(Buffer buffer, Object body)
		{
			throw new UnsupportedOperationException("Local event bus only");
		}

		@Override
		public Object decodeFromWire(int pos, Buffer buffer)
		{
			throw new UnsupportedOperationException("Local event bus only");
		}

		@Override
		public Object transform(Object body)
		{
			return body;
		}

		@Override
		public String name()
		{
			return POJO_CODEC;
		}

		@Override
		public byte systemCodecID()
		{
			return -1;
		}
	}
}
