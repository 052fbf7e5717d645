/*
 * Handles the UpdateServerTimings event-bus message by rebuilding the retry, delay and timeout
 * settings of one COM port's timed sender, then publishing a farm update that wraps the original
 * message. The handler opens a reactive transaction and passes the message body to
 * processUpdateServerTimings. It replies "success" or fails the message with code 500, depending
 * on how the returned Uni ends. The payload map is checked eagerly, while the sender update and
 * the publish run lazily when the Uni is subscribed.
 */
package za.co.pelbeto.messaging.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;
import za.co.pelbeto.messaging.server.senders.ComPortQueueLoader;

@Log4j2
public class UpdateServerTimingsListener extends DefaultMessageServerListener {

    /**
     * Injected by name; each successful timings update publishes one FarmIdentifiableAction
     * through it.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;


    @VertxEventDefinition("UpdateServerTimings")
    public Uni<Void> handleUpdateServerTimings(Message<UWEServerMessage> message) {
        log.info("📨 Server timings update event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            log.debug("🏛️ Processing server timings update with session: {}", session.hashCode());

            return processUpdateServerTimings(session, serverMessage);
        })
                .onItem().invoke(() -> {
                    log.debug("✅ Successfully processed server timings update");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process server timings update: {}", err.getMessage(), err);
                    message.fail(500, "UpdateServerTimings - " + err.getMessage());
                });
    }

    /**
     * Expects data to hold an Integer under comPort and a map under properties; null data or a
     * missing key gives a failed Uni with IllegalArgumentException rather than a thrown exception.
     */
    @SuppressWarnings("unchecked")
    private Uni<Void> processUpdateServerTimings(Mutiny.Session session, UWEServerMessage message) {
        log.debug("🔄 Processing server timings update with session: {}", session.hashCode());
        try {

            Map<String, Object> data = message.getData();

            if (data == null) {
                log.error("❌ Message data is null");
                return Uni.createFrom().failure(new IllegalArgumentException("Message data is null"));
            }

            if (!data.containsKey("comPort")) {
                log.error("❌ Message data does not contain comPort");
                return Uni.createFrom().failure(new IllegalArgumentException("Message data does not contain comPort"));
            }

            // The int cast unboxes through Integer, so a null value or a Long stored under comPort
            // throws here, and the catch below turns that into a failed Uni.
            int comPort = (int) data.get("comPort");

            if (!data.containsKey("properties")) {
                log.error("❌ Message data does not contain properties");
                return Uni.createFrom().failure(new IllegalArgumentException("Message data does not contain properties"));
            }

            Map<String, Object> props = (Map<String, Object>) data.get("properties");

            // Code in this supplier runs only on subscription, so errors thrown inside it, such as
            // a failing conversion of props, surface as Uni failures and are not caught by the
            // surrounding try.
            return Uni.createFrom().item(() -> {
                ComPortQueueLoader queueLoader = IGuiceContext.get(ComPortQueueLoader.class);

                UWEGraderConnectionProperties<?> properties = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(props, UWEGraderConnectionProperties.class);

                // Update or create sender
                int retry = properties != null && properties.getGeneralMessageRetry() != null ? properties.getGeneralMessageRetry() : 1;
                long delayMs = properties != null && properties.getGeneralMessageDelay() != null ? properties.getGeneralMessageDelay() : 200;
                long timeoutMs = properties != null && properties.getGeneralMessageTimeout() != null ? properties.getGeneralMessageTimeout() : 3000;
                // Missing fields fall back to one retry, a 200 ms delay and a 3000 ms timeout; for
                // example, props holding only generalMessageRetry 3 give Config(3, 200, 3000).
                Config cfg = new Config(retry, delayMs, timeoutMs);
                MultiTimedComPortSender.getInstance().getOrCreateSender(comPort, cfg);
                log.info("🔧 Updated COM port {} timings", comPort);

                // The whole incoming message is wrapped, not just its properties, so FarmUpdate
                // listeners see the same data and identifiers as the request, tagged with
                // UpdatePropertiesServerAction.
                FarmIdentifiableAction<?>fia = new FarmIdentifiableAction<>(message);
                fia.setFarmAction(FarmAction.UpdatePropertiesServerAction);
                farmUpdatePublisher.publish(fia);

                log.debug("📤 Published farm update for COM port: {}", comPort);
                // Returning null and then ignoring the item turns the result into Uni<Void>; a
                // failure is logged here, then passes on to the handler, which logs it again and
                // fails the message.
                return null;
            }).onItem().ignore().andContinueWithNull()
                    .onFailure().invoke(err -> log.error("❌ Error updating server timings: {}", err.getMessage(), err));

        } catch (Exception e) {
            log.error("❌ Error extracting data from message: {}", e.getMessage(), e);
            return Uni.createFrom().failure(e);
        }
    }

}
