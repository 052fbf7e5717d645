/*
 * Keeps serial COM-port connections and their grader timing settings in the persistence layer and
 * reads them back, all as Mutiny Unis on one Hibernate Reactive session. Create and update calls
 * go through ICerialMasterService.addOrUpdateConnection and then write the settings as
 * classifications on the connection's resource item, which they look up through
 * IResourceItemService. Find calls look the connection up and fall back to the create path when it
 * is absent. Otherwise they turn the resource item back into an object through the toConnection
 * and toConnectionProperties overloads, which read a pivot row of classification values. Services
 * are fetched from IGuiceContext on each call, and one separate method lists the host's printers.
 */
package za.co.pelbeto.messaging.server;

import com.google.inject.Inject;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.services.ICerialMasterService;
import com.guicedee.activitymaster.cerialmaster.services.enumerations.CerialMasterClassifications;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;

import jakarta.persistence.NoResultException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.enumerations.GraderFirmwareVersions;
import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;
import za.co.pelbeto.messaging.server.enumerations.ComServerClassifications;
import za.co.pelbeto.messaging.server.enumerations.GraderCraftClassifications;
import za.co.pelbeto.messaging.server.services.IServerCraftService;

/**
 * Holds no per-connection data between calls: apart from the injected Vert.x instance, every
 * method looks up its collaborators when it is called.
 */
@Log4j2
public class ServerCraftService implements IServerCraftService<ServerCraftService> {
    @Inject
    private Vertx vertx;

    /**
     * Registers or refreshes the COM port connection, then stores four of the properties' settings
     * on its resource item. It returns the same properties object with its id replaced by the
     * resource item's id, so the random id assigned below is only temporary. A null
     * graderConnection is replaced with defaults. A supplied one is written as it is, with
     * fallbacks only for null values.
     */
    @Override
    public Uni<UWEGraderConnectionProperties<?>> createConnectionProperties(
            Mutiny.Session session,
            ComPortType serverType,
            int comPort,
            UWEGraderConnectionProperties<?> graderConnection,
            ISystems<?, ?> system,
            UUID... identityToken) {
        // session.hashCode() is logged only to tell sessions apart in the log and plays no part in
        // the lookup.
        log.info("🔌 Creating connection properties for COM{} of type {} with session: {}",
            comPort, serverType, session.hashCode());

        ICerialMasterService<?> service = IGuiceContext.get(ICerialMasterService.class);
        IResourceItemService<?> resourceItemService = IGuiceContext.get(IResourceItemService.class);

        // Keyed by port and type only. findConnectionProperties and findConnection later search by
        // port, but always with ComPortType.Server.
        ComPortConnection<?> conny = new ComPortConnection(comPort, serverType);

        //setup connection
        if (graderConnection == null) {
            // Defaults for a missing properties object. Only the general delay, timeout and retry
            // reach storage below, as 3000, 5000 and 2.0. The statistics settings and the firmware
            // version stay on the returned object only. The server interval is not set here, so it
            // is stored through the "20" fallback if its getter yields null.
            graderConnection = new UWEGraderConnectionProperties()
                .setId(UUID.randomUUID())
                .setGeneralMessageDelay(3000)
                .setGeneralMessageTimeout(5000)
                .setGeneralMessageRetry(2.0)
                .setGetStatisticsMessageDelay(3000)
                .setGetStatisticsMessageRetry(1.0)
                .setGetStatisticsMessageTimeout(2500)
                .setFirmwareVersion(GraderFirmwareVersions.V1_1_19);
        }

        // Copied into an effectively final local because graderConnection is reassigned above, and
        // lambdas may only capture effectively final variables.
        UWEGraderConnectionProperties<?> finalGraderConnection = graderConnection;
        return service.addOrUpdateConnection(session, conny, system, identityToken)
            .chain(result -> {
                log.debug("✅ Connection created, now finding resource item with ID: {}", result.getId());
                // The resource item is looked up by the id of the connection just saved, so the
                // connection and its resource item are found under one UUID.
                return resourceItemService.findByUUID(session, result.getId());
            })
            .chain(comPortResourceItem -> {
                // A missing item becomes a failed Uni with IllegalStateException, so callers get
                // an error rather than a null properties object.
                if (comPortResourceItem == null) {
                    log.error("❌ Resource item not found after connection creation");
                    return Uni.createFrom().failure(new IllegalStateException("Resource item not found after connection creation"));
                }
                
                log.debug("✅ Found resource item, setting connection ID: {}", comPortResourceItem.getId());
                // Replaces the temporary or caller-supplied id, so a later
                // updateConnectionProperties, which looks the item up by this id, reaches the same
                // resource item.
                finalGraderConnection.setId(comPortResourceItem.getId());
                
                // The four writes run strictly one after another, each chain waiting for the
                // previous Uni. Only one operation is then in flight on the session at a time, as
                // Hibernate Reactive sessions require. Objects.toString supplies the literal only
                // when the getter returns null: a null server interval is stored as "20", while a
                // delay of 3000 is stored as "3000".
                return comPortResourceItem.addOrUpdateClassification(session, GraderCraftClassifications.ServerInterval.name(),
                        Objects.toString(finalGraderConnection.getServerInterval(), "20"), system, identityToken)
                    .chain(la -> comPortResourceItem.addOrUpdateClassification(session, ComServerClassifications.GeneralDelay.name(),
                        Objects.toString(finalGraderConnection.getGeneralMessageDelay(), "1000"), system, identityToken))
                    .chain(la -> comPortResourceItem.addOrUpdateClassification(session, ComServerClassifications.GeneralTimeout.name(),
                        Objects.toString(finalGraderConnection.getGeneralMessageTimeout(), "3000"), system, identityToken))
                    .chain(la -> comPortResourceItem.addOrUpdateClassification(session, ComServerClassifications.GeneralRetry.name(),
                        Objects.toString(finalGraderConnection.getGeneralMessageRetry(), "3"), system, identityToken))
                    .<UWEGraderConnectionProperties<?>>map(la -> finalGraderConnection);
            })
            .onItem().invoke(() -> log.info("✅ Successfully created connection properties for COM{}", comPort))
            .onFailure().invoke(err -> log.error("❌ Failed to create connection properties for COM{}: {}", comPort, err.getMessage(), err));
    }

