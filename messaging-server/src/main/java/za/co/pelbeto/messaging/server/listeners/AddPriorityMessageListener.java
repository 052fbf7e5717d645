/*
 * Handles the "AddPriorityMessage" event by checking that the message data holds comPort and
 * txMessage and turning txMessage into a list of TxMessage objects. Each one is pushed onto the
 * priority queue of the sender that MultiTimedComPortSender holds for that COM port. The
 * transaction's session is only logged and no database work is done. The caller gets "success"
 * once queuing returns, or a 500 failure with the error text.
 */
package za.co.pelbeto.messaging.server.listeners;

import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.messaging.client.abstractions.TxMessage;

@Log4j2
public class AddPriorityMessageListener extends DefaultMessageServerListener {

    @VertxEventDefinition("AddPriorityMessage")
    public Uni<Void> handleAddPriorityMessage(Message<UWEServerMessage> message) {
        log.trace("📨 Priority message event received");
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // The session is handed down only so it can be logged; the result depends solely on the
        // message body.
        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            log.debug("🏛️ Processing priority message with session: {}", session.hashCode());
            return processAddPriorityMessage(session, serverMessage);
        }).onItem().invoke(() -> {
            log.trace("✅ Successfully processed priority message");
            message.reply("success");
        }).onFailure().invoke(err -> {
            log.error("❌ Failed to process priority message: {}", err.getMessage(), err);
            message.fail(500, "AddPriorityMessage - " + err.getMessage());
        });
    }

    /**
     * Process the actual message.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Uni<Void> processAddPriorityMessage(Mutiny.Session session, UWEServerMessage message) {
        log.trace("🔄 Processing priority message with session: {}", session.hashCode());

        Map<String, Object> data = message.getData();
        // Validation failures come back as failed Unis rather than exceptions, so they reach the
        // onFailure branch and the caller is failed with 500.
        if (data == null) {
            log.error("❌ Message data is null");
            return Uni.createFrom().failure(new IllegalArgumentException("Message data is null"));
        }

        if (!data.containsKey("comPort")) {
            log.error("❌ Message data does not contain comPort");
            return Uni.createFrom().failure(new IllegalArgumentException("Message data does not contain comPort"));
        }

        // The cast requires an Integer; a port sent as a string throws ClassCastException here.
        int comPort = (int) data.get("comPort");
        log.trace("🔌 Processing message for COM port: {}", comPort);

        if (!data.containsKey("txMessage")) {
            log.error("❌ Message data does not contain txMessage");
            return Uni.createFrom().failure(new IllegalArgumentException("Message data does not contain txMessage"));
        }

        // txMessage may arrive as an already built TxMessage, as one map or as a list of maps; any
        // other type leaves this list empty, so nothing is queued but the caller is still answered
        // "success".
        List<TxMessage<?, ?>> messages = new ArrayList<>();
        if (data.get("txMessage") instanceof TxMessage txMessage) {
            messages.add(txMessage);
        }
        else if (data.get("txMessage") instanceof Map) {
            Map<String, Object> messageMap = (Map<String, Object>) data.get("txMessage");
            // Maps are converted with the default object mapper taken from Guice, which builds a
            // TxMessage from the map's fields.
            TxMessage<?, ?> converted = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(messageMap, TxMessage.class);
            messages.add(converted);
        }
        else if (data.get("txMessage") instanceof List) {
            // Every element is assumed to be a map; an element of another type fails the cast
            // inside the loop.
            List<Map<String, Object>> messagesMap = (List<Map<String, Object>>) data.get("txMessage");
            for (Map<String, Object> stringObjectMap : messagesMap) {
                TxMessage<?, ?> converted = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(stringObjectMap, TxMessage.class);
                messages.add(converted);
            }
        }

        // Messages are enqueued in list order, so for list input the priority queue receives them
        // in the order they were sent.
        messages.forEach(queued ->
                MultiTimedComPortSender.getInstance().getSenders().get(comPort).enqueuePriority(queued)
        );

        // Completes as soon as the messages are queued; it does not wait for them to be
        // transmitted or answered.
        return Uni.createFrom().voidItem();
    }
}
