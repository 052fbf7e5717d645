/*
 * Handles the "StartServer" event-bus message, whose body is a Server. It makes sure
 * MultiTimedComPortSender has a sender for the server's COM port, registering one if missing. If
 * the port's connection exists and is closed, it is opened. A port that is already open is left as
 * it is. A connect failure fails the message with 500; otherwise the reply is "success" after the
 * transaction completes.
 */
package za.co.pelbeto.messaging.server.listeners;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.cerialmaster.client.TimedComPortSender;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.graders.Server;

@Log4j2
public class StartServerListener
        extends DefaultMessageServerListener {

    @VertxEventDefinition("StartServer")
    public Uni<Void> handleStartServer(Message<Server> message) {
        log.info("📨 Start server event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> {
                    Server server = message.body();
                    log.debug("🏛️ Processing start server with session: {}", session.hashCode());
                    return processStartServer(session, server);
                })
                .onItem()
                .invoke(() -> {
                    // The message body is read again here only for the log line.
                    log.debug("✅ Successfully processed start server {}", message.body());
                    message.reply("success");
                })
                .onFailure()
                .invoke(err -> {
                    log.error("❌ Failed to process start server: {}", err.getMessage(), err);
                    message.fail(500, "StartServer - " + err.getMessage());
                });
    }

    private Uni<Void> processStartServer(Mutiny.Session session, Server server) {
        log.trace("🔄 Processing start server with session: {}", session.hashCode());

        // look up the registered timed sender for the port
        int comPort = server.getConnection().getComPort();
        log.info("🔌 Processing Connect COM port: {}", comPort);
        TimedComPortSender sender = MultiTimedComPortSender.getInstance().getSenders().get(comPort);

        // If the sender isn't present yet, get a timed sender for the port and register it
        if (sender == null) {
            // The sender from getTimedSender is held only for the null check below, while
            // addSender does the registration in MultiTimedComPortSender.
            sender = ComPortConnection.getTimedSender(comPort);
            MultiTimedComPortSender.getInstance().addSender(comPort);
        }

        // If no sender is available, the port is not opened and the method still completes
        // normally.
        if (sender != null) {
            // A missing connection is created as a Device port type.
            var actualPort = ComPortConnection.getOrCreate(comPort, ComPortType.Device);
            if (actualPort.getConnectionPort() != null && !actualPort.getConnectionPort().isOpen()) {
                try {
                    // A connection is opened only when it has a port and that port is closed.
                    actualPort.connect();
                } catch (Exception e) {
                    // A connect error becomes a failed Uni, which rolls back the transaction and
                    // replies 500.
                    return Uni.createFrom().failure(e);
                }
            }
        }

        return Uni.createFrom().voidItem();
    }
}