    /**
     * Finds the stored properties for a port, or creates them when no connection exists. The
     * lookup uses ComPortType.Server whatever serverType is; serverType is only passed on to the
     * create path.
     */
    @Override
    public Uni<UWEGraderConnectionProperties<?>> findConnectionProperties(
            Mutiny.Session session,
            ComPortType serverType,
            int comPort,
            ISystems<?, ?> system,
            UUID... identityToken) {
        log.info("🔍 Finding connection properties for COM{} of type {} with session: {}",
            comPort, serverType, session.hashCode());

        ICerialMasterService<?> service = IGuiceContext.get(ICerialMasterService.class);

        return service.findComPortConnection(session, new ComPortConnection(comPort, ComPortType.Server), system, identityToken)
            .chain(connection -> {
                if (connection == null) {
                    log.info("⚠️ Connection not found for COM{}, creating new connection properties", comPort);
                    // A fresh properties object is passed rather than null, so the defaults block
                    // in createConnectionProperties is skipped. Each stored value then comes from
                    // the Objects.toString fallbacks if the new object's getters return null.
                    return createConnectionProperties(session, serverType, comPort, new UWEGraderConnectionProperties(),
                        system, identityToken);
                }

                log.debug("✅ Connection found for COM{}, getting resource item", comPort);
                return connection.getResourceItem(session)
                    .chain(resourceItem -> {
                        log.debug("✅ Got resource item, converting to connection properties");
                        // May yield null when the pivot has no row or the connection for the
                        // stored port is not found, and that null passes through to the caller.
                        return toConnectionProperties(session, resourceItem, system, identityToken);
                    });
            })
            .onItem().invoke(result -> {
                // Needed because the conversion path can emit a null item.
                if (result != null) {
                    log.info("✅ Successfully found connection properties for COM{}", comPort);
                }
            })
            .onFailure().invoke(err -> log.error("❌ Failed to find connection properties for COM{}: {}", comPort, err.getMessage(), err));
    }

