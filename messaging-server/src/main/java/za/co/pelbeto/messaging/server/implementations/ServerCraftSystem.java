/*
 * Registers the messaging-server system with the activity master framework for an enterprise.
 * registerSystem first creates the system record under the fixed name and description, then looks
 * it up through the inherited getSystem and registers it as a new system, logging each stage. The
 * remaining lifecycle hooks do no work and report no tasks.
 */
package za.co.pelbeto.messaging.server.implementations;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.ISystemsService;
import com.guicedee.activitymaster.fsdm.client.services.administration.ActivityMasterDefaultSystem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.IActivityMasterSystem;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * The ServerCraftSystem that handles messaging for the grader craft
 */
@Log4j2
public class ServerCraftSystem extends ActivityMasterDefaultSystem<ServerCraftSystem> implements IActivityMasterSystem<ServerCraftSystem>
{
	/**
	 * The craft system name
	 */
	public static final String GraderCraftSystemName = "MessagingServerCraftSystem";
	/**
	 * Injected by Guice, and registerSystem dereferences it, so instances must come from the
	 * injector rather than from a direct constructor call.
	 */
	@Inject
	private ISystemsService<?> systemsService;

	@Override
	public Uni<ISystems<?, ?>> registerSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise)
	{
		log.info("🚀 Registering MessagingServerCraftSystem System for enterprise: '{}'", enterprise.getName());
		log.debug("📋 Creating MessagingServerCraftSystem System with session: {}", session.hashCode());

		// call() waits for the lookup and registration but discards their result, so the returned
		// Uni still yields the system produced by create. A failure in any stage is logged and
		// then passed on to the subscriber, not recovered. The empty array passes no UUIDs to
		// create.
		return systemsService.create(session, enterprise, getSystemName(), getSystemDescription(), new UUID[0])
		                     .invoke(system -> log.debug("✅ Created MessagingServerCraftSystem System: '{}' with session: {}", system.getName(), session.hashCode()))
		                     .call(() -> getSystem(session, enterprise)
				                     .chain(sys -> systemsService.registerNewSystem(session, enterprise, sys))
				                     .invoke(() -> log.debug("✅ Registered system: {}", getSystemName()))
				                     .replaceWithVoid()
		                     )
		                     .onItem()
		                     .invoke(s -> log.info("🎉 Successfully registered MessagingServerCraftSystem System for enterprise: '{}'", enterprise.getName()))
		                     .onFailure()
		                     .invoke(error -> log.error("❌ Failed to create/register MessagingServerCraftSystem System: '{}' with session {}: {}",
				                     getSystemName(), session.hashCode(), error.getMessage(), error));
	}

	/**
	 * Creates all the defaults for the system
	 */

	@Override
	public Uni<Void> createDefaults(Mutiny.Session session, IEnterprise<?, ?> enterprise)
	{
		// There is nothing to create, so this completes at once with a null item.
		return Uni.createFrom().voidItem();
	}

	/**
	 * Post Startup of the system
	 */

	@Override
	public Uni<Void> postStartup(Mutiny.Session session, IEnterprise<?, ?> enterprise)
	{
		return Uni.createFrom().voidItem();
	}

	/**
	 * The total number of tasks for the system
	 */

	@Override
	public int totalTasks()
	{
		// Zero tasks, in line with createDefaults and postStartup, which do no work.
		return 0;
	}

	/**
	 * The sort order for the craft system
	 */

	@Override
	public Integer sortOrder()
	{
		return 555;
	}


	/**
	 * Returns the system name
	 */

	@Override
	public String getSystemName()
	{
		// The same constant is passed to create and appears in the registration and failure logs
		// in registerSystem.
		return GraderCraftSystemName;
	}

	/**
	 * Returns the system description
	 */

	@Override
	public String getSystemDescription()
	{
		return "This system handles the messaging to and from for the Graders";
	}
}
