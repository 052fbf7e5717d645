/*
 * Installs the grader server's configuration classifications and server event types as an ordered
 * update. update resolves the system named "GraderSystem", creates a parent classification beneath
 * the COM port classification, and then creates seventeen child classifications under it one after
 * another. It then fetches that system's identity token and creates three server event types
 * tagged with it. Progress is reported at three points, and the chain yields true on success or
 * passes the failure on after logging it.
 */
package za.co.pelbeto.messaging.server.implementations.updates;

import com.guicedee.activitymaster.cerialmaster.services.enumerations.CerialMasterClassifications;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IEventService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.messaging.server.enumerations.ComServerClassifications;
import za.co.pelbeto.messaging.server.enumerations.ComServerEventTypes;
import za.co.pelbeto.messaging.server.enumerations.GraderCraftClassifications;
import za.co.pelbeto.messaging.server.implementations.ServerCraftSystem;

/**
 * Installs all the definitions and configurations for the grader server
 */
@SortedUpdate(sortOrder = 600, taskCount = 3)
@Log4j2
public class ServerCraftInstall
		implements ISystemUpdate, IUWESystem
{
	/**
	 * The whole update is assembled into one Uni. Apart from the opening logs and service lookups,
	 * nothing runs until that Uni is subscribed.
	 */
	@Override
	public Uni<Boolean> update(Mutiny.Session session,
	                           IEnterprise<?, ?> enterprise)
	{
		log.info("🚀 Starting ServerCraftInstall update with session: {}", session.hashCode());
		// Services are fetched from IGuiceContext when update is called, not injected into the
		// instance.
		IClassificationService<?> classificationService = IGuiceContext.get(IClassificationService.class);
		ServerCraftSystem serverCraftSystem = IGuiceContext.get(ServerCraftSystem.class);

		// Runs as soon as update is called, before the returned Uni is subscribed. The other two
		// progress calls run inside the chain.
		logProgress("Servers", "Loading Server Configuration Parameters");

		// Every step is chained, so the steps run strictly in order and a failure anywhere skips
		// all later steps.
		return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
		                             .chain(system -> {
			                             log.debug("📋 Creating classifications with system: {}", system.getName());
			                             // The parent ComServerClassifications is created first,
			                             // under CerialMasterClassifications.ComPort, so it
			                             // already exists when the following calls name it as
			                             // their parent. Under it go delay, timeout and retry
			                             // entries for the general, save, image, image-verify and
			                             // gap settings, then ServerID and ServerInterval.
			                             return classificationService.create(session, ComServerClassifications.ComServerClassifications, system, CerialMasterClassifications.ComPort, new UUID[0])
			                                                         .chain(() -> classificationService.create(session, ComServerClassifications.GeneralDelay, system, ComServerClassifications.ComServerClassifications, new UUID[0]))
			                                                         .chain(() -> classificationService.create(session, ComServerClassifications.GeneralTimeout, system, ComServerClassifications.ComServerClassifications, new UUID[0]))
			                                                         .chain(() -> classificationService.create(session, ComServerClassifications.GeneralRetry, system, ComServerClassifications.ComServerClassifications, new UUID[0]))
			                                                         .chain(() -> classificationService.create(session, ComServerClassifications.SaveDelay, system, ComServerClassifications.ComServerClassifications, new UUID[0]))
			                                                         .chain(() -> classificationService.create(session, ComServerClassifications.SaveTimeout, system, ComServerClassifications.ComServerClassifications, new UUID[0]))
			                                                         .chain(() -> classificationService.create(session, ComServerClassifications.SaveRetry, system, ComServerClassifications.ComServerClassifications, new UUID[0]))
			                                                         .chain(() -> classificationService.create(session, ComServerClassifications.ImageDelay, system, ComServerClassifications.ComServerClassifications, new UUID[0]))
			                                                         .chain(() -> classificationService.create(session, ComServerClassifications.ImageTimeout, system, ComServerClassifications.ComServerClassifications, new UUID[0]))
			                                                         .chain(() -> classificationService.create(session, ComServerClassifications.ImageRetry, system, ComServerClassifications.ComServerClassifications, new UUID[0]))
			                                                         .chain(() -> classificationService.create(session, ComServerClassifications.ImageVerifyDelay, system, ComServerClassifications.ComServerClassifications, new UUID[0]))
			                                                         .chain(() -> classificationService.create(session, ComServerClassifications.ImageVerifyTimeout, system, ComServerClassifications.ComServerClassifications, new UUID[0]))
			                                                         .chain(() -> classificationService.create(session, ComServerClassifications.ImageVerifyRetry, system, ComServerClassifications.ComServerClassifications, new UUID[0]))
			                                                         .chain(() -> classificationService.create(session, ComServerClassifications.GapDelay, system, ComServerClassifications.ComServerClassifications, new UUID[0]))
			                                                         .chain(() -> classificationService.create(session, ComServerClassifications.GapTimeout, system, ComServerClassifications.ComServerClassifications, new UUID[0]))
			                                                         .chain(() -> classificationService.create(session, ComServerClassifications.GapRetry, system, ComServerClassifications.ComServerClassifications, new UUID[0]))
			                                                         .chain(() -> classificationService.create(session, GraderCraftClassifications.ServerID, system, ComServerClassifications.ComServerClassifications, new UUID[0]))
			                                                         .chain(() -> classificationService.create(session, GraderCraftClassifications.ServerInterval, system, ComServerClassifications.ComServerClassifications, new UUID[0]))
			                                                         .chain(() -> {


				                                                         // Reached only after all eighteen classification
				                                                         // calls have completed.
				                                                         logProgress("Servers", "Loading Server Configuration Events");

				                                                         // Fetched inside the chain, so the event service is
				                                                         // looked up only once the classifications have
				                                                         // succeeded.
				                                                         IEventService<?> eventsService = IGuiceContext.get(IEventService.class);

				                                                         // Resolves the same "GraderSystem" by name a second
				                                                         // time, now for its identity token, which each event
				                                                         // type creation receives as its only UUID.
				                                                         return IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)

				                                                                                      .chain(identityToken -> {
					                                                                                      log.debug("🔑 Creating event types with identity token: {}", identityToken);

					                                                                                      // The three event types are created in order:
					                                                                                      // created, updated, then deleted server.
					                                                                                      return eventsService.createEventType(session, ComServerEventTypes.CreatedAServer.toString(), system, new UUID[]{identityToken})
					                                                                                                          .chain(() -> eventsService.createEventType(session, ComServerEventTypes.UpdatedAServer.toString(), system, new UUID[]{identityToken}))
					                                                                                                          .chain(() -> eventsService.createEventType(session, ComServerEventTypes.DeletedAServer.toString(), system, new UUID[]{identityToken}));
				                                                                                      });
			                                                         });
		                             })
		                             .onItem()
		                             .invoke(() -> {
			                             // Runs only on success, after the last event type exists;
			                             // a failure goes to the error log instead. Because
			                             // replaceWith(true) only maps items, the method never
			                             // yields false: it yields true or fails with the original
			                             // error.
			                             logProgress("Servers", "Completed Server Configuration Events");
			                             log.info("✅ ServerCraftInstall update completed successfully");
		                             })
		                             .onFailure()
		                             .invoke(err -> log.error("❌ Error in ServerCraftInstall update: {}", err.getMessage(), err))
		                             .replaceWith(true);
	}
}