    /**
     * Re-saves the connection for the port and type, then overwrites the four stored settings on
     * the resource item whose id is connection.getId(), not the id returned by the save. There are
     * no fallbacks here: each of the four getters must return a value, since toString is called on
     * it directly. Returns the same properties object it was given.
     */
    @Override
    public Uni<UWEGraderConnectionProperties<?>> updateConnectionProperties(
            Mutiny.Session session,
            ComPortType serverType,
            int comPort,
            UWEGraderConnectionProperties<?> connection,
            ISystems<?, ?> system,
            UUID... identityToken) {
        log.info("🔄 Updating connection properties for COM{} of type {} with session: {}",
            comPort, serverType, session.hashCode());

        ICerialMasterService<?> service = IGuiceContext.get(ICerialMasterService.class);
        IResourceItemService<?> resourceItemService = IGuiceContext.get(IResourceItemService.class);

        ComPortConnection<?> conny = new ComPortConnection(comPort, serverType);

        return service.addOrUpdateConnection(session, conny, system, identityToken)
            .chain(result -> resourceItemService.findByUUID(session, connection.getId()))
            .chain(comPortResourceItem -> {
                // An unknown id fails the Uni with IllegalStateException instead of creating an
                // item.
                if (comPortResourceItem == null) {
                    log.error("❌ Resource item not found for connection ID: {}", connection.getId());
                    return Uni.createFrom().failure(new IllegalStateException("Resource item not found for connection ID: " + connection.getId()));
                }

                log.debug("✅ Found resource item, updating classifications");
                // Written in sequence for the same single-session reason as in
                // createConnectionProperties. A failure in any write skips the remaining writes
                // and fails the whole Uni.
                return comPortResourceItem.addOrUpdateClassification(session, GraderCraftClassifications.ServerInterval.name(),
                        connection.getServerInterval().toString(), system, identityToken)
                    .chain(la -> comPortResourceItem.addOrUpdateClassification(session, ComServerClassifications.GeneralDelay.name(),
                        connection.getGeneralMessageDelay().toString(), system, identityToken))
                    .chain(la -> comPortResourceItem.addOrUpdateClassification(session, ComServerClassifications.GeneralTimeout.name(),
                        connection.getGeneralMessageTimeout().toString(), system, identityToken))
                    .chain(la -> comPortResourceItem.addOrUpdateClassification(session, ComServerClassifications.GeneralRetry.name(),
                        connection.getGeneralMessageRetry().toString(), system, identityToken))
                    .<UWEGraderConnectionProperties<?>>map(la -> connection);
            })
            .onItem().invoke(() -> log.info("✅ Successfully updated connection properties for COM{}", comPort))
            .onFailure().invoke(err -> log.error("❌ Failed to update connection properties for COM{}: {}", comPort, err.getMessage(), err));
    }

    /**
     * Saves a connection, building one from comPort and serverType when none is given. A supplied
     * connection is saved with its own port and type, and the arguments then appear only in the
     * log lines.
     */
    @Override
    public Uni<ComPortConnection<?>> createConnection(
            Mutiny.Session session,
            ComPortType serverType,
            int comPort,
            ComPortConnection<?> graderConnection,
            ISystems<?, ?> system,
            UUID... identityToken) {
        log.info("🔌 Creating connection for COM{} of type {} with session: {}",
            comPort, serverType, session.hashCode());

        //setup connection
        if (graderConnection == null) {
            graderConnection = new ComPortConnection(comPort, serverType);
        }

        ICerialMasterService<?> service = IGuiceContext.get(ICerialMasterService.class);

        return service.addOrUpdateConnection(session, graderConnection, system, identityToken)
            .onItem().invoke(result -> log.info("✅ Successfully created connection for COM{}", comPort))
            .onFailure().invoke(err -> log.error("❌ Failed to create connection for COM{}: {}", comPort, err.getMessage(), err));
    }

