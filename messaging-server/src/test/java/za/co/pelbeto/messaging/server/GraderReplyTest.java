/*
 * Drives grader replies end to end: a SerialPeer plays the controller behind a pty, messages are
 * queued on the MultiTimedComPortSender for a port, and replies arrive either as MessageReceived
 * event-bus requests or as raw bytes through GraderMessageReceiver. Each test uses its own COM
 * port numbers, 41 to 44, so sender and connection state held by the shared singleton and static
 * maps in one test does not meet another's. Results are caught in Harness.listen queues with timed
 * polls, and those consumers are unregistered in finally blocks so later tests on the same booted
 * server don't see them.
 */
package za.co.pelbeto.messaging.server;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.cerial.enumerations.ComPortStatus;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.client.IGuiceContext;

import io.vertx.core.eventbus.ReplyException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.messaging.client.graders.GetStatistics;
import za.co.pelbeto.messaging.server.receivers.GraderMessageReceiver;
import za.co.pelbeto.messaging.server.senders.ServerSweepTimer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Grader replies (MessageReceived, the serial read path) and port status changes.
 */
class GraderReplyTest
{
	@BeforeAll
	static void boot()
	{
		Harness.boot();
	}

	/**
	 * Queues a GetStatistics for the grader on the port's existing sender and waits up to 3 s for
	 * the peer to see its exact payload, so the returned message is known to be sent and awaiting
	 * a reply.
	 */
	static GetStatistics sentAndWaiting(Harness.SerialPeer peer, int comPort, int grader) throws InterruptedException
	{
		GetStatistics message = ServerPortTest.getStatistics(comPort, grader);
		MultiTimedComPortSender.getInstance().getSenders().get(comPort).enqueue(message);
		assertEquals(message.getPayload(), Harness.next(peer.frames, 3000));
		return message;
	}

	@Test
	void messageReceivedAcknowledgesOrExpiresTheWaitingMessageAndIgnoresBadFrames() throws Exception
	{
		try (var peer = new Harness.SerialPeer(41))
		{
			// The peer must not auto-acknowledge here, otherwise its own *ACK reply would settle
			// the message before the test sends its MessageReceived frames.
			peer.answering = false;
			assertEquals("success", Harness.request("StartServer", RegisterComPortTest.server(41, 41)));
			MultiTimedComPortSender.getInstance().getOrCreateSender(41, new Config(0, 50, 4000));
			GetStatistics acknowledged = sentAndWaiting(peer, 41, 7);
			// The body is '<comPort> ||<frame>'. *ACK007# is too short and *ACK 00701# holds a
			// space, so both are answered success yet leave the message unacknowledged.
			assertEquals("success", Harness.request("MessageReceived", Harness.message("messageParts", "41 ||*ACK007#")));
			assertEquals("success", Harness.request("MessageReceived", Harness.message("messageParts", "41 ||*ACK 00701#")));
			assertFalse(acknowledged.isReceived(), "a frame too short or with bad characters is ignored");
			// The well-formed *ACK00701#, for grader 7 on port 41, marks the waiting message
			// received, as expected and completed.
			assertEquals("success", Harness.request("MessageReceived", Harness.message("messageParts", "41 ||*ACK00701#")));
			assertTrue(acknowledged.isReceived() && acknowledged.isResponseAsExpected() && acknowledged.isCompleted());

			GetStatistics expired = sentAndWaiting(peer, 41, 7);
			// An ERR frame for the same grader errors the waiting message instead of receiving it.
			assertEquals("success", Harness.request("MessageReceived", Harness.message("messageParts", "41 ||*ERR00701#")));
			assertTrue(expired.isErrored());
			assertFalse(expired.isReceived());
			// With no message left waiting, a second ERR is answered with a failure whose text is
			// pinned here.
			ReplyException nothingWaiting = (ReplyException) Harness.request("MessageReceived", Harness.message("messageParts", "41 ||*ERR00701#"));
			assertEquals("MessageReceived - Unable to expire message", nothingWaiting.getMessage());
		}
	}

