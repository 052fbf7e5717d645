/*
 * Drives server-port requests over the event bus through Harness.request and checks their effect
 * on the serial layer. A Harness.SerialPeer stands on each port and records written frames in its
 * frames queue, and each test uses its own port (31 to 35). Results are read from the static
 * ComPortConnection.PORT_CONNECTIONS map and the MultiTimedComPortSender singleton, which all
 * tests share. Every request is expected to answer "success".
 */
package za.co.pelbeto.messaging.server;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.cerial.enumerations.ComPortType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.messaging.client.graders.GetStatistics;
import za.co.pelbeto.web.dto.ServerDTO;

import static org.junit.jupiter.api.Assertions.*;

/**
 * StartServer, StartAllServers, StopServer, UpdateServerTimings and AddPriorityMessage against
 * serial peers.
 */
class ServerPortTest
{
	@BeforeAll
	static void boot()
	{
		Harness.boot();
	}

	/**
	 * Builds a ready-to-send statistics request for one grader, framed before it is queued; grader
	 * 1 is written as *GST00100# and grader 9 as *GST00900#, as the tests below expect.
	 */
	static GetStatistics getStatistics(int comPort, int graderNumber)
	{
		GetStatistics message = new GetStatistics(null, null, null, null, comPort, 1);
		message.setGraderNumber(graderNumber);
		message.generateMessage();
		return message;
	}

	@Test
	void startServerOpensThePortAndStartAllServersOpensItAgain() throws Exception
	{
		try (var peer = new Harness.SerialPeer(31))
		{
			assertEquals("success", Harness.request("StartServer", RegisterComPortTest.server(31, 31)));
			ComPortConnection<?> connection = ComPortConnection.PORT_CONNECTIONS.get(31);
			assertTrue(connection.getConnectionPort()
			                     .isOpen());
			assertTrue(MultiTimedComPortSender.getInstance()
			                                  .getSenders()
			                                  .containsKey(31));
			// Closes the port so the next request can only pass if StartAllServers reopens it.
			connection.disconnect();
			assertEquals("success", Harness.request("StartAllServers", Harness.message()));
			assertTrue(connection.getConnectionPort()
			                     .isOpen());
		}
	}

	@Test
	void stopServerDropsOnlyThatPortsSender() throws Exception
	{
		// Senders are added directly, with no StartServer and no peer, since only the senders map
		// is checked.
		MultiTimedComPortSender.getInstance()
		                       .addSender(32);
		MultiTimedComPortSender.getInstance()
		                       .addSender(35);
		// Stopping port 32 must remove its sender and leave port 35's in place.
		assertEquals("success", Harness.request("StopServer", new ServerDTO().setConnection(new ComPortConnection<>(32, ComPortType.Server))));
		assertFalse(MultiTimedComPortSender.getInstance()
		                                   .getSenders()
		                                   .containsKey(32));
		assertTrue(MultiTimedComPortSender.getInstance()
		                                  .getSenders()
		                                  .containsKey(35));
	}

	@Test
	void updateServerTimingsReconfiguresThePortsSender() throws Exception
	{
		// Filled by the FarmUpdate listener; the consumer is unregistered in finally so it cannot
		// outlive this test.
		BlockingQueue<FarmIdentifiableAction<?>> updates = new LinkedBlockingQueue<>();
		var consumer = Harness.listen("FarmUpdate", updates);
		try (var peer = new Harness.SerialPeer(33))
		{
			// The peer records frames but never replies, so each message runs out its timeout.
			peer.answering = false;
			assertEquals("success", Harness.request("StartServer", RegisterComPortTest.server(33, 33)));
			// Retry 0 means a single write per message, then a 200 ms timeout followed by a 1500
			// ms delay.
			assertEquals("success", Harness.request("UpdateServerTimings", Harness.message("comPort", 33, "properties",
			                                                                               Map.of("generalMessageDelay", 1500, "generalMessageTimeout", 200, "generalMessageRetry", 0))));
			// The change is announced as a farm update of this action within 5 s.
			assertEquals(FarmAction.UpdatePropertiesServerAction, Harness.next(updates, 5000)
			                                                            .getFarmAction());
			assertEquals("success", Harness.request("AddPriorityMessage", Harness.message("comPort", 33, "txMessage",
			                                                                              List.of(Map.of("payload", "*GST00100#"), Map.of("payload", "*GST00200#")))));
			assertEquals("*GST00100#", Harness.next(peer.frames, 2000));
			long first = System.currentTimeMillis();
			// No retry; the next message waits the 200 ms timeout and the 1500 ms delay.
			assertEquals("*GST00200#", Harness.next(peer.frames, 5000));
			long gap = System.currentTimeMillis() - first;
			// The expected gap is 200 + 1500 = 1700 ms; the lower bound checks the delay, and 3000
			// leaves slack for scheduling.
			assertTrue(gap >= 1500 && gap < 3000, "gap " + gap);
		}
		finally
		{
			consumer.unregister();
		}
	}

	@Test
	void addPriorityMessageIsWrittenBeforeTheQueuedMessages() throws Exception
	{
		try (var peer = new Harness.SerialPeer(34))
		{
			peer.answering = false;
			assertEquals("success", Harness.request("StartServer", RegisterComPortTest.server(34, 34)));
			// The port's sender, on which three statistics requests for graders 1 to 3 are queued.
			var sender = MultiTimedComPortSender.getInstance()
			                                    .getOrCreateSender(34, new Config(0, 50, 400));
			for (int grader = 1; grader <= 3; grader++)
			{
				sender.enqueue(getStatistics(34, grader));
			}
			// Grader 1 is already written; since the peer stays silent, graders 2 and 3 wait in
			// the queue.
			assertEquals("*GST00100#", Harness.next(peer.frames, 2000));
			// The priority message for grader 9 arrives while 2 and 3 are still waiting.
			assertEquals("success", Harness.request("AddPriorityMessage", Harness.message("comPort", 34, "txMessage", getStatistics(34, 9))));
			// Grader 9 goes ahead of the queued 2 and 3.
			assertEquals(List.of("*GST00900#", "*GST00200#", "*GST00300#"), List.of(Harness.next(peer.frames, 2000), Harness.next(peer.frames, 2000),
			                                                                         Harness.next(peer.frames, 2000)));
		}
	}
}
