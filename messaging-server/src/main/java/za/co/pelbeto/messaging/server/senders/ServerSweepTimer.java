/*
 * Builds one "get statistics" sweep across the registered COM ports and re-arms itself when that
 * sweep group completes. getGSTSweepTaskGroupReactive resolves the enterprise, the GraderSystem
 * system and its token, then loads the farm and the current packing session together. It derives
 * the active grader numbers from the session's station-to-line map. For each non-scanner COM port
 * with a server, it builds GetStatistics specs for the enabled graders, using per-port timing from
 * the server's properties. The specs go to MultiTimedComPortSender as a group named "Server
 * Sweep", and a completion listener publishes a RequestGSTStartTaskGroup message for the next
 * cycle. The other methods wrap updates of the grader map and the two flags in Unis.
 */
package za.co.pelbeto.messaging.server.senders;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;
import za.co.pelbeto.messaging.client.graders.GetStatistics;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;

@Log4j2
@Singleton
public class ServerSweepTimer implements IUWESystem
{
	/**
	 * Grader number to COM port, sorted by grader; static, so shared across instances, and changed
	 * only by addGraderReactive and removeGraderReactive.
	 */
	private static TreeMap<Integer, Integer> graderToComPortNumbers = new TreeMap<>();
	/**
	 * Changed only through setSessionStartedReactive.
	 */
	private boolean sessionStarted;
	/**
	 * Set true by every sweep call, even one that is skipped; cleared through setStartedReactive,
	 * for example by the COM port error callback.
	 */
	private boolean started;

	@Inject
	@Named("RequestGSTStartTaskGroup")
	private VertxEventPublisher<UWEServerMessage> requestGSTStartTaskGroupPublisher;

