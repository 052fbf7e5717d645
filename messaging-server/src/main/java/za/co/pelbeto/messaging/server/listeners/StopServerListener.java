/*
 * Handles the StopServer event-bus message: inside a reactive database transaction it reads the
 * ServerDTO body and removes the timed sender registered for that server's COM port in the shared
 * MultiTimedComPortSender. It then answers the caller with "success", or fails the message with
 * code 500 and the error text.
 */
package za.co.pelbeto.messaging.server.listeners;

import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.web.dto.ServerDTO;

@Log4j2
public class StopServerListener extends DefaultMessageServerListener {

    @VertxEventDefinition("StopServer")
    public Uni<Void> handleStopServer(Message<ServerDTO> message) {
        log.info("📨 Stop server event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // The reply is sent only after the transaction Uni completes, and a failure anywhere
        // inside it goes to the onFailure branch, which fails the message instead of replying.
        return sessionFactory.withTransaction(session -> {
            ServerDTO server = message.body();
            log.debug("🏛️ Processing stop server with session: {}", session.hashCode());

            return processStopServer(session, server);
        })
                .onItem().invoke(() -> {
                    log.debug("✅ Successfully processed stop server");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process stop server: {}", err.getMessage(), err);
                    message.fail(500, "StopServer - " + err.getMessage());
                });
    }

    private Uni<Void> processStopServer(Mutiny.Session session, ServerDTO server) {
        log.debug("🔄 Processing stop server with session: {}", session.hashCode());

        int comPort = server.getConnection().getComPort();
        log.debug("🔌 Processing COM port: {}", comPort);

        // Stopping means only dropping the sender, and that work finishes synchronously, so an
        // already-completed void Uni is returned.
        MultiTimedComPortSender.getInstance().removeSender(server.getConnection().getComPort());
        return Uni.createFrom().voidItem();
    }

}
