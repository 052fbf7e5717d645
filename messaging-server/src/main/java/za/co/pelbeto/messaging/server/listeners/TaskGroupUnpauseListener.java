/*
 * Resumes COM port senders when an "UnpauseServer" event arrives on the Vert.x event bus. The
 * handler fetches the session factory from Guice and runs processUnpauseServer inside a
 * transaction whose session is only logged. Its onItem and onFailure hooks then turn the result
 * into a reply or a 500 failure. The work itself goes through the shared MultiTimedComPortSender
 * singleton.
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
public class TaskGroupUnpauseListener extends DefaultMessageServerListener {

    /**
     * Handles "UnpauseServer". It replies "success" after the transaction, or fails with code 500
     * prefixed "UnpauseServer - ".
     */
    @VertxEventDefinition("UnpauseServer")
    public Uni<Void> handleUnpauseServer(Message<UWEServerMessage> message) {
        log.info("📨 Unpause server event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> {
            // The body is read here and passed on, but processing does not depend on any of its
            // fields.
            UWEServerMessage serverMessage = message.body();
            log.debug("🏛️ Processing unpause server with session: {}", session.hashCode());

            return processUnpauseServer(session, serverMessage);
        })
                .onItem().invoke(() -> {
                    log.debug("✅ Successfully processed unpause server");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process unpause server: {}", err.getMessage(), err);
                    message.fail(500, "UnpauseServer - " + err.getMessage());
                });
    }

    private Uni<Void> processUnpauseServer(Mutiny.Session session, UWEServerMessage message) {
        log.debug("🔄 Processing unpause server with session: {}", session.hashCode());

        // Resumes every sender at once. The message content does not select a port.
        MultiTimedComPortSender.getInstance()
                .resumeAll();
        // resumeAll has already run before this completed Uni is returned, so the reply follows
        // directly once the transaction commits.
        return Uni.createFrom().voidItem();
    }


}
