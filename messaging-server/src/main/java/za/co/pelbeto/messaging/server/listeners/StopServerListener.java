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

    /**
     * Handles the "StopServer" event. It replies "success" only after the transaction completes.
     * On any failure it fails the message with code 500 and the error text.
     */
    @VertxEventDefinition("StopServer")
    public Uni<Void> handleStopServer(Message<ServerDTO> message) {
        log.info("\ud83d\udce8 Stop server event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> {
            ServerDTO server = message.body();
            log.debug("\ud83c\udfdb\ufe0f Processing stop server with session: {}", session.hashCode());

            return processStopServer(session, server);
        })
                .onItem().invoke(() -> {
                    log.debug("\u2705 Successfully processed stop server");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("\u274c Failed to process stop server: {}", err.getMessage(), err);
                    message.fail(500, "StopServer - " + err.getMessage());
                });
    }

    private Uni<Void> processStopServer(Mutiny.Session session, ServerDTO server) {
        log.debug("\ud83d\udd04 Processing stop server with session: {}", session.hashCode());

        // The DTO must carry a connection. Without one this line throws, and the 500 failure path
        // above handles it.
        int comPort = server.getConnection().getComPort();
        log.debug("\ud83d\udd0c Processing COM port: {}", comPort);

        // Only this port's sender is removed. Other ports keep running.
        MultiTimedComPortSender.getInstance().removeSender(server.getConnection().getComPort());
        return Uni.createFrom().voidItem();
    }

}
