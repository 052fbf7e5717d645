/*
 * Handles the "AddGraderToSweep" event-bus event by opening a Hibernate Reactive transaction,
 * reading comPort and graderNumber from the message data and passing them to
 * ServerSweepTimer.addGraderReactive with that same session. The caller is answered "success" once
 * the transaction completes, or failed with code 500 and the error text.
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
public class AddGraderToComServerListener extends DefaultMessageServerListener
{

    @VertxEventDefinition("AddGraderToSweep")
    public Uni<Void> handleAddGraderToSweep(Message<UWEServerMessage> message)
    {
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        // The reply is sent only after withTransaction finishes, so "success" means the sweep
        // timer's work completed inside the session's transaction.
        return sessionFactory.withTransaction(session ->
                        processAddGraderReactive(session, message.body()))
                .onItem().invoke(() -> message.reply("success"))
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to add grader: {}", err.getMessage(), err);
                    message.fail(500, "AddGraderToSweep - " + err.getMessage());
                });
    }

    /**
     * Reactive implementation of grader addition.
     */
    private Uni<Void> processAddGraderReactive(Mutiny.Session session, UWEServerMessage message)
    {
        log.debug("🔄 Processing add grader request");

        Map<String, Object> data = message.getData();
        // Both values are unboxed straight from the map, so a missing key or a value that is not
        // an Integer throws here instead of producing a failed Uni.
        int comPort = (int) data.get("comPort");
        int graderNumber = (int) data.get("graderNumber");

        // Delegate to reactive ServerSweepTimer
        ServerSweepTimer sweepTimer = IGuiceContext.get(ServerSweepTimer.class);
        // A missing ServerSweepTimer is turned into a failed Uni, which makes the handler reply
        // with a 500 failure.
        if (sweepTimer == null) {
            log.error("❌ Failed to get ServerSweepTimer");
            return Uni.createFrom().failure(new IllegalStateException("ServerSweepTimer not found"));
        }

        // Whatever item addGraderReactive emits is discarded so the result fits the Uni<Void> the
        // handler returns.
        return sweepTimer.addGraderReactive(session, graderNumber, comPort)
                .onItem().ignore().andContinueWithNull();
    }
}
