/*
 * Cancels pending COM port sends when a "CancelTaskGroup" event arrives on the Vert.x event bus.
 * The handler fetches the reactive session factory and runs processStopTaskGroup inside a
 * transaction. It then replies to the message or fails it, depending on the outcome. The session
 * is only logged, and no database work is done. The cancellation goes through the shared
 * MultiTimedComPortSender singleton rather than any state held by this class.
 */
package za.co.pelbeto.messaging.server.listeners;

import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.UWEServerMessage;

@Log4j2
public class StopTaskGroupListener extends DefaultMessageServerListener {

    /**
     * Handles "CancelTaskGroup". It replies "success" after the transaction completes, or fails
     * with code 500 prefixed "CancelTaskGroup - ".
     */
    @VertxEventDefinition("CancelTaskGroup")
    public Uni<Void> handleCancelTaskGroup(Message<UWEServerMessage> message) {
        log.info("📨 Cancel task group event received");

        // The session factory is looked up from the Guice context on every event instead of being
        // injected into a field.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            log.debug("🏛️ Processing cancel task group with session: {}", session.hashCode());

            return processStopTaskGroup(session, serverMessage);
        })
                .onItem().invoke(() -> {
                    log.debug("✅ Successfully processed cancel task group");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process cancel task group: {}", err.getMessage(), err);
                    message.fail(500, "CancelTaskGroup - " + err.getMessage());
                });
    }

    private Uni<Void> processStopTaskGroup(Mutiny.Session session, UWEServerMessage message) {
        log.debug("🔄 Processing stop task group with session: {}", session.hashCode());

        // Cancels pending sends on every port with the reason "Stop Requested". Nothing in the
        // message narrows this to one server or port.
        MultiTimedComPortSender.getInstance().cancelAll("Stop Requested");
        // cancelAll has already run by the time this completed Uni is returned, so the transaction
        // ends straight after the cancellation.
        return Uni.createFrom().voidItem();
    }


}
