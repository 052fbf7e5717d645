/*
 * Boots the server through Harness and checks that it comes up whole: every address in ADDRESSES
 * has a consumer, the first post-load task of ComPortQueueLoader completes true, and the store
 * holds the registered craft system, its grader classifications and its event types.
 * PACKING_SESSION_ID is switched to CREATED_SESSION only while the addresses are probed and is put
 * back to STARTED_SESSION in a finally block, the value Harness.boot set, because the property is
 * JVM-wide and other tests read it.
 */
package za.co.pelbeto.messaging.server;

import com.guicedee.activitymaster.fsdm.ActivityMasterStore;
import com.guicedee.activitymaster.fsdm.Classification;
import com.guicedee.client.IGuiceContext;

import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import za.co.pelbeto.messaging.server.senders.ComPortQueueLoader;

import static org.junit.jupiter.api.Assertions.*;

class BootTest
{
	/**
	 * The listener addresses probed; a missing consumer shows as a NO_HANDLERS failure rather than
	 * as a 500 or a timeout.
	 */
	static final List<String> ADDRESSES = List.of("AddGraderToSweep", "AddPriorityMessage", "MessageReceived", "ReceiveImageBufferFile", "RegisterComPort",
	                                              "RemoveGraderFromSweep", "RequestGSTStartTaskGroup", "RetryTaskGroup", "StartAllServers", "StartServer",
	                                              "StopServer", "CancelTaskGroup", "UnpauseServer", "UpdateServerTimings");

	@Test
	void bootConsumesEveryAddressAndInstallsTheCraftSystem() throws Exception
	{
		Harness.boot();
		System.setProperty("PACKING_SESSION_ID", Harness.CREATED_SESSION.toString());
		try
		{
			for (String address : ADDRESSES)
			{
				// A body of the wrong type fails at once in every consumer that reads it.
				if (Harness.request(address, "probe", 1000) instanceof ReplyException e)
				{
					// Any other failure, such as a 500 from the consumer or a timeout after 1000
					// ms, still proves a consumer is registered; a normal reply needs no check.
					assertNotEquals(ReplyFailure.NO_HANDLERS, e.failureType(), address);
				}
			}
		}
		finally
		{
			System.setProperty("PACKING_SESSION_ID", Harness.STARTED_SESSION.toString());
		}
		// postLoad returns a list of awaitables; only the first is awaited here, and it must yield
		// true.
		assertTrue(IGuiceContext.get(ComPortQueueLoader.class)
		                        .postLoad()
		                        .get(0)
		                        .await());

		ActivityMasterStore store = IGuiceContext.get(ActivityMasterStore.class);
		assertTrue(store.getSystems()
		                .stream()
		                .anyMatch(system -> system.getName()
		                                          .equals("MessagingServerCraftSystem") && system.isRegistered()));
		Set<String> classifications = store.getClassifications()
		                                   .stream()
		                                   .filter(c -> c.getSystemName()
		                                                 .equals("GraderSystem"))
		                                   .map(c -> c.getName() + "<" + c.getParent())
		                                   .collect(Collectors.toSet());
		// Counts distinct name<parent pairs under GraderSystem, so duplicates count once; 18
		// matches the 16 values of ComServerClassifications plus the 2 of
		// GraderCraftClassifications.
		assertEquals(18, classifications.size());
		assertTrue(classifications.containsAll(Set.of("ComServerClassifications<ComPort", "GeneralDelay<ComServerClassifications", "GapRetry<ComServerClassifications",
		                                              "ServerID<ComServerClassifications", "ServerInterval<ComServerClassifications")));
		// Exact equality, so any event type in the store beyond the three ComServerEventTypes
		// names fails the test.
		assertEquals(Set.of("CreatedAServer", "UpdatedAServer", "DeletedAServer"), store.getEventTypes()
		                                                                                 .stream()
		                                                                                 .map(e -> e.getName())
		                                                                                 .collect(Collectors.toSet()));
	}
}
