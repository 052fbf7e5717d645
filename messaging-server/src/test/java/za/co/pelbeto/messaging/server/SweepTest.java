/*
 * Runs the GST sweep of sample server 1 against one serial peer on COM5. The server is registered
 * from the JSON file named by UWE_DATA and started once for the whole class. The tests switch the
 * PACKING_SESSION_ID system property between a started, a created and an unknown session, and
 * their order matters. Each test relies on what earlier ones left behind: the peer's answering
 * flag, frames still arriving, and a cancelled or paused sweep. Refused requests come back as a
 * ReplyException with code 500 and a message that starts with the address and " - ".
 */
package za.co.pelbeto.messaging.server;

import com.guicedee.services.jsonrepresentation.IJsonRepresentation;

import io.vertx.core.eventbus.ReplyException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The GST sweep of the sample server 1 on COM5, whose started packing session makes grader 1 the
 * only active grader: AddGraderToSweep, RemoveGraderFromSweep, RequestGSTStartTaskGroup,
 * CancelTaskGroup, UnpauseServer and RetryTaskGroup.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SweepTest
{
	/**
	 * One peer for every test, opened before the first and closed after the last.
	 */
	private static Harness.SerialPeer peer;

	@BeforeAll
	static void registerAndStartServer1() throws Exception
	{
		Harness.boot();
		peer = new Harness.SerialPeer(5);
		// Reads the sample data as plain maps and lists.
		Map<?, ?> data = IJsonRepresentation.getObjectMapper().readValue(Path.of(System.getProperty("UWE_DATA")).toFile(), Map.class);
		// Walks to farms[0].packingSheds[0].servers; a sample of any other shape fails here with a
		// cast or index error.
		Object servers = ((Map<?, ?>) ((List<?>) ((Map<?, ?>) ((List<?>) data.get("farms")).get(0)).get("packingSheds")).get(0)).get("servers");
		// Registration must come first so that server 1 on COM5 is known when it is started.
		assertEquals("success", Harness.request("RegisterComPort", Harness.message("servers", servers)));
		assertEquals("success", Harness.request("StartServer", RegisterComPortTest.server(1, 5)));
	}

	@AfterAll
	static void stop()
	{
		// Tests 4 to 6 leave other sessions set, so the started session is put back.
		session(Harness.STARTED_SESSION);
		peer.close();
	}

	static void session(UUID id)
	{
		// The product's settings read the system property before the environment variable, so this
		// switches the session seen on the next request.
		System.setProperty("PACKING_SESSION_ID", id.toString());
	}

	@Test
	@Order(1)
	void addAndRemoveGraderAnswerSuccessOrAFailure()
	{
		assertEquals("success", Harness.request("AddGraderToSweep", Harness.message("comPort", 5, "graderNumber", 3)));
		assertEquals("success", Harness.request("RemoveGraderFromSweep", Harness.message("graderNumber", 3)));
		// Without graderNumber the add is refused.
		ReplyException missing = (ReplyException) Harness.request("AddGraderToSweep", Harness.message("comPort", 5));
		assertEquals(500, missing.failureCode());
		assertTrue(missing.getMessage().startsWith("AddGraderToSweep - "));
		// A graderNumber given as the string "3" is refused too.
		assertEquals(500, ((ReplyException) Harness.request("RemoveGraderFromSweep", Harness.message("graderNumber", "3"))).failureCode());
	}

	@Test
	@Order(2)
	void aSweepPollsTheActiveGraderAndStartsTheNextCycleItself() throws Exception
	{
		session(Harness.STARTED_SESSION);
		assertEquals("success", Harness.request("RequestGSTStartTaskGroup", Harness.message()));
		// Two or more frames in 2.5 s means a new cycle started without another request.
		List<String> frames = peer.drain(2500);
		assertTrue(frames.size() >= 2, "cycles " + frames);
		// Only grader 1, the started session's one active grader, is polled.
		assertEquals(List.of("*GST00100#"), frames.stream().distinct().toList());
	}

	@Test
	@Order(3)
	void cancelStopsTheCycleAndUnpauseLetsTheQueuedMessagesGo() throws Exception
	{
		assertEquals("success", Harness.request("CancelTaskGroup", Harness.message()));
		// Swallows frames already under way when the cancel lands.
		peer.drain(300);
		// After the cancel, the peer must stay silent for 1.5 s.
		assertEquals(List.of(), peer.drain(1500));
		assertEquals("success", Harness.request("UnpauseServer", Harness.message()));
		// Unpausing releases the held message, and it is grader 1's.
		assertEquals("*GST00100#", Harness.next(peer.frames, 2000));
	}

	@Test
	@Order(4)
	void aSessionNotStartedOrUnknownEnqueuesNothing() throws Exception
	{
		session(Harness.CREATED_SESSION);
		// Lets the running cycle finish before silence is checked.
		peer.drain(1500);
		assertEquals(List.of(), peer.drain(1000), "the cycle ends with the session");
		// A created session answers success but queues nothing.
		assertEquals("success", Harness.request("RequestGSTStartTaskGroup", Harness.message()));
		assertEquals(List.of(), peer.drain(1000));
		// An id that matches no session makes the request fail.
		session(UUID.randomUUID());
		ReplyException unknown = (ReplyException) Harness.request("RequestGSTStartTaskGroup", Harness.message());
		assertEquals(500, unknown.failureCode());
		assertTrue(unknown.getMessage().startsWith("RequestGSTStartTaskGroup - "));
	}

	@Test
	@Order(5)
	void anUnansweredMessageFailsAfterItsRetryAndRetryTaskGroupSendsItAgain() throws Exception
	{
		// The peer stays silent so the message goes unanswered.
		peer.answering = false;
		session(Harness.STARTED_SESSION);
		assertEquals("success", Harness.request("RequestGSTStartTaskGroup", Harness.message()));
		// Switching to the created session right after the request keeps a new cycle from starting
		// once the message fails.
		session(Harness.CREATED_SESSION);
		// Statistics retry 1: two writes, then the message fails and no new cycle starts.
		assertEquals(List.of("*GST00100#", "*GST00100#"), peer.drain(2500));
		// Sent without waiting for a reply; the resent frame is the check.
		Harness.bus().send("RetryTaskGroup", Harness.message());
		assertEquals("*GST00100#", Harness.next(peer.frames, 2000));
	}

	@Test
	@Order(6)
	void aServerWithoutPropertiesIsPolledToo() throws Exception
	{
		peer.answering = true;
		// Answers again and swallows anything left from the previous test.
		peer.drain(1500);
		String sample = System.getProperty("UWE_DATA");
		Path withoutProperties = Files.createTempFile("uwe-data", ".json");
		// The sample's only properties are server 1's: renamed, they are an unknown field and left null.
		Files.writeString(withoutProperties, Files.readString(Path.of(sample)).replace("\"properties\"", "\"unknown\""));
		System.setProperty("UWE_DATA", withoutProperties.toString());
		try
		{
			session(Harness.STARTED_SESSION);
			assertEquals("success", Harness.request("RequestGSTStartTaskGroup", Harness.message()));
			session(Harness.CREATED_SESSION);
			assertEquals("*GST00100#", Harness.next(peer.frames, 5000));
		}
		finally
		{
			// Restores the sample for anything that runs later, even when the test fails.
			System.setProperty("UWE_DATA", sample);
		}
	}
}