    /**
     * Resolves the Server-type connection for a port. It calls createConnection when the lookup
     * fails with NoResultException, when the connection has no resource item or one without an id,
     * or when conversion back from the resource item yields null.
     */
    @Override
    public Uni<ComPortConnection<?>> findConnection(
            Mutiny.Session session,
            ComPortType serverType,
            int comPort,
            ISystems<?, ?> system,
            UUID... identityToken) {
        log.info("🔍 Finding connection for COM{} of type {} with session: {}",
            comPort, serverType, session.hashCode());

        ICerialMasterService<?> service = IGuiceContext.get(ICerialMasterService.class);

        // A NoResultException from the lookup triggers createConnection for a Server-type
        // connection on the same port. Other failures go straight to the final error log.
        return service.findComPortConnection(session, new ComPortConnection(comPort, ComPortType.Server), system, identityToken)
            .onFailure(NoResultException.class)
            .call(err -> createConnection(session, serverType, comPort, new ComPortConnection(comPort, ComPortType.Server),
                system, identityToken))
            .chain(connection -> {

                return connection.getResourceItem(session)
                    .chain(resourceItem -> {
                        // Both checks are needed: a connection may come back without a resource
                        // item, or with one that has no id, and toConnection below reads that id.
                        if (resourceItem == null || resourceItem.getId() == null) {
                            log.info("⚠️ Resource item not found for COM{}, creating new connection", comPort);
                            return createConnection(session, serverType, comPort, new ComPortConnection(comPort, ComPortType.Server),
                                system, identityToken);
                        }
                        log.debug("✅ Connection found for COM{}, converting to connection object", comPort);
                        // toConnection re-reads the port and type from the stored classifications
                        // and looks the connection up again, so the result is the looked-up
                        // connection rather than this in-memory one.
                        return toConnection(session, resourceItem, system, identityToken)
                            .onItem().ifNull().switchTo(() -> {
                                log.info("⚠️ Connection conversion returned null for COM{}, creating new connection", comPort);
                                return createConnection(session, serverType, comPort, new ComPortConnection(comPort, ComPortType.Server),
                                    system, identityToken);
                            });
                    });
            })
            .onItem().invoke(result -> {
                if (result != null) {
                    log.info("✅ Successfully found connection for COM{}", comPort);
                }
            })
            .onFailure().invoke(err -> log.error("❌ Failed to find connection for COM{}: {}", comPort, err.getMessage(), err));
    }

    /**
     * Delegates straight to addOrUpdateConnection; serverType and comPort appear only in the log
     * lines.
     */
    @Override
    public Uni<ComPortConnection<?>> updateConnection(
            Mutiny.Session session,
            ComPortType serverType,
            int comPort,
            ComPortConnection<?> connection,
            ISystems<?, ?> system,
            UUID... identityToken) {
        log.info("🔄 Updating connection for COM{} of type {} with session: {}",
            comPort, serverType, session.hashCode());

        ICerialMasterService<?> service = IGuiceContext.get(ICerialMasterService.class);

        return service.addOrUpdateConnection(session, connection, system, identityToken)
            .onItem().invoke(result -> log.info("✅ Successfully updated connection for COM{}", comPort))
            .onFailure().invoke(err -> log.error("❌ Failed to update connection for COM{}: {}", comPort, err.getMessage(), err));
    }

    /**
     * Resolves the connection's resource item and hands it to the resource-item overload, which
     * does the conversion.
     */
    @Override
    public Uni<ComPortConnection<?>> toConnection(
            Mutiny.Session session,
            ComPortType serverType,
            int comPort,
            ComPortConnection<?> connectionWithResourceItem,
            ISystems<?, ?> system,
            UUID... identityToken) {
        log.debug("🔄 Converting connection with resource item to connection object with session: {}", session.hashCode());
        return connectionWithResourceItem.getResourceItem(session)
            .chain(resourceItem -> toConnection(session, resourceItem, system, identityToken));
    }

