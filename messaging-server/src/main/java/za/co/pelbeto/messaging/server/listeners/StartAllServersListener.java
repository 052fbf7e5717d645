/*
 * Handles the "StartAllServers" event-bus message by going through every COM port that has a
 * sender registered with MultiTimedComPortSender. For each port it connects the matching
 * ComPortConnection if closed, or disconnects and reconnects it if already open. The work runs in
 * a supplier inside a transaction, though the session is only logged. Errors on individual ports
 * are logged and skipped, so the reply is "success" even when some ports fail to connect.
 */
package za.co.pelbeto.messaging.server.listeners;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.UWEServerMessage;

@Log4j2
public class StartAllServersListener
        extends DefaultMessageServerListener {

    /**
     * The reply reflects only whether the loop ran. Failures on individual ports do not reach this
     * handler.
     */
    @VertxEventDefinition("StartAllServers")
    public Uni<Void> handleStartAllServers(Message<UWEServerMessage> message) {
        log.info("📨 Start all servers event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> {
                    UWEServerMessage serverMessage = message.body();
                    log.debug("🏛️ Processing start all servers with session: {}", session.hashCode());
                    return processStartAllServers(session, serverMessage);
                })
                .onItem()
                .invoke(() -> {
                    log.debug("✅ Successfully processed start all servers");
                    message.reply("success");
                })
                .onFailure()
                .invoke(err -> {
                    log.error("❌ Failed to process start all servers: {}", err.getMessage(), err);
                    message.fail(500, "StartAllServers - " + err.getMessage());
                });
    }


    private Uni<Void> processStartAllServers(Mutiny.Session session, UWEServerMessage message) {
        log.debug("🔄 Processing start all servers with session: {}", session.hashCode());

        // The supplier runs when the transaction subscribes to the Uni, not when this method
        // returns.
        return Uni.createFrom().item(() -> {
            // The sender registry decides which ports are visited. A connection with no registered
            // sender is not touched.
            for (var e : MultiTimedComPortSender.getInstance().getSenders().entrySet()) {
                Integer comPort = e.getKey();
                var actualPort = ComPortConnection.PORT_CONNECTIONS.get(comPort);
                // A sender without a connection entry is skipped with a warning, and the loop
                // continues.
                if (actualPort == null) {
                    log.warn("⚠️ No ComPortConnection found for COM{} despite sender being registered", comPort);
                    continue;
                }

                // A connection with no underlying port is skipped without a log entry.
                if (actualPort.getConnectionPort() != null) {
                    try {
                        if (!actualPort.getConnectionPort().isOpen()) {
                            log.info("🔌 Connecting COM{}", comPort);
                            actualPort.connect();
                        } else {
                            // Disconnecting before connecting restarts an already open port
                            // instead of leaving it as it was.
                            log.info("🔁 Restarting COM{} connection", comPort);
                            // disconnect then connect to "restart" the serial listener
                            actualPort.disconnect();
                            actualPort.connect();
                        }
                    } catch (Exception ex) {
                        // The error is logged and swallowed so the remaining ports are still
                        // processed.
                        log.error("❌ Failed to (re)connect COM{}: {}", comPort, ex.getMessage(), ex);
                    }
                }
            }
            return null;
        }).onItem().ignore().andContinueWithNull();
    }
}
