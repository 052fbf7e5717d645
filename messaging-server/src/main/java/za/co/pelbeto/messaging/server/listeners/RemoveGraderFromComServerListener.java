/*
 * Handles the "RemoveGraderFromSweep" event-bus message by reading a grader number from the
 * message data and asking ServerSweepTimer to remove that grader, inside a transaction. It replies
 * "success" once removal completes, or fails the message with 500 and the error text.
 */
package za.co.pelbeto.messaging.server.listeners;

import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.messaging.server.senders.ServerSweepTimer;

@Log4j2
public class RemoveGraderFromComServerListener
        extends DefaultMessageServerListener {

    /**
     * The reply depends on the outcome of removeGraderReactive, which runs on the transaction's
     * session.
     */
    @VertxEventDefinition("RemoveGraderFromSweep")
    public Uni<Void> handleRemoveGraderFromSweep(Message<UWEServerMessage> message) {
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session ->
            processRemoveGraderReactive(session, message.body())
        )
        .onItem().invoke(() -> message.reply("success"))
        .onFailure().invoke(err -> {
            log.error("❌ Failed to remove grader: {}", err.getMessage(), err);
            message.fail(500, "RemoveGraderFromSweep - " + err.getMessage());
        });
    }

    private Uni<Void> processRemoveGraderReactive(Mutiny.Session session, UWEServerMessage message) {
        log.debug("🔄 Processing remove grader request");

        Map<String, Object> data = message.getData();
        // "graderNumber" must hold a non-null Integer. A missing key or a value of another type
        // throws here, inside the transaction lambda.
        int graderNumber = (Integer) data.get("graderNumber");

        ServerSweepTimer sweepTimer = IGuiceContext.get(ServerSweepTimer.class);
        // A missing timer becomes a failed Uni, so the requester gets the 500 reply.
        if (sweepTimer == null) {
            log.error("❌ Failed to get ServerSweepTimer");
            return Uni.createFrom().failure(new IllegalStateException("ServerSweepTimer not found"));
        }

        // Remove the grader via the sweep timer
        return sweepTimer.removeGraderReactive(session, graderNumber)
                .onItem().ignore().andContinueWithNull();
    }
}