    /**
     * Rebuilds a connection from the classifications stored on a resource item. It reads one pivot
     * row, takes the device type and COM port number from it and looks the matching connection up
     * again. A null item, an empty pivot or a lookup returning null all yield a null item rather
     * than a failure.
     */
    @Override
    public Uni<ComPortConnection<?>> toConnection(
            Mutiny.Session session,
            IResourceItem<?, ?> comPortResourceItem,
            ISystems<?, ?> system,
            UUID... identityToken) {
        log.debug("🔄 Converting resource item to connection object with session: {}", session.hashCode());

        if (comPortResourceItem == null) {
            log.error("❌ Resource item is null");
            return Uni.createFrom().nullItem();
        }

        // The pivot is asked for the device type, keyed by the resource item's id, plus the 18
        // listed classification names. Their order fixes the column indexes read below.
        return comPortResourceItem.builder(session)
            .getClassificationsValuePivot(session, CerialMasterClassifications.ComPortDeviceType.name(),
                comPortResourceItem.getId().toString(), system, identityToken,
                GraderCraftClassifications.ServerID.name(),
                GraderCraftClassifications.ServerInterval.name(),
                ComServerClassifications.GeneralDelay.name(),
                ComServerClassifications.GeneralTimeout.name(),
                ComServerClassifications.GeneralRetry.name(),
                ComServerClassifications.SaveDelay.name(),
                ComServerClassifications.SaveTimeout.name(),
                ComServerClassifications.SaveRetry.name(),
                ComServerClassifications.ImageDelay.name(),
                ComServerClassifications.ImageTimeout.name(),
                ComServerClassifications.ImageRetry.name(),
                ComServerClassifications.ImageVerifyDelay.name(),
                ComServerClassifications.ImageVerifyTimeout.name(),
                ComServerClassifications.ImageVerifyRetry.name(),
                ComServerClassifications.GapDelay.name(),
                ComServerClassifications.GapTimeout.name(),
                ComServerClassifications.GapRetry.name(),
                CerialMasterClassifications.ComPortNumber.name()
            )
            .map(values -> {
                // An empty result means nothing is stored for this item. Null is returned so the
                // chain below can turn it into a null item.
                if (values.isEmpty()) {
                    log.warn("⚠️ No classification values found for resource item");
                    return null;
                }

                // Only the first row is used; any further rows are ignored.
                Object[] row = values.get(0);

                // The indexes assume the device type sits in column 1 and the listed names follow
                // from column 2 in the order given, so ComPortNumber, the 18th name, lands in
                // column 19. A null cell throws NullPointerException here, and a non-numeric port
                // or an unknown type name throws from valueOf. Each of these surfaces as a failed
                // Uni.
                String deviceTypeString = row[1].toString();
                String comPortNumberString = row[19].toString();
                Integer comPort = Integer.valueOf(comPortNumberString);
                ComPortType serverType = ComPortType.valueOf(deviceTypeString);

                log.debug("✅ Found classification values, creating connection for COM{} of type {}", comPort, serverType);
                ComPortConnection<?> conny = new ComPortConnection(comPort, serverType);
                ICerialMasterService<?> service = IGuiceContext.get(ICerialMasterService.class);
                // This map step returns the lookup Uni itself, not its result, so the chain that
                // follows is what subscribes to it and flattens it.
                return service.findComPortConnection(session, conny, system, identityToken);
            })
            .chain(connectionUni -> {
                // Null here comes from the empty-pivot branch above. It must become a null item
                // because chain does not accept a null Uni from its mapper.
                if (connectionUni == null) {
                    return Uni.createFrom().nullItem();
                }
                return connectionUni;
            })
            .onItem().invoke(result -> {
                if (result != null) {
                    log.debug("✅ Successfully converted resource item to connection object");
                }
            })
            .onFailure().invoke(err -> log.error("❌ Failed to convert resource item to connection object: {}", err.getMessage()));
    }

    /**
     * Like the connection overload of toConnection: it resolves the resource item and delegates to
     * the resource-item overload.
     */
    @Override
    public Uni<UWEGraderConnectionProperties<?>> toConnectionProperties(
            Mutiny.Session session,
            ComPortType serverType,
            int comPort,
            ComPortConnection<?> connectionWithResourceItem,
            ISystems<?, ?> system,
            UUID... identityToken) {
        log.debug("🔄 Converting connection with resource item to connection properties with session: {}", session.hashCode());
        return connectionWithResourceItem.getResourceItem(session)
            .chain(resourceItem -> toConnectionProperties(session, resourceItem, system, identityToken));
    }

