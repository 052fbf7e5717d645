/*
 * Exercises RegisterComPort across three registrations of server 21. The first creates it on port
 * 21, publishes one AddServerAction FarmUpdate carrying the request's farm, shed and session ids,
 * maps the port to the server and creates a sender; the second, on the same port, publishes
 * nothing; the third, sent as a raw servers list of maps, moves it to port 22 and removes the
 * port-21 sender and mapping. In between, the stored connection properties are read back through
 * IServerCraftService inside a GraderSystem transaction.
 */
package za.co.pelbeto.messaging.server;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.client.IGuiceContext;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;
import za.co.pelbeto.messaging.server.senders.ComPortQueueLoader;
import za.co.pelbeto.messaging.server.services.IServerCraftService;

import static org.junit.jupiter.api.Assertions.*;

class RegisterComPortTest
{
	/**
	 * Builds an enabled server with one enabled grader numbered 1 on a Server-type connection; the
	 * other test classes reuse it with their own numbers.
	 */
	static Server server(int serverNumber, int comPort)
	{
		return new Server().setServerNumber(serverNumber)
		                   .setEnabled(true)
		                   .setConnection(new ComPortConnection<>(comPort, ComPortType.Server))
		                   .setGraders(List.of(new Grader().setGraderNumber(1)
		                                                   .setEnabled(true)));
	}

	@Test
	void registersANewServerLeavesTheSamePortAloneAndMovesAServer() throws Exception
	{
		Harness.boot();
		BlockingQueue<FarmIdentifiableAction<?>> updates = new LinkedBlockingQueue<>();
		var consumer = Harness.listen("FarmUpdate", updates);
		// Fresh random ids make sure the update echoes this request's ids rather than the ones
		// boot set.
		UUID farm = UUID.randomUUID(), shed = UUID.randomUUID(), session = UUID.randomUUID();
		try
		{
			assertEquals("success", Harness.request("RegisterComPort", Harness.message("server", server(21, 21))
			                                                                  .setFarmId(farm)
			                                                                  .setPackshedId(shed)
			                                                                  .setPackingSessionId(session)));
			FarmIdentifiableAction<?> update = Harness.next(updates, 5000);
			assertEquals(FarmAction.AddServerAction, update.getFarmAction());
			// Another 500 ms poll shows no second update follows.
			assertNull(Harness.next(updates, 500), "one farm update for one new server");
			assertEquals(List.of(farm, shed, session), List.of(update.getServerMessage()
			                                                         .getFarmId(), update.getServerMessage()
			                                                                             .getPackshedId(), update.getServerMessage()
			                                                                                                     .getPackingSessionId()));
			// The server travels as a JSON string in the update's properties; parsed with the
			// shared ObjectMapper, its connection is a map of comPort and comPortType.
			Map<?, ?> json = IJsonRepresentation.getObjectMapper()
			                                    .readValue(update.getProperties()
			                                                     .get("server"), Map.class);
			assertEquals(21, json.get("serverNumber"));
			assertEquals(Map.of("comPort", 21, "comPortType", "Server"), json.get("connection"));
			assertEquals(21, ComPortQueueLoader.getComPortToServerNumber()
			                                   .get(21));
			assertTrue(MultiTimedComPortSender.getInstance()
			                                  .getSenders()
			                                  .containsKey(21));
			// A server without properties is stored with the defaults of createConnectionProperties.
			UWEGraderConnectionProperties<?> stored = Harness.inGraderSystem((s, system, token) -> ((IServerCraftService<?>) IGuiceContext.get(IServerCraftService.class))
			                                                                                                   .findConnectionProperties(s, ComPortType.Server, 21, system, token));
			// Values read back: server interval 20, general delay 3000, timeout 5000 and retry 2.
			assertEquals(List.of(20, 3000, 5000, 2), List.of(stored.getServerInterval(), stored.getGeneralMessageDelay(), stored.getGeneralMessageTimeout(), stored.getGeneralMessageRetry()));

			updates.clear();
			// Sent without farm ids; server 21 already holds port 21, and the test expects no
			// FarmUpdate.
			assertEquals("success", Harness.request("RegisterComPort", Harness.message("server", server(21, 21))));
			assertNull(Harness.next(updates, 500), "a server already on its port is left alone");

			// The servers key takes plain maps, which the listener turns into servers; here server
			// 21 arrives on port 22.
			assertEquals("success", Harness.request("RegisterComPort", Harness.message("servers", List.of(Map.of("serverNumber", 21, "enabled", true, "connection",
			                                                                                                     Map.of("comPort", 22, "comPortType", "Server"))))));
			// Moving the server drops the old port's sender and mapping and maps port 22 to server
			// 21.
			assertFalse(MultiTimedComPortSender.getInstance()
			                                   .getSenders()
			                                   .containsKey(21));
			assertNull(ComPortQueueLoader.getComPortToServerNumber()
			                             .get(21));
			assertEquals(21, ComPortQueueLoader.getComPortToServerNumber()
			                                   .get(22));
		}
		finally
		{
			consumer.unregister();
		}
	}
}
