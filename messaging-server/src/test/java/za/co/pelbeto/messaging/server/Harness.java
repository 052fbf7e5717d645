/*
 * Test support shared by the test classes. boot starts the server once per JVM through
 * BootMessagingServer.main after setting the FARM_ID, PACKING_SHED_ID and PACKING_SESSION_ID
 * system properties, and later calls do nothing. The other helpers talk to the booted server:
 * request sends on the Vert.x event bus and returns a failed reply's cause instead of throwing,
 * listen and next collect what an address receives, inGraderSystem runs work in a Hibernate
 * Reactive transaction with the GraderSystem, and SerialPeer plays the device end of a socat pty
 * pair.
 */
package za.co.pelbeto.messaging.server;

import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;
import io.smallrye.mutiny.tuples.Functions.Function3;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.MessageConsumer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * Boots the server once for all tests, as BootMessagingServer does, with the sample data of the
 * UWE server stand-in, and talks to it over its event bus and over socat serial ports.
 */
final class Harness
{
	/**
	 * Fixed session ids: boot sets PACKING_SESSION_ID to STARTED_SESSION, and BootTest switches it
	 * to CREATED_SESSION for a while and back.
	 */
	static final UUID STARTED_SESSION = UUID.fromString("00000000-0000-0000-0000-00000000a001");
	static final UUID CREATED_SESSION = UUID.fromString("00000000-0000-0000-0000-00000000a002");
	/**
	 * Read and written only inside synchronized boot, so test classes running at once still boot a
	 * single time.
	 */
	private static boolean booted;

	private Harness()
	{
	}

	static synchronized void boot()
	{
		if (!booted)
		{
			System.setProperty("FARM_ID", "00000000-0000-0000-0000-00000000f001");
			System.setProperty("PACKING_SHED_ID", "00000000-0000-0000-0000-00000000b001");
			System.setProperty("PACKING_SESSION_ID", STARTED_SESSION.toString());
			// Runs in the calling thread; booted is set only after main returns, so if main
			// throws, the next call tries again.
			BootMessagingServer.main(new String[0]);
			booted = true;
		}
	}

	static EventBus bus()
	{
		return IGuiceContext.get(Vertx.class)
		                    .eventBus();
	}

	/**
	 * The reply's body, or the ReplyException the request failed with.
	 */
	static Object request(String address, Object body, long timeoutMs)
	{
		// get blocks until the reply or the send timeout; a failure surfaces as an
		// ExecutionException whose cause is returned, so tests can read its failureCode and
		// message.
		try
		{
			return bus().request(address, body, new DeliveryOptions().setSendTimeout(timeoutMs))
			            .toCompletionStage()
			            .toCompletableFuture()
			            .get()
			            .body();
		}
		catch (ExecutionException e)
		{
			return e.getCause();
		}
		catch (InterruptedException e)
		{
			// An interrupt is rethrown unchecked so callers need not declare it.
			throw new IllegalStateException(e);
		}
	}

	static Object request(String address, Object body)
	{
		// Uses a 10 s send timeout.
		return request(address, body, 10_000);
	}

