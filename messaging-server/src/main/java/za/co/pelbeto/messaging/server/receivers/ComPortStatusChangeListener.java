/*
 * Receives COM port status changes and, for grader server port types only, publishes a
 * ComPortStatusUpdate message whenever a port's status actually changes. A static map keeps the
 * last status seen for each port number and is shared by every instance, so repeated notifications
 * of the same status send nothing. Other port types are only trace-logged.
 */
package za.co.pelbeto.messaging.server.receivers;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.services.IComPortStatusChanged;
import com.guicedee.cerial.enumerations.ComPortStatus;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.vertx.VertxEventPublisher;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.messaging.server.senders.ComPortQueueLoader;

@Log4j2
public class ComPortStatusChangeListener implements IComPortStatusChanged<ComPortStatusChangeListener>, IUWESystem {
    /**
     * Keyed by COM port number; a port missing from the map is seeded as Offline, so an Offline
     * report for a port never seen before publishes nothing.
     */
    private static final Map<Integer, ComPortStatus> statuses = new HashMap<>();

    @Inject
    @Named("ComPortStatusUpdate")
    private VertxEventPublisher<UWEServerMessage> comPortStatusUpdatePublisher;

    @Override
    public void onComPortStatusChanged(ComPortConnection<?> comPortConnection, ComPortStatus oldStatus, ComPortStatus newStatus) {
        if (ComPortType.deviceServerSim.contains(comPortConnection.getComPortType())) {
            if (!statuses.containsKey(comPortConnection.getComPort())) {
                statuses.put(comPortConnection.getComPort(), ComPortStatus.Offline);
            }
            if (!statuses.get(comPortConnection.getComPort())
                    .equals(newStatus)) {
                // The map is updated before publishing, so if the publish fails, the same status
                // is not re-sent on the next identical notification.
                statuses.put(comPortConnection.getComPort(), newStatus);
                log.debug("🔍 Updating grader server com port [ {}", comPortConnection.getComPort() + "] to status [" + newStatus + "]");
                UWEServerMessage serverMessage = new UWEServerMessage();
                serverMessage.getData()
                             .put("newStatus", newStatus.toString());
                serverMessage.getData()
                             .put("connection", comPortConnection);
                // The server number comes from the port-to-server mapping kept by
                // ComPortQueueLoader, looked up by this connection's port.
                serverMessage.getData()
                             .put("serverNumber", ComPortQueueLoader.getComPortToServerNumber()
                                                                    .get(comPortConnection.getComPort()));
                serverMessage.setFarmId(getSystemFarmId());
                serverMessage.setPackshedId(getSystemPackingShedId());
                serverMessage.setPackingSessionId(getSystemPackingSessionId());
                // Publish errors are caught and logged so that a failed event-bus send never
                // propagates back into the status-change callback.
                try {
                    comPortStatusUpdatePublisher.publish(serverMessage);
                } catch (Throwable e) {
                    log.error("❌ Cannot publish status update", e);
                }
            }
        } else {
            log.trace("Performing status update for Scanner COM port: {}", comPortConnection.getComPort());
        }
    }

}
