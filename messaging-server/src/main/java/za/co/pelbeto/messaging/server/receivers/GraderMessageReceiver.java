/*
 * Accepts raw text lines read from grader COM ports and publishes each accepted line on the
 * MessageReceived address. Empty lines are dropped, as are lines with characters other than
 * letters, digits, star, hash, dot and hyphen, and lines from non-grader port types. The reactive
 * and blocking entry points build the same UWEServerMessage, tagged with the system farm, packing
 * shed and packing session ids and holding a messageParts string that starts with the port number.
 */
package za.co.pelbeto.messaging.server.receivers;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.services.IReceiveMessage;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * Reactive implementation of the grader message receiver. Uses Mutiny's Uni for reactive processing of messages from the grader.
 */
@Log4j2
public class GraderMessageReceiver implements IReceiveMessage<GraderMessageReceiver>, IUWESystem {

    /**
     * Publishes on the event-bus address named MessageReceived, one message for each accepted
     * line.
     */
    @Inject
    @Named("MessageReceived")
    private VertxEventPublisher<UWEServerMessage> queueService;

    /**
     * Processes messages reactively using Mutiny's Uni.
     */
    public Uni<Void> receiveMessageReactive(String message, ComPortConnection<?> comPortConnection) {
        log.trace("📨 Received message from COM port: {}", comPortConnection.getComPort());

        // Validate message
        if (Strings.isNullOrEmpty(message)) {
            log.warn("⚠️ Empty message received, ignoring");
            return Uni.createFrom()
                    .voidItem();
        }

        // Check for invalid characters
        if (!message.matches("[A-Za-z0-9*#\\.\\-]+")) {
            // The pattern must match the whole string, so any space, comma or control character,
            // including a trailing carriage return, rejects the line.
            log.warn("⚠️ Message contains invalid characters, ignoring: {}", message);
            return Uni.createFrom()
                    .voidItem();
        }

        // Check if device type is supported
        if (!ComPortType.deviceServerSim.contains(comPortConnection.getComPortType())) {
            log.warn("⚠️ Unsupported device type: {}", comPortConnection.getComPortType());
            return Uni.createFrom()
                    .voidItem();
        }

        // Process message reactively
        return Uni.createFrom()
                .item(() -> {
                    // This supplier runs only when the returned Uni is subscribed, so a result
                    // that is never subscribed publishes nothing.
                    log.trace("🔄 Processing message: {}", message);

                    // Create message for queue service
                    UWEServerMessage serverMessage = new UWEServerMessage();
                    // For port 3 and line A12#, messageParts becomes "3 ||A12#", with a space
                    // before the separator and none after it.
                    serverMessage.getData()
                            .put("messageParts", comPortConnection.getComPort() + " ||" + message);
                    serverMessage.setFarmId(getSystemFarmId());
                    serverMessage.setPackshedId(getSystemPackingShedId());
                    serverMessage.setPackingSessionId(getSystemPackingSessionId());
                    // Publish to queue service
                    queueService.publish(serverMessage);
                    log.trace("📤 Published message to queue service");

                    // A publish failure is logged by onFailure below but still reaches the
                    // subscriber, whereas the blocking variant swallows it.
                    return null;
                })
                .onItem()
                .ignore()
                .andContinueWithNull()
                .onFailure()
                .invoke(err -> log.error("❌ Error processing message: {}", err.getMessage(), err));
    }

    /**
     * Blocking variant that validates the message and publishes it directly to the queue service.
     */
    @Override
    public void receiveMessage(String message, ComPortConnection<?> comPortConnection) {
        try {

            // Blank lines are rejected here; a line of only whitespace would also fail the pattern
            // check below.
            if (Strings.isNullOrEmpty(message) || Strings.isNullOrEmpty(message.trim()
                    .strip())) {
                return;
            }
            if (!message.matches("[A-Za-z0-9*#\\.\\-]+")) {
                return;
            }

            // Unlike the reactive variant, lines from unsupported port types are dropped without a
            // warning.
            if (ComPortType.deviceServerSim.contains(comPortConnection.getComPortType())) {


                log.trace("📨 Received message from COM port: {}", comPortConnection.getComPort());

                // Create message for queue service
                UWEServerMessage serverMessage = new UWEServerMessage();
                serverMessage.getData()
                        .put("messageParts", comPortConnection.getComPort() + " ||" + message);
                serverMessage.setFarmId(getSystemFarmId());
                serverMessage.setPackshedId(getSystemPackingShedId());
                serverMessage.setPackingSessionId(getSystemPackingSessionId());
                // Publish to queue service
                queueService.publish(serverMessage);
                log.trace("📤 Published message to queue service");
            }
        } catch (Throwable t) {
            // Every error, including publish failures, is caught and logged, so nothing is thrown
            // back to the caller that delivered the line.
            log.error("❌ Error in graderMessageReceiver", t);
        }
    }


}