	/**
	 * Runs the work in a transaction with the GraderSystem and its token, as the listeners do.
	 */
	static <T> T inGraderSystem(Function3<Mutiny.Session, ISystems<?, ?>, UUID, Uni<T>> work)
	{
		// Resolves the enterprise, then the GraderSystem, then its token, each chained on the
		// previous Uni, and blocks up to 10 s for the work's result; a slower chain fails the
		// call.
		return IGuiceContext.get(Mutiny.SessionFactory.class)
		                    .withTransaction(session -> ((IEnterpriseService<?>) IGuiceContext.get(IEnterpriseService.class)).getEnterprise(session, "UWE")
		                                                                                                                       .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
		                                                                                                                                                                  .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
		                                                                                                                                                                                                         .chain(token -> work.apply(session, system, token)))))
		                    .await()
		                    .atMost(Duration.ofSeconds(10));
	}

	/**
	 * Builds a message from alternating key and value arguments, e.g. message("comPort", 5) puts
	 * comPort → 5; keys must be Strings, and an odd count throws ArrayIndexOutOfBoundsException on
	 * the last key.
	 */
	static UWEServerMessage message(Object... keysAndValues)
	{
		UWEServerMessage message = new UWEServerMessage();
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			message.getData()
			       .put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return message;
	}

	/**
	 * Collects what is published on the address until the consumer is unregistered.
	 */
	static <T> MessageConsumer<T> listen(String address, BlockingQueue<T> into)
	{
		// Vert.x delivers a publish to every consumer but a point-to-point send to only one, so
		// the queue fills with publishes and with the sends routed to this consumer.
		return bus().<T>consumer(address, message -> into.add(message.body()));
	}

	static <T> T next(BlockingQueue<T> queue, long timeoutMs) throws InterruptedException
	{
		// Returns null when nothing arrives in time, which tests use to assert that nothing was
		// sent.
		return queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	/**
	 * A grader controller at the other end of a socat pty pair behind the COM_PORT_PATH device of
	 * the port: it records each frame written to it and, while it answers, acknowledges each
	 * {@code *GSTggg00#} with {@code *ACKggg01#}.
	 */
	static final class SerialPeer implements AutoCloseable
	{
		/**
		 * Filled by the reader thread and read by the test thread, hence a concurrent queue.
		 */
		final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
		/**
		 * volatile so a change made by the test thread is seen by the reader thread on its next
		 * frame.
		 */
		volatile boolean answering = true;
		private final Process socat;
		private final FileOutputStream out;

		SerialPeer(int comPort) throws IOException, InterruptedException
		{
			Path device = Path.of(String.format(System.getProperty("COM_PORT_PATH"), comPort));
			// peer<n> is the sibling link for the other end of the pty pair.
			Path peer = device.resolveSibling("peer" + comPort);
			Files.createDirectories(device.getParent());
			// Both ends are raw with echo off, so bytes pass unchanged and frames written are not
			// read back as input.
			socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + device, "pty,raw,echo=0,link=" + peer).redirectOutput(ProcessBuilder.Redirect.DISCARD)
			                                                                                                     .redirectError(ProcessBuilder.Redirect.DISCARD)
			                                                                                                     .start();
			// Waits up to 100 × 50 ms = 5 s for socat to create both links; if they never appear,
			// opening the peer below throws.
			for (int i = 0; i < 100 && !(Files.exists(device) && Files.exists(peer)); i++)
			{
				Thread.sleep(50);
			}
			// The reader runs as a daemon thread so it never keeps the JVM alive after the tests.
			FileInputStream in = new FileInputStream(peer.toFile());
			out = new FileOutputStream(peer.toFile());
			Thread reader = new Thread(() -> read(in), "peer" + comPort);
			reader.setDaemon(true);
			reader.start();
		}

		private void read(FileInputStream in)
		{
			StringBuilder frame = new StringBuilder();
			try
			{
				// Each byte read becomes one char, matching the ISO-8859-1 writes; a frame ends at
				// '#', and the loop ends at end of stream or on a read error.
				for (int b = in.read(); b >= 0; b = in.read())
				{
					frame.append((char) b);
					if (b == '#')
					{
						String text = frame.toString();
						frame.setLength(0);
						frames.add(text);
						if (answering && text.startsWith("*GST"))
						{
							// Takes the three characters after *GST as the grader number; e.g.
							// *GST00700# is answered with *ACK00701#.
							write("*ACK" + text.substring(4, 7) + "01#");
						}
					}
				}
			}
			catch (IOException e)
			{
				// the pty is gone
			}
		}

		void write(String text) throws IOException
		{
			// ISO-8859-1 turns each char below 256 into exactly one byte.
			out.write(text.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}

		/**
		 * The frames written within the time, in order.
		 */
		List<String> drain(long waitMs) throws InterruptedException
		{
			// Sleeps the whole wait, then takes whatever frames have arrived so far.
			Thread.sleep(waitMs);
			List<String> taken = new java.util.ArrayList<>();
			frames.drainTo(taken);
			return taken;
		}

		@Override
		public void close()
		{
			// Stopping socat removes the pty, after which the reader's loop ends.
			socat.destroy();
		}
	}
}
