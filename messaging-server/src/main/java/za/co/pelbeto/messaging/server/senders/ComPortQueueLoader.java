/*
 * Registers serial COM ports with the shared timed sender and, when a server number is given,
 * attaches the port's status, read and error callbacks. postLoad only reports readiness through a
 * trivial worker task. registerPortReactive builds a queue Config from the general-message
 * properties, makes sure a sender exists for the port, and records the port-to-server mapping in a
 * static map. The attached callbacks run on Vert.x worker threads: status changes become
 * SetServerStatusAction farm updates, non-blank reads go to every IReceiveMessage found by
 * ServiceLoader, and errors set the port status and mark ServerSweepTimer as not started.
 */
package za.co.pelbeto.messaging.server.senders;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.cerialmaster.client.services.IReceiveMessage;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.IGuicePostStartup;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;

@Singleton
@Log4j2
public class ComPortQueueLoader implements IGuicePostStartup<ComPortQueueLoader>, IUWESystem
{
	/**
	 * Static, so shared by every instance; keyed by COM port with the server number as value, and
	 * written only when registerPortReactive receives a non-null serverNumber.
	 */
	@Getter
	private static final Map<Integer, Integer> comPortToServerNumber = new HashMap<>();

	@Inject
	private Vertx vertx;

	@Inject
	@Named("FarmUpdate")
	private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

	@Override
	public List<Future<Boolean>> postLoad()
	{
		log.info("ComPortQueueLoader postLoad - ready 🙂");
		// The returned future completes with true once the no-op task has run on a worker thread.
		Future<Boolean> resultFuture = vertx.executeBlocking(() -> true);
		return List.of(resultFuture);
	}


	/**
	 * Nothing runs until the returned Uni is subscribed; session is only kept for the error
	 * callback, which uses it to stop the sweep timer.
	 */
	public Uni<Void> registerPortReactive(Mutiny.Session session, ComPortConnection<?> connection, Integer serverNumber, UWEGraderConnectionProperties<?> properties, int... graders)
	{
		return Uni.createFrom().item(() -> {
					Integer port = connection.getComPort();
					var comPortConnection = ComPortConnection.getOrCreate(port, connection.getComPortType());
					// Derive defaults from provided properties (these properties are used for queue defaults)
					int retry = properties != null && properties.getGeneralMessageRetry() != null ? properties.getGeneralMessageRetry() : 2;
					// With properties null or a getter null, the defaults are retry 2, delay 3000
					// ms and timeout 5000 ms; each non-null property replaces only its own value.
					long delayMs = properties != null && properties.getGeneralMessageDelay() != null ? properties.getGeneralMessageDelay().longValue() : 3000L;
					long timeoutMs = properties != null && properties.getGeneralMessageTimeout() != null ? properties.getGeneralMessageTimeout().longValue() : 5000L;
					Config cfg = new Config(retry, delayMs, timeoutMs);
					// ensure a sender exists for this port so defaults are set even before first enqueue
					MultiTimedComPortSender.getInstance().getOrCreateSender(port, cfg);
					// Without a server number the port still gets a sender and the log line, but
					// no mapping and no callbacks.
					if (serverNumber != null)
					{
						comPortToServerNumber.put(port, serverNumber);
						// The published action carries the system farm, shed and session ids, plus
						// serverNumber and the new status in its data map.
						comPortConnection.setComPortStatusUpdate((cerialPortConnection, status) -> vertx.executeBlocking(() -> {
							log.info("Com Port Status Update - " + cerialPortConnection
									.getComPort() + " - " + status);
							FarmIdentifiableAction<?> fia = new FarmIdentifiableAction(new UWEServerMessage()
									.setFarmId(getSystemFarmId())
									.setPackshedId(getSystemPackingShedId())
									.setPackingSessionId(getSystemPackingSessionId()))
									.setFarmAction(FarmAction.SetServerStatusAction);
							fia.getServerMessage().getData().put("serverNumber", serverNumber);
							fia.getServerMessage().getData().put("comPortStatus", status);
							farmUpdatePublisher.publish(fia);
							return null;
						}));
						comPortConnection.setComPortRead((bytes, cerialPortConnection) -> {
							//Just pass it along
							String message = new String(bytes).trim(); //just avoid the invisible characters
							// Reads that are empty after trimming are dropped, so receivers never
							// see blank messages.
							if (Strings.isNullOrEmpty(message))
							{
								return;
							}
							vertx.executeBlocking(() -> {
								// Receivers are looked up again for every message, and each one is
								// given the connection from getOrCreate rather than the callback's
								// own argument.
								var iReceiveMessage = IGuiceContext
										.loaderToSet(ServiceLoader
												.load(IReceiveMessage.class));
								iReceiveMessage.forEach(a -> a
										.receiveMessage(message, comPortConnection));
								return null;
							});
						});

						// The status is set on the failing connection, then the sweep timer's
						// started flag is cleared with a fire-and-forget subscription, using the
						// session captured at registration.
						comPortConnection.setComPortError((exception, cerialPortConnection, status) -> vertx.executeBlocking(() -> {
							log.fatal("Com Port" + cerialPortConnection
									.getComPort() + " Error - " + status, exception);
							cerialPortConnection.setComPortStatus(status);
							var sst = IGuiceContext.get(ServerSweepTimer.class);
							sst.setStartedReactive(session,false).subscribe().with(result -> {});
							return null;
						}));
					}
					// Logged for every registration, whether or not callbacks were attached.
					log.info("Registered COM{} with updated default timings [retry={}, delayMs={}, timeoutMs={}]", port, retry, delayMs, timeoutMs);
					return null;
				})
				.replaceWithVoid();
	}

}
