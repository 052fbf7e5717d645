/*
 * Handles the "RequestGSTStartTaskGroup" event-bus message by loading the system packing session
 * in a transaction. It asks ServerSweepTimer to enqueue the GST sweep task group only when that
 * session's status is PackingSessionStarted. Any other status completes without enqueuing anything
 * and still replies "success". Failures reply 500 with the event name and error text.
 */
package za.co.pelbeto.messaging.server.listeners;

import com.google.inject.Inject;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.messaging.server.senders.ServerSweepTimer;
import za.co.pelbeto.server.services.IPackingSessionService;

@Log4j2
public class RequestGSTStartTaskGroupListener extends DefaultMessageServerListener {

    /**
     * Used to load the packing session whose status decides whether the sweep is enqueued.
     */
    @Inject
    private IPackingSessionService<?> packingSessionService;

    @VertxEventDefinition("RequestGSTStartTaskGroup")
    public Uni<Void> handleRequestGSTStartTaskGroup(Message<UWEServerMessage> message) {
        log.trace("📨 RequestGSTStartTaskGroup received - starting GetProductionStatistics sweep");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // The handler reads nothing from the message body; all input comes from the stored packing
        // session.
        return sessionFactory.withTransaction(session -> processRequestGSTStartTaskGroup(session))
                .onItem().invoke(() -> {
                    log.trace("✅ Successfully scheduled GetProductionStatistics tasks for enabled stations/graders/servers");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to schedule GetProductionStatistics tasks: {}", err.getMessage(), err);
                    message.fail(500, "RequestGSTStartTaskGroup - " + err.getMessage());
                });
    }

    private Uni<Void> processRequestGSTStartTaskGroup(Mutiny.Session session) {
        // The session id comes from the inherited getSystemPackingSessionId, and the lookup runs
        // on the transaction's session.
        return packingSessionService.getSession(session, getSystemPackingSessionId())
                .chain(packingSession -> {
                    if (packingSession.getStatus() == PackingSessionStatus.PackingSessionStarted) {
                        ServerSweepTimer sweepTimer = IGuiceContext.get(ServerSweepTimer.class);
                        return sweepTimer.getGSTSweepTaskGroupReactive(session)
                                .onFailure().invoke(err -> log.error("❌ Error during GST sweep enqueue: {}", err.getMessage(), err));
                    }
                    return Uni.createFrom().voidItem();
                });
    }
}