    /**
     * Rebuilds grader properties from the stored classifications. It uses the same pivot as
     * toConnection, then looks up the connection for the stored port and type, whose id becomes
     * the properties id. Only the server interval and the three general message settings are
     * filled. Null comes back when the item is null, the pivot is empty or the connection is not
     * found.
     */
    @Override
    public Uni<UWEGraderConnectionProperties<?>> toConnectionProperties(
            Mutiny.Session session,
            IResourceItem<?, ?> comPortResourceItem,
            ISystems<?, ?> system,
            UUID... identityToken) {
        log.debug("🔄 Converting resource item to connection properties with session: {}", session.hashCode());

        if (comPortResourceItem == null) {
            log.error("❌ Resource item is null");
            return Uni.createFrom().nullItem();
        }

        return comPortResourceItem.builder(session)
            .getClassificationsValuePivot(session, CerialMasterClassifications.ComPortDeviceType.name(),
                comPortResourceItem.getId().toString(), system, identityToken,
                GraderCraftClassifications.ServerID.name(),
                GraderCraftClassifications.ServerInterval.name(),
                ComServerClassifications.GeneralDelay.name(),
                ComServerClassifications.GeneralTimeout.name(),
                ComServerClassifications.GeneralRetry.name(),
                ComServerClassifications.SaveDelay.name(),
                ComServerClassifications.SaveTimeout.name(),
                ComServerClassifications.SaveRetry.name(),
                ComServerClassifications.ImageDelay.name(),
                ComServerClassifications.ImageTimeout.name(),
                ComServerClassifications.ImageRetry.name(),
                ComServerClassifications.ImageVerifyDelay.name(),
                ComServerClassifications.ImageVerifyTimeout.name(),
                ComServerClassifications.ImageVerifyRetry.name(),
                ComServerClassifications.GapDelay.name(),
                ComServerClassifications.GapTimeout.name(),
                ComServerClassifications.GapRetry.name(),
                CerialMasterClassifications.ComPortNumber.name()
            )
            .chain(values -> {
                // chain is used here instead of toConnection's map, so this branch can return a
                // null-item Uni directly.
                if (values.isEmpty()) {
                    log.warn("⚠️ No classification values found for resource item");
                    return Uni.createFrom().nullItem();
                }

                Object[] row = values.get(0);

                // Same column layout as in toConnection: column 1 is the device type and column 19
                // the port number.
                String deviceTypeString = row[1].toString();
                String comPortNumberString = row[19].toString();
                Integer comPort = Integer.valueOf(comPortNumberString);
                ComPortType serverType = ComPortType.valueOf(deviceTypeString);

                log.debug("✅ Found classification values, creating connection for COM{} of type {}", comPort, serverType);
                ComPortConnection<?> conny = new ComPortConnection(comPort, serverType);
                ICerialMasterService<?> service = IGuiceContext.get(ICerialMasterService.class);
                return service.findComPortConnection(session, conny, system, identityToken)
                    .<UWEGraderConnectionProperties<?>>map(comPortConnection -> {
                        if (comPortConnection == null) {
                            log.warn("⚠️ Connection not found for COM{}", comPort);
                            return null;
                        }

                        UWEGraderConnectionProperties<?> connection = new UWEGraderConnectionProperties();
                        connection.setId(comPortConnection.getId());
                        // Columns 3 to 6 hold ServerInterval, GeneralDelay, GeneralTimeout and
                        // GeneralRetry, the second to fifth names passed to the pivot. A stored
                        // retry of "2.0" parses to the Double 2.0, but the integer settings need
                        // whole-number text: "3000.0" throws NumberFormatException and fails the
                        // Uni.
                        connection.setServerInterval(Integer.valueOf(row[3].toString()));
                        connection.setGeneralMessageDelay(Integer.valueOf(row[4].toString()));
                        connection.setGeneralMessageTimeout(Integer.valueOf(row[5].toString()));
                        connection.setGeneralMessageRetry(Double.valueOf(row[6].toString()));
                        //other items not required

                        return connection;
                    });
            })
            .onItem().invoke(result -> {
                if (result != null) {
                    log.debug("✅ Successfully converted resource item to connection properties");
                }
            })
            .onFailure().invoke(err -> log.error("❌ Failed to convert resource item to connection properties: {}", err.getMessage()));
    }

    /**
     * Lists the host's print service names. The session serves only the log line. The lookup
     * itself is synchronous and runs when the Uni is subscribed, because the supplier form defers
     * the work.
     */
    @Override
    public Uni<List<String>> listPrinters(Mutiny.Session session) {
        log.debug("🖨️ Listing available printers with session: {}", session.hashCode());

        return Uni.createFrom().item(() -> {
                List<String> printerNames = new ArrayList<>();
                // Null flavor and attributes ask for every print service. With none installed the
                // result is an empty list, not a failure.
                PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
                for (PrintService printer : printServices) {
                    printerNames.add(printer.getName());
                }
                log.debug("✅ Found {} printers", printerNames.size());
                return printerNames;
            })
            .onFailure().invoke(err -> log.error("❌ Failed to list printers: {}", err.getMessage()));
    }

}
