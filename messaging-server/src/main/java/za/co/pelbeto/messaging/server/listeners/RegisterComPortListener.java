/*
 * Handles the "RegisterComPort" event-bus message by reading either one server or a list of
 * servers from the message data. It resolves the enterprise, then the "GraderSystem" system, then
 * that system's token, and registers each server's COM port in turn, all inside one reactive
 * transaction. For each server, processServers checks ComPortQueueLoader's port-to-server-number
 * map and tears down the old port if the server has moved. processServer then finds or creates the
 * stored connection. registerPort registers the port with the enabled graders, and
 * sendUpdateToFarm publishes an AddServerAction farm update. The sender gets "success" or a 500
 * failure only after the whole chain ends.
 */
package za.co.pelbeto.messaging.server.listeners;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.client.IGuiceContext;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.messaging.server.senders.ComPortQueueLoader;
import za.co.pelbeto.messaging.server.services.IServerCraftService;

@Log4j2
public class RegisterComPortListener
        extends DefaultMessageServerListener {

    @Inject
    private Vertx vertx;

    /**
     * Publisher bound under the "FarmUpdate" name, used only by sendUpdateToFarm to emit the
     * AddServerAction after a port is registered.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    /**
     * Entry point for "RegisterComPort". All servers in the message are processed in a single
     * transaction, so a failure on any server fails the whole Uni, rolls the transaction back and
     * sends the 500 reply instead of "success".
     */
    @VertxEventDefinition("RegisterComPort")
    public Uni<Void> handleRegisterComPort(Message<UWEServerMessage> message) {
        log.trace("📨 COM port registration event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            log.debug("🏛️ Processing COM port registration with session: {}", session.hashCode());
            return processRegisterComPort(session, serverMessage);
        })
                .onItem()
                .invoke(() -> {
                    log.debug("✅ Successfully processed COM port registration");
                    // The reply is sent only after every server has been registered and each farm
                    // update has been published.
                    message.reply("success");
                })
                .onFailure()
                .invoke(err -> {
                    log.error("❌ Failed to process COM port registration: {}", err.getMessage(), err);
                    // Replies with code 500 and the error text prefixed by the event name, so the
                    // requester can tell which listener failed.
                    message.fail(500, "RegisterComPort - " + err.getMessage());
                });
    }

    /**
     * Builds the server list and resolves the system context, then hands off to processServers.
     * Null data is rejected as a failed Uni rather than a thrown exception, so the handler's
     * failure path still replies.
     */
    private Uni<Void> processRegisterComPort(Mutiny.Session session, UWEServerMessage message) {
        log.trace("🔄 Processing COM port registration with session: {}", session.hashCode());

        try {
            Map<String, Object> data = message.getData();
            if (data == null) {
                log.error("❌ Message data is null");
                return Uni.createFrom().failure(new IllegalArgumentException("Message data is null"));
            }

            List<Server> allServers = new ArrayList<>();
            // A "server" entry takes precedence over "servers". Because it is cast rather than
            // converted, that value must already be a Server object; anything else throws here and
            // is turned into a failed Uni by the catch below.
            if (data.containsKey("server")) {
                Server server = (Server) data.get("server");
                allServers.add(server);
            } else {
                // The "servers" value is converted with the shared ObjectMapper, so a list of maps
                // or JSON-shaped values becomes a list of Server objects.
                allServers.addAll(IJsonRepresentation.getObjectMapper().convertValue(
                        data.get("servers"),
                        new TypeReference<List<Server>>() {
                        }));
            }

            IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

            // Each lookup needs the previous result: the enterprise is needed to find the system,
            // and the enterprise is needed again to get the token. All of them run on the same
            // session as the registration work.
            return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                    .chain(enterprise ->
                            IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                    .chain(system ->
                                            IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                    .chain(token -> {
                                                        // The sender snapshot is taken once per message,
                                                        // after the lookups succeed and before any port is
                                                        // disconnected, removed or registered.
                                                        MultiTimedComPortSender.getInstance().snapshot();
                                                        return processServers(session, allServers, message, system, token);
                                                    })
                                    )
                    )
                    .onFailure()
                    .invoke(err -> log.error("❌ Error processing COM port registration: {}", err.getMessage(), err));

        } catch (Exception e) {
            // Synchronous errors, such as a bad cast or a failed conversion, are returned as a
            // failed Uni so the caller still gets a reply.
            log.error("❌ Error extracting data from message: {}", e.getMessage(), e);
            return Uni.createFrom().failure(e);
        }
    }

    /**
     * Processes the list head-first and recurses on the tail, so servers are handled strictly one
     * after another: the next starts only once the previous chain has completed. For [A, B, C], A
     * is processed, then subList(1, 3) gives [B, C], and so on until an empty list yields a
     * completed void Uni.
     */
    private Uni<Void> processServers(
            Mutiny.Session session,
            List<Server> serverObjects,
            UWEServerMessage message,
            ISystems<?, ?> system,
            UUID token
    ) {
        if (serverObjects.isEmpty()) {
            return Uni.createFrom().voidItem();
        }

        Server serverObject = serverObjects.get(0);
        List<Server> remainingServers = serverObjects.subList(1, serverObjects.size());

        // An entry without a connection has no port to register, so it is skipped without error
        // and without a farm update.
        if (serverObject.getConnection() == null) {
            // skip invalid entry
            return processServers(session, remainingServers, message, system, token);
        }

        Integer incomingPort = serverObject.getConnection().getComPort();
        int serverNumber = serverObject.getServerNumber();

        // Reverse lookup over the port-to-server-number map, taking the first port whose value
        // equals this server number. Null values are ignored.
        Integer existingPortForServer = null;
        for (var e : ComPortQueueLoader.getComPortToServerNumber().entrySet()) {
            if (e.getValue() != null && e.getValue() == serverNumber) {
                existingPortForServer = e.getKey();
                break;
            }
        }

// If the server is already registered on a different port -> disconnect & remove old port, then proceed to register the new port
        if (existingPortForServer != null) {
            // Same port as already registered: the server is skipped, with no re-registration and
            // no farm update.
            if (existingPortForServer.equals(incomingPort)) {
                log.warn("⚠️ Server already registered on COM{}: {}", incomingPort, serverNumber);
                return processServers(session, remainingServers, message, system, token);
            } else {
                // Example: server 3 is mapped to COM5 and arrives with COM7. COM5 is disconnected
                // if open, its sender is removed and its mapping deleted, and then server 3 is
                // registered on COM7.
                log.info("🔁 Server {} moved from COM{} to COM{} — unregistering old COM and switching to new.", serverNumber, existingPortForServer, incomingPort);

                // Defensive cleanup on old port
                try {
                    // Each cleanup step has its own try block, so a failed disconnect does not
                    // stop the sender removal or the mapping removal that follow. Only an open
                    // port is disconnected.
                    var oldConn = ComPortConnection.PORT_CONNECTIONS.get(existingPortForServer);
                    if (oldConn != null && oldConn.getConnectionPort() != null && oldConn.getConnectionPort().isOpen()) {
                        try {
                            oldConn.disconnect();
                        } catch (Exception ex) {
                            log.warn("⚠️ Failed to disconnect COM{}: {}", existingPortForServer, ex.getMessage());
                        }
                    }
                } catch (Throwable t) {
                    log.warn("⚠️ Error while disconnecting old COM{}: {}", existingPortForServer, t.getMessage());
                }

                try {
                    MultiTimedComPortSender.getInstance().removeSender(existingPortForServer);
                } catch (Throwable t) {
                    log.warn("⚠️ Error while removing sender for COM{}: {}", existingPortForServer, t.getMessage());
                }

                // ensure the old mapping is removed
                ComPortQueueLoader.getComPortToServerNumber().remove(existingPortForServer);
            }
        }

        IServerCraftService<?> serverCraftService = IGuiceContext.get(IServerCraftService.class);

        // Recursion continues only after this server's registration and farm update complete. A
        // failure here skips all remaining servers.
        return processServer(session, serverObject, serverCraftService, message, system, token)
                .chain(() -> processServers(session, remainingServers, message, system, token));
    }

    /**
     * A failure from findConnection is treated as "no connection yet". The recovery path creates
     * the connection and its properties. The final chain then registers the port once, for both
     * found and newly created connections.
     */
    private Uni<Void> processServer(
            Mutiny.Session session,
            Server serverObject,
            IServerCraftService<?> serverCraftService,
            UWEServerMessage message,
            ISystems<?, ?> system,
            UUID token
    ) {
        log.debug("🔄 Processing server: {}", serverObject.getServerNumber());

        // The connection is looked up by COM port under the Server port type. Any failure, not
        // only "not found", takes the create path.
        return serverCraftService.findConnection(session, ComPortType.Server,
                        serverObject.getConnection().getComPort(), system, token)
                .onFailure()
                .recoverWithUni(err ->
                        serverCraftService.createConnection(session, ComPortType.Server,
                                        serverObject.getConnection().getComPort(), serverObject.getConnection(), system, token)
                                .chain(newConnection ->
                                        serverCraftService.createConnectionProperties(session, ComPortType.Server, newConnection.getComPort(), serverObject.getProperties(), system, token)
                                                .map(properties -> {
                                                    // Only the create path updates serverObject. On the
                                                    // found path the looked-up connection is not used,
                                                    // and registerPort reads the connection, properties
                                                    // and id already carried by serverObject.
                                                    serverObject.setProperties(properties);
                                                    serverObject.setConnection(newConnection);
                                                    serverObject.setId(newConnection.getId());
                                                    return newConnection;
                                                }))
                )
                .chain(connection ->
                        registerPort(session, serverObject, message, message.getData(), system, token)
                );
    }

    /**
     * Registers the server's port with ComPortQueueLoader and then publishes the farm update. A
     * disabled server or a server number of 0 returns a completed Uni, with nothing registered and
     * nothing published.
     */
    private Uni<Void> registerPort(
            Mutiny.Session session,
            Server server,
            UWEServerMessage parentMessage,
            Map<String, Object> data,
            ISystems<?, ?> system,
            UUID token
    ) {
        log.debug("🔄 Registering port for server: {}", server.getServerNumber());
        if (!server.isEnabled()) {
            return Uni.createFrom().voidItem();
        }

        ComPortQueueLoader queueLoader = IGuiceContext.get(ComPortQueueLoader.class);

        int serverNumber = server.getServerNumber();
        if (serverNumber == 0) {
            return Uni.createFrom().voidItem();
        }

        // Only enabled graders are watched, in the map's iteration order. For example, {1: grader
        // 11 enabled, 2: grader 12 disabled} gives [11]. A null map gives an empty array, and
        // every map value must be non-null.
        Map<Integer, Grader> gradersMap = server.getGradersMap();
        List<Integer> graders = new ArrayList<>();
        if (gradersMap != null) {
            gradersMap.forEach((key, value) -> {
                if (value.isEnabled()) {
                    graders.add(value.getGraderNumber());
                }
            });
        }

        // Copied into a primitive array because registerPortReactive takes int[].
        int[] gradersToWatch = new int[graders.size()];
        for (int i = 0; i < graders.size(); i++) {
            gradersToWatch[i] = graders.get(i);
        }

        // Register the port, then publish the farm update
        return queueLoader.registerPortReactive(session, server.getConnection(), serverNumber, server.getProperties(), gradersToWatch)
                .chain(() -> sendUpdateToFarm(session, parentMessage, data, server)
                                .invoke(v -> log.info("Registered the port for server: {} on Port {}", serverNumber, server.getConnection().getComPort()))
                );
    }

    /**
     * Builds and publishes an AddServerAction farm message for the server. The work inside the
     * supplier runs only when the returned Uni is subscribed, which happens as part of
     * registerPort's chain.
     */
    private Uni<Void> sendUpdateToFarm(Mutiny.Session session, UWEServerMessage parentMessage, Map<String, Object> data, Server server) {
        log.trace("📤 Sending update to farm for server: {}", server.getServerNumber());

        return Uni.createFrom().item(() -> {
            // Build farm action message
            UWEServerMessage message = new UWEServerMessage();

            // Fields are carried from the incoming message into the fresh one under the
            // SET_IF_ABSENT policy, before the data map is set.
            UweServerMessagePropagation.populate(parentMessage, message, PropagationPolicy.SET_IF_ABSENT);
            message.setData(data);
            FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(message);
            fia.setFarmAction(FarmAction.AddServerAction);
            // The server goes into the data map as an object under "server" and also into the
            // action's properties as a serialized string.
            message.getData().put("server", server);
            fia.addProperty("server", writeValueAsString(server));
            farmUpdatePublisher.publish(fia);
            log.info("✅ Published farm update for server: {}", server.getServerNumber());
            // The supplier returns null, and the result is discarded to produce a Uni<Void>.
            return null;
        }).onItem().ignore().andContinueWithNull();
    }
}
