/*
 * Handles the "RetryTaskGroup" event-bus message by synchronously asking the shared
 * MultiTimedComPortSender to retry its last failures, then returning a completed Uni. No
 * transaction is opened and no success reply is sent.
 */
package za.co.pelbeto.messaging.server.listeners;

import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import za.co.pelbeto.constants.actions.UWEServerMessage;

public class RetryTaskGroupListener extends DefaultMessageServerListener {

    @VertxEventDefinition("RetryTaskGroup")
    public Uni<Void> handleRetryTaskGroup(Message<UWEServerMessage> message) {
        try {
            MultiTimedComPortSender.getInstance().retryLastFailures();
            return Uni.createFrom().voidItem();
        } catch (Exception e) {
            // On error the message is failed with 500 first, and then the exception is rethrown
            // wrapped, so the event handler also sees it.
            message.fail(500, "RetryTaskGroup - " + e.getMessage());
            throw new RuntimeException(e);
        }
    }
}
