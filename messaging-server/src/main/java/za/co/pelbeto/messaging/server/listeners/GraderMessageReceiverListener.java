/*
 * Handles "MessageReceived" events whose data carries a "comPort||frame" string read from a grader
 * line. The frame is checked, stripped of its framing characters and split into fixed-width
 * command, grader and option fields. Those fields select an RxMessage subclass through
 * ServerCommands and MessageDefinitions.clientCommandsMap, and that class is built by reflection.
 * After the enterprise, GraderSystem and its token are looked up in the same transaction, the
 * frame is matched to the message waiting on that COM port in MultiTimedComPortSender. That
 * message is acknowledged, or for an ERR reply marked errored and expired, while unusable frames
 * are dropped and still answered "success".
 */
package za.co.pelbeto.messaging.server.listeners;

import com.google.common.base.Strings;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Optional;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.messaging.client.MessageDefinitions;
import za.co.pelbeto.messaging.client.abstractions.RxMessage;
import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;

@Log4j2
public class GraderMessageReceiverListener extends DefaultMessageServerListener
{

    /**
     * worker = true runs the handler on the named worker pool of four threads, off the event loop.
     */
    @VertxEventDefinition(
            value = "MessageReceived",
            options = @VertxEventOptions(
                    workerPool = "message-receiver-pool",
                    worker = true,
                    workerPoolSize = 4,
                    batchMax = 10
            )
    )
    public Uni<Void> handleMessageReceived(Message<UWEServerMessage> message)
    {
        log.trace("📨 Message received event received");
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            log.trace("🏛️ Processing message with session: {}", session.hashCode());
            return processGraderMessage(session, serverMessage);
        }).onItem().invoke(() -> {
            log.trace("✅ Successfully processed message");
            message.reply("success");
        }).onFailure().invoke(err -> {
            log.error("❌ Failed to process message: {}", err.getMessage(), err);
            message.fail(500, "MessageReceived - " + err.getMessage());
        });
    }

    /**
     * Process the actual grader message.
     */
    private Uni<Void> processGraderMessage(Mutiny.Session session, UWEServerMessage incomingMessage) {
        log.trace("🔄 Processing grader message with session: {}", session.hashCode());
        LocalDateTime startTime = LocalDateTime.now();

        try {
            Map<String, Object> data = incomingMessage.getData();

            // Missing data or a missing messageParts key fails the Uni, so the caller gets a 500
            // failure.
            if(data == null || !data.containsKey("messageParts")) {
                log.error("❌ Invalid message received - No message parts found");
                return Uni.createFrom().failure(new IllegalArgumentException("No message parts found"));
            }

            // Splits on the literal "||", so "3||*ACK00102#" gives ["3", "*ACK00102#"]; a
            // non-String value throws ClassCastException, which the outer catch returns as a
            // failure.
            String[] messageParts = ((String) data.get("messageParts")).split("\\|\\|");
            if(messageParts.length < 2) {
                log.error("❌ Invalid message received - Not enough message parts");
                return Uni.createFrom().failure(new IllegalArgumentException("Not enough message parts"));
            }

            // Parse COM port and message
            String comPortString = messageParts[0].trim();
            // A port that is not numeric throws NumberFormatException, which the outer catch turns
            // into a failed Uni.
            int comPort = Integer.parseInt(comPortString);
            String rawMessage = messageParts[1];

            // An empty frame is treated as noise and completes normally.
            if(Strings.isNullOrEmpty(rawMessage)) {
                return Uni.createFrom().voidItem();
            }

            // Only letters, digits and * # . - are allowed; any other character, including a
            // space, drops the frame while the caller still gets "success".
            if (!rawMessage.matches("[A-Za-z0-9*#\\.\\-]+")) {
                log.debug("⚠️ Message contains invalid characters, ignoring: {}", rawMessage);
                return Uni.createFrom().voidItem();
            }

            // Missing framing is only logged: the next two lines still remove the first and last
            // characters, whatever they are.
            if ((!rawMessage.startsWith("*")) || (!rawMessage.endsWith("#"))) {
                log.error("❌ Invalid message received - Does not start with * or end with # -  {}", rawMessage + " / " + comPortString);
            }

            rawMessage = rawMessage.substring(1);
            // Math.max guards a frame that was a single character: after substring(1) the text is
            // empty and length() - 1 would be -1.
            rawMessage = rawMessage.substring(0, Math.max(0, rawMessage.length() - 1));

            // The command, grader and option fields need 8 characters (3 + 3 + 2); shorter frames
            // are ignored.
            if(rawMessage.length() < 8) {
                return Uni.createFrom().voidItem();
            }

            // Extract command details
            String sCommand = rawMessage.substring(0, 3);
            // For "*ACK00102#" the stripped text "ACK00102" yields command "ACK", grader "001" and
            // option "02".
            String sGrader = rawMessage.substring(3, 6);
            String sOption = rawMessage.substring(6, 8);

            String searchCommand = sCommand;
            boolean errorAck = false;
            // An ERR reply is looked up as an ACK so it maps to the same RxMessage class, and
            // errorAck later selects expiry instead of acknowledgement.
            if ("ERR".equals(sCommand)) {
                errorAck = true;
                sCommand = "ACK";
            }

            if("ACK".equals(sCommand)) {
                // The option is parsed as an integer, so leading zeros drop out: "02" gives
                // "ACK2"; a non-numeric option throws, and the outer catch returns a failure.
                searchCommand = sCommand + Integer.parseInt(sOption);
            }

            // Effectively final copy so the timing log in the lambda can show the frame.
            String finalRawMessage = rawMessage;

            // The elapsed time is logged only when the command succeeds; failures log the error
            // and pass it on.
            return processCommand(session, searchCommand, rawMessage, sGrader, sOption, comPort, errorAck)
                    .onItem().invoke(() -> {
                        LocalDateTime endTime = LocalDateTime.now();
                        log.debug("⏱️ Time to process message: {} ms - {}",
                                Duration.between(startTime, endTime).toMillis(),
                                finalRawMessage);
                    })
                    .onFailure().invoke(err -> log.error("❌ Error processing command: {}", err.getMessage(), err));

        } catch (Exception e) {
            log.error("❌ Error processing grader message: {}", e.getMessage(), e);
            return Uni.createFrom().failure(e);
        }
    }

    /**
     * Process a specific command reactively.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Uni<Void> processCommand(Mutiny.Session session, String searchCommand, String rawMessage,
                                   String sGrader, String sOption, int comPort, boolean errorAck) {
        try {
            // An unknown command name makes valueOf throw IllegalArgumentException, which the
            // catch at the end treats as an invalid frame and completes normally.
            ServerCommands command = ServerCommands.valueOf(searchCommand);
            Class<? extends RxMessage<?>> aClass = (Class) MessageDefinitions.clientCommandsMap.get(command);

            // Commands with no mapped RxMessage class are ignored.
            if (aClass == null) {
                return Uni.createFrom().voidItem();
            }

            Constructor<?> c = null;
            // Picks a two-argument constructor; if the class declares several, the last one
            // returned wins, and getDeclaredConstructors gives no fixed order.
            for (Constructor<?> declaredConstructor : aClass.getDeclaredConstructors()) {
                if(declaredConstructor.getParameterCount() == 2) {
                    c = declaredConstructor;
                }
            }

            if (c == null) {
                log.error("❌ No suitable constructor found for RxMessage class");
                return Uni.createFrom().failure(new IllegalStateException("No suitable constructor found"));
            }

            RxMessage<?> receivingType;
            try {
                // Construction, the setters, parsing the grader number and deconstructMessage
                // share this try, so any of their failures becomes a failed Uni naming the raw
                // frame.
                receivingType = (RxMessage<?>) c.newInstance(rawMessage, null);
                receivingType.setCommand(command);
                receivingType.setGraderNumber(Integer.parseInt(sGrader));
                receivingType.setComPort(comPort);

                // The caller already removed the framing, so this only strips a second leading
                // asterisk, as in a frame sent as "**ACK...".
                if (rawMessage.startsWith("*")) {
                    rawMessage = rawMessage.substring(1);
                }
                receivingType.deconstructMessage(rawMessage);

            } catch (Exception e) {
                final String errorRawMessage = rawMessage;
                // The supplier form builds the exception only when the Uni is subscribed.
                return Uni.createFrom().failure(
                        () -> new IllegalStateException(
                                String.format("Unable to construct the class and read the message %s", errorRawMessage),
                                e));
            }

            // Resolve the enterprise, grader system and its token before completing the waiting message
            IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
            // Captures the possibly re-stripped frame for use in the lambdas below.
            String finalRawMessage = rawMessage;

            // The enterprise, system and token are resolved one after another in the same session;
            // a failure at any step skips the sender update and fails the handler.
            return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                    .chain(enterprise -> IActivityMasterService.getISystem(
                            session,
                            "GraderSystem",
                            enterprise)
                    .chain(system -> IActivityMasterService.getISystemToken(
                            session,
                            "GraderSystem",
                            enterprise)
                    .chain(token -> {
                        if (errorAck) {
                            // For ERR the waiting message is marked errored with the frame as the
                            // reason, and the returned spec is handed to expire; if no spec comes
                            // back the handler fails.
                            Optional<MessageSpec> spec = MultiTimedComPortSender.getInstance().markErroredReturningSpec(comPort, "Grader returned ERR - " + finalRawMessage);
                            if (spec.isPresent()) {
                                try {
                                    receivingType.expire((TxMessage) spec.get());
                                } catch (Exception e) {
                                    return Uni.createFrom().failure(e);
                                }
                                return Uni.createFrom().voidItem();
                            }
                            return Uni.createFrom().failure(new IllegalStateException("Unable to expire message"));
                        }

                        // In the normal path the waiting message on this port is marked complete
                        // and acknowledged with the stripped frame.
                        Optional<MessageSpec> spec = MultiTimedComPortSender.getInstance().markCompletedReturningSpec(comPort);
                        if (spec.isPresent()) {
                            try {
                                receivingType.acknowledge((TxMessage) spec.get(), finalRawMessage);
                                return Uni.createFrom().voidItem();
                            } catch (Exception e) {
                                return Uni.createFrom().failure(e);
                            }
                        } else {
                            // No waiting message is only a warning, and the handler still
                            // completes successfully.
                            log.warn("⚠️ TIMEOUT - No waiting message to acknowledge for COM{} and command {} - message may have arrived on different port. Raw: {}",
                                    comPort, searchCommand, finalRawMessage);
                        }
                        return Uni.createFrom().voidItem();
                    })));

        } catch (IllegalArgumentException e) {
            // Reached mainly through an unknown command name; the frame is dropped and the caller
            // still gets "success".
            log.warn("⚠️ Invalid message received: {} - {}", rawMessage, e.getMessage());
            return Uni.createFrom().voidItem();
        } catch (Throwable t) {
            // Any other error, including an Error, is logged and returned as a failed Uni so the
            // caller gets a 500 failure.
            log.error("❌ Severe error in processing command: {}", t.getMessage(), t);
            return Uni.createFrom().failure(t);
        }
    }
}