	@Test
	void serialBytesReachTheListenerThroughGraderMessageReceiver() throws Exception
	{
		BlockingQueue<UWEServerMessage> received = new LinkedBlockingQueue<>();
		// Registered before the port starts so nothing the serial read path sends to
		// MessageReceived is missed; a point-to-point send reaches only one consumer on the
		// address, so this queue sees only what is routed to it.
		var consumer = Harness.listen("MessageReceived", received);
		try (var peer = new Harness.SerialPeer(42))
		{
			assertEquals("success", Harness.request("RegisterComPort", Harness.message("server", RegisterComPortTest.server(42, 42))));
			assertEquals("success", Harness.request("StartServer", RegisterComPortTest.server(42, 42)));
			GetStatistics message = ServerPortTest.getStatistics(42, 1);
			// The peer answers automatically in this test, so its *ACK00101# is read from the pty
			// and forwarded as '42 ||*ACK00101#'.
			MultiTimedComPortSender.getInstance().getSenders().get(42).enqueue(message);
			assertEquals("42 ||*ACK00101#", Harness.next(received, 3000).getData().get("messageParts"));
			// Polls up to 50 × 50 ms = 2.5 s for the server's own MessageReceived handling to mark
			// the message received.
			for (int i = 0; i < 50 && !message.isReceived(); i++)
			{
				Thread.sleep(50);
			}
			assertTrue(message.isReceived() && message.isCompleted());

			GraderMessageReceiver receiver = IGuiceContext.get(GraderMessageReceiver.class);
			// Feeds a frame straight into the receiver for port 42's connection, without the pty.
			receiver.receiveMessageReactive("*ACK00201#", ComPortConnection.PORT_CONNECTIONS.get(42)).await().indefinitely();
			assertEquals("42 ||*ACK00201#", Harness.next(received, 3000).getData().get("messageParts"));
			// A frame with a space, and a frame from a Scanner-type connection on port 6, are both
			// dropped; the 500 ms poll below proves nothing was passed on.
			receiver.receiveMessageReactive("*ACK 00201#", ComPortConnection.PORT_CONNECTIONS.get(42)).await().indefinitely();
			receiver.receiveMessageReactive("*ACK00201#", new ComPortConnection<>(6, ComPortType.Scanner)).await().indefinitely();
			assertNull(Harness.next(received, 500), "bad characters and scanner ports are not passed on");
		}
		finally
		{
			consumer.unregister();
		}
	}

	@Test
	void aStatusChangePublishesOnceAndAPortErrorStopsTheSweepTimer() throws Exception
	{
		BlockingQueue<UWEServerMessage> statuses = new LinkedBlockingQueue<>();
		BlockingQueue<FarmIdentifiableAction<?>> updates = new LinkedBlockingQueue<>();
		var statusConsumer = Harness.listen("ComPortStatusUpdate", statuses);
		var farmConsumer = Harness.listen("FarmUpdate", updates);
		try (var peer = new Harness.SerialPeer(43))
		{
			assertEquals("success", Harness.request("RegisterComPort", Harness.message("server", RegisterComPortTest.server(43, 43))));
			// Drops the updates from registration so only what StartServer publishes is examined.
			updates.clear();
			assertEquals("success", Harness.request("StartServer", RegisterComPortTest.server(43, 43)));
			// Starting port 43 moves it to Running, which publishes one ComPortStatusUpdate and
			// one SetServerStatusAction FarmUpdate.
			UWEServerMessage status = Harness.next(statuses, 3000);
			assertEquals("Running", status.getData().get("newStatus"));
			assertEquals(43, status.getData().get("serverNumber"));
			FarmIdentifiableAction<?> update = Harness.next(updates, 3000);
			assertEquals(FarmAction.SetServerStatusAction, update.getFarmAction());
			assertEquals(ComPortStatus.Running, update.getServerMessage().getData().get("comPortStatus"));
			// Setting the status the port already has is not a transition, so neither address
			// receives anything.
			ComPortConnection.PORT_CONNECTIONS.get(43).setComPortStatus(ComPortStatus.Running);
			assertNull(Harness.next(statuses, 500), "only a transition is published");
			assertNull(Harness.next(updates, 10));

			// A device that cannot be opened as a serial port
			Path device = Path.of(String.format(System.getProperty("COM_PORT_PATH"), 44));
			// Overwrites the device path for port 44 with a plain file; no SerialPeer runs for
			// that port.
			Files.writeString(device, "not a tty");
			assertEquals("success", Harness.request("RegisterComPort", Harness.message("server", RegisterComPortTest.server(44, 44))));
			ServerSweepTimer timer = IGuiceContext.get(ServerSweepTimer.class);
			// Marks the sweep timer started first so the test can watch the port error turn it
			// off.
			timer.setStartedReactive(null, true).await().indefinitely();
			// Opening port 44 fails, and StartServer answers that with failure code 500.
			assertEquals(500, ((ReplyException) Harness.request("StartServer", RegisterComPortTest.server(44, 44))).failureCode());
			// Waits up to 50 × 50 ms = 2.5 s for the error to stop the sweep timer.
			for (int i = 0; i < 50 && timer.isStartedReactive(null).await().indefinitely(); i++)
			{
				Thread.sleep(50);
			}
			assertFalse(timer.isStartedReactive(null).await().indefinitely());
		}
		finally
		{
			statusConsumer.unregister();
			farmConsumer.unregister();
		}
	}
}