    /**
     * The publisher is field-injected, so it is only available after the injector has built the
     * instance.
     */
    public ServerSweepTimer()
    {
    }
	/**
	 * Needs a current system packing session id; without one it marks the timer started and
	 * returns an already completed Uni without touching the ports.
	 */
	public Uni<Void> getGSTSweepTaskGroupReactive(Mutiny.Session session)
	{
		log.trace("🚀 Starting GST sweep using MultiTimedComPortSender");
        started = true;

		// Resolve current farm/shed/session
		UUID sysSessionId = getSystemPackingSessionId();
		if (sysSessionId == null)
		{
			log.warn("⚠️ No current system packing session id; skipping GST sweep cycle");
			return Uni.createFrom().voidItem();
		}

		IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
		IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
		IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

		// Enterprise, system and token are resolved in sequence, and then the farm and packing
		// session are loaded together into a tuple; a failure at any stage fails the returned Uni,
		// because nothing here recovers.
		return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
				.chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
						.chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
								.chain(token -> Uni.combine().all().unis(
										farmService.getFarm(session, getSystemFarmId(),
                                                system, token),
										packingSessionService.getSession(session, sysSessionId)
								).asTuple())))
				.chain(tuple -> {
					Farm<?> farm = tuple.getItem1();
					PackingSession<? extends PackingSession<?>> packingSession = tuple.getItem2();
					UUID packingShedId = getSystemPackingShedId();
					PackingShed<?> packingShed = farm.getPackingShed(packingShedId);

					// Build active grader set (graders with an active line in the session)
					Set<Integer> activeGraderNumbers = new TreeSet<>();
					// If this block throws partway, the numbers already added are kept, and an
					// empty set later means graders are not filtered by session activity.
					try
					{
						Map<Integer, UUID> stationsToLineMap = packingSession.getStationsToLineMap();
						if (stationsToLineMap != null)
						{
							for (var e : stationsToLineMap.entrySet())
							{
								Integer stationNumber = e.getKey();
								UUID lineId = e.getValue();
								// Entries are skipped for a missing key or line id, a missing or
								// disabled line, or a station absent from that line; for example,
								// station 0 on an enabled line that has station 0 yields grader 1.
								if (stationNumber == null || lineId == null)
								{continue;}
								var line = packingSession.getLine(lineId);
								if (line == null || !line.isEnabled())
								{continue;}
								var station = line.getStation(stationNumber);
								if (station == null)
								{continue;}
								// Grader number is the station number plus one
								activeGraderNumbers.add(stationNumber + 1);
							}
						}
					}
					catch (Throwable t)
					{
						log.warn("⚠️ Failed deriving active grader numbers for session; defaulting to enabled graders per server", t);
					}

					// For each COM port, gather all enabled graders from the server and enqueue a single group spec list
					Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
					// Collect per-port configs computed from server properties (GET STATS specific defaults)
					Map<Integer, Config> perPortConfigs = new TreeMap<>();
					// Copying the keys into a TreeSet visits ports in ascending order and iterates
					// a snapshot of the connection map.
					for (Integer comPort : new TreeSet<>(ComPortConnection.PORT_CONNECTIONS.keySet()))
					{
						Server server = packingShed.getServer(comPort, true);
						var scanner = packingShed.getScanner(comPort);
						// Scanner ports are skipped before the server lookup, so they never
						// produce the missing-server warning.
						if (scanner != null)
						{
							continue;
						}
						if (server == null)
						{
							log.warn("⚠️ Server not found for COM port: {}", comPort);
							continue;
						}
						// Build per-port config using GET STATS defaults from properties
						UWEGraderConnectionProperties<?> props = server.getProperties();
						try
						{
							// Defaults are retry 1, delay 4000 ms and timeout 2500 ms; with props
							// null the config is therefore Config(1, 4000, 2500).
							int retry = props != null && props.getGetStatisticsMessageRetry() != null
									? props.getGetStatisticsMessageRetry() : 1;

							long delayMs = props != null && props.getGetStatisticsMessageDelay() != null
									? props.getGetStatisticsMessageDelay() : 4000L;

							long timeoutMs = props != null && props.getGetStatisticsMessageTimeout() != null
									? props.getGetStatisticsMessageTimeout() : 2500L;

							perPortConfigs.put(comPort, new Config(
									retry,
									delayMs,
									timeoutMs
							));
						}
						catch (Throwable t)
						{
							log.warn("⚠️ Failed to derive per-port GST config for COM{}; using defaults", comPort, t);
							// The catch runs only when the put above did not happen, so
							// putIfAbsent always adds the fallback, which keeps the later
							// perPortConfigs.get from returning null.
							perPortConfigs.putIfAbsent(comPort, new Config(1, 4000L, 2500L));
						}
						List<Grader> graders = server.getGraders();
						// Enqueue GST for each grader on this COM port that is enabled AND active in session (if we have any active graders)
						for (Grader grader : graders)
						{
							if (!grader.isEnabled())
							{ continue; }
							// Only enabled graders are kept, and when the active set is non-empty
							// they must also be in it; with active {2, 3} and enabled graders 1, 2
							// and 3, specs are made for 2 and 3.
							if (!activeGraderNumbers.isEmpty() && !activeGraderNumbers.contains(grader.getGraderNumber()))
							{ continue; }
							Config cfg = perPortConfigs.get(comPort);
							// Delay and timeout are narrowed from long to int, and the retry value
							// fills both the second and the fourth arguments.
							var gs = new GetStatistics(
									(int) cfg.getDelayMs(),
									cfg.getRetry(),
									(int) cfg.getTimeoutMs(),
									cfg.getRetry(),
									comPort,
									server.getServerNumber()
							);
							gs.setGraderNumber(grader.getGraderNumber());
							gs.generateMessage();
							gs.setUpdateTimeStampsOnSend(true);
							comMessageSpecs
									.computeIfAbsent(comPort, k -> new ArrayList<>())
									.add(gs);
						}
					}

					// When no spec is enqueued, no group completes, so this cycle registers no
					// listener and publishes no next start message; the loop stops until something
					// else publishes one.
					if (comMessageSpecs.isEmpty())
					{
						log.warn("⚠️ No COM message specs to enqueue for GST sweep; skipping this cycle");
						return Uni.createFrom().voidItem();
					}

					// Enqueue the sweep groups into the MultiTimedComPortSender
					try
					{
						// Register per-port configs computed from server properties, then enqueue
						for (var e : perPortConfigs.entrySet())
						{
							try {
								// Registering the per-port configs before enqueueing makes each
								// port's sender exist with its statistics timings, and a failure
								// here is logged without stopping the sweep.
								MultiTimedComPortSender.getInstance().getOrCreateSender(e.getKey(), e.getValue());
							} catch (Throwable t) {
								log.warn("⚠️ Failed to register per-port config for COM{}; proceeding with base config", e.getKey(), t);
							}
						}
						// Keep base config as a fallback
						Config baseConfig = new Config(1, 4000L, 2500L);
						// The base config is passed along with the groups, so the sender has a
						// fallback with the same default timings, set to always wait the full
						// timeout after a send.
						baseConfig.setAlwaysWaitFullTimeoutAfterSend(true);
						MultiTimedComPortSender.getInstance().enqueueGroupsWithName("Server Sweep",comMessageSpecs, baseConfig);
						log.trace("✅ Enqueued GST sweep groups for {} COM ports", comMessageSpecs.size());
						// When this cycle completes, publish a message to itself to start the next cycle
						MultiTimedComPortSender.getInstance().onGroupCompleted(
								progress -> {
									// A listener is added on every cycle that reaches here, and it
									// reacts only to groups whose name starts with "Server Sweep".
									if (progress.getGroupName().startsWith("Server Sweep"))
									{
										// Re-publish the starter message to re-enqueue next cycle
										UWEServerMessage next = new UWEServerMessage();
										requestGSTStartTaskGroupPublisher.publish(next);
										log.trace("🔁 Scheduled next RequestGSTStartTaskGroup after Server Sweep cycle");
									}
								},
								error -> log.error(error),
								false
						);
					}
					catch (Throwable t)
					{
						log.error("❌ Failed to enqueue GST sweep groups", t);
					}
					// Errors while enqueueing are only logged, so the returned Uni still completes
					// normally.
					return Uni.createFrom().voidItem();
				});
    }

	/**
	 * The supplier runs only on subscription; an existing entry for the grader is overwritten, and
	 * session is not used.
	 */
	public Uni<ServerSweepTimer> addGraderReactive(Mutiny.Session session, int graderNumber, int comPort) {
        log.debug("🔄 Adding grader {} to COM port {}", graderNumber, comPort);
        return Uni.createFrom().item(() -> {
            graderToComPortNumbers.put(graderNumber, comPort);
            log.trace("✅ Successfully added grader {} to COM port {}", graderNumber, comPort);
            return this;
        }).onFailure().invoke(err ->
            log.error("❌ Error adding grader {} to COM port {}: {}", graderNumber, comPort, err.getMessage(), err)
        );
    }

	/**
	 * Removing a grader that is not mapped does nothing.
	 */
	public Uni<ServerSweepTimer> removeGraderReactive(Mutiny.Session session, int graderNumber) {
        log.debug("🔄 Removing grader {}", graderNumber);
        return Uni.createFrom().item(() -> {
            graderToComPortNumbers.remove(graderNumber);
            log.trace("✅ Successfully removed grader {}", graderNumber);
            return this;
        }).onFailure().invoke(err ->
            log.error("❌ Error removing grader {}: {}", graderNumber, err.getMessage(), err)
        );
    }

	public Uni<Boolean> isSessionStartedReactive(Mutiny.Session session) {
        log.debug("🔍 Checking if session is started");
        // The flag is read when this method is called, not when the Uni is subscribed.
        return Uni.createFrom().item(sessionStarted).onItem().invoke(result ->
            log.trace("✅ Session started status: {}", result)
        ).onFailure().invoke(err ->
            log.error("❌ Error checking session started status: {}", err.getMessage(), err)
        );
    }

	/**
	 * The field changes only when the returned Uni is subscribed.
	 */
	public Uni<ServerSweepTimer> setSessionStartedReactive(Mutiny.Session session, boolean sessionStarted) {
        log.debug("🔄 Setting session started to: {}", sessionStarted);
        return Uni.createFrom().item(() -> {
            this.sessionStarted = sessionStarted;
            log.trace("✅ Successfully set session started to: {}", sessionStarted);
            return this;
        }).onFailure().invoke(err ->
            log.error("❌ Error setting session started: {}", err.getMessage(), err)
        );
    }

	public Uni<Boolean> isStartedReactive(Mutiny.Session session) {
        log.debug("🔍 Checking if timer is started");
        // As with the session flag, the value is read when this method is called, not at
        // subscription.
        return Uni.createFrom().item(started).onItem().invoke(result ->
            log.trace("✅ Timer started status: {}", result)
        ).onFailure().invoke(err ->
            log.error("❌ Error checking timer started status: {}", err.getMessage(), err)
        );
    }

	/**
	 * The flag changes only on subscription, so callers must subscribe, as the COM port error
	 * callback does.
	 */
	public Uni<ServerSweepTimer> setStartedReactive(Mutiny.Session session, boolean started) {
        log.debug("🔄 Setting timer started to: {}", started);
        return Uni.createFrom().item(() -> {
            this.started = started;
            log.trace("✅ Successfully set timer started to: {}", started);
            return this;
        }).onFailure().invoke(err ->
            log.error("❌ Error setting timer started: {}", err.getMessage(), err)
        );
    }
}
