/*
 * Tests a service that stores a grader server's connection and its timing properties per COM port,
 * then finds, updates and rebuilds them. Every service call runs inside Harness.inGraderSystem,
 * which supplies the first and last two arguments. Each test uses its own port (51, 52 or 53), so
 * items stored by one test never meet another's. The service is looked up once, after the harness
 * has booted, and shared by all tests.
 */
package za.co.pelbeto.messaging.server;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.services.ICerialMasterService;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.client.IGuiceContext;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;
import za.co.pelbeto.messaging.server.services.IServerCraftService;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The connection and its properties as ServerCraftService stores them on the port's resource item.
 */
class ServerCraftServiceTest
{
	/**
	 * Set once in boot, before any test runs, and shared by all three tests.
	 */
	private static IServerCraftService<?> service;

	@BeforeAll
	static void boot()
	{
		// Must come first so the context lookup on the next line finds a started service.
		Harness.boot();
		service = IGuiceContext.get(IServerCraftService.class);
	}

	/**
	 * Packs the four general timings into one list so a single assertEquals checks them all, in
	 * the order interval, delay, timeout, retry.
	 */
	static List<Integer> timings(UWEGraderConnectionProperties<?> properties)
	{
		return List.of(properties.getServerInterval(), properties.getGeneralMessageDelay(), properties.getGeneralMessageTimeout(), properties.getGeneralMessageRetry());
	}

	@Test
	void createdPropertiesAreFoundAndUpdated()
	{
		// The retry is given as a Double, and the setter keeps its whole part, so 4.0 is stored
		// and compared as the Integer 4.
		UWEGraderConnectionProperties<?> given = new UWEGraderConnectionProperties<>().setServerInterval(30).setGeneralMessageDelay(400).setGeneralMessageTimeout(900)
		                                                                              .setGeneralMessageRetry(4.0);
		// Kept for its id, which the update below must carry.
		UWEGraderConnectionProperties<?> created = Harness.inGraderSystem((s, system, token) -> service.createConnectionProperties(s, ComPortType.Server, 51, given, system, token));
		assertEquals(List.of(30, 400, 900, 4), timings(Harness.inGraderSystem((s, system, token) -> service.findConnectionProperties(s, ComPortType.Server, 51, system, token))));
		// Reuses the created id; the update only succeeds for a matching id, as the random id
		// below shows.
		UWEGraderConnectionProperties<?> changed = new UWEGraderConnectionProperties<>().setId(created.getId()).setServerInterval(10).setGeneralMessageDelay(300)
		                                                                                .setGeneralMessageTimeout(800).setGeneralMessageRetry(2.0);
		Harness.inGraderSystem((s, system, token) -> service.updateConnectionProperties(s, ComPortType.Server, 51, changed, system, token));
		assertEquals(List.of(10, 300, 800, 2), timings(Harness.inGraderSystem((s, system, token) -> service.findConnectionProperties(s, ComPortType.Server, 51, system, token))));
		// Mutates the same object, so the next update names an id the service has never stored and
		// must throw IllegalStateException.
		changed.setId(UUID.randomUUID());
		assertThrows(IllegalStateException.class, () -> Harness.inGraderSystem((s, system, token) -> service.updateConnectionProperties(s, ComPortType.Server, 51, changed, system, token)));
	}

	@Test
	void emptyPropertiesAreStoredWithTheFallbacks()
	{
		// An all-null properties object is created, so every timing falls back.
		Harness.inGraderSystem((s, system, token) -> service.createConnectionProperties(s, ComPortType.Server, 52, new UWEGraderConnectionProperties<>(), system, token));
		// The fallbacks an all-null object is stored with: interval 20, delay 1000, timeout 3000,
		// retry 3.
		assertEquals(List.of(20, 1000, 3000, 3), timings(Harness.inGraderSystem((s, system, token) -> service.findConnectionProperties(s, ComPortType.Server, 52, system, token))));
	}

	@Test
	void aStoredConnectionIsRebuiltFromItsResourceItem()
	{
		ComPortConnection<?> created = Harness.inGraderSystem((s, system, token) -> service.createConnection(s, ComPortType.Server, 53, null, system, token));
		ComPortConnection<?> found = Harness.inGraderSystem((s, system, token) -> service.findConnection(s, ComPortType.Server, 53, system, token));
		// The found connection keeps port 53, the Server type and the id it was created with.
		assertEquals(List.of(53, ComPortType.Server, created.getId()), List.of(found.getComPort(), found.getComPortType(), found.getId()));
		ComPortConnection<?> converted = Harness.inGraderSystem((s, system, token) -> service.toConnection(s, ComPortType.Server, 53, created, system, token));
		assertEquals(created.getId(), converted.getId());
		// With no connection to convert, toConnection answers null rather than throwing.
		assertNull(Harness.inGraderSystem((s, system, token) -> service.toConnection(s, null, system, token)));
		assertNotNull(Harness.inGraderSystem((s, system, token) -> service.listPrinters(s)));
	}
}
