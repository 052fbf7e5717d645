/*
 * Checks TypeMappings and the sending queue names without booting, then checks the
 * ServerSweepTimer flags on the booted server. The timer test clears PACKING_SESSION_ID and
 * restores it in a finally block, because the property is JVM-wide and other tests rely on the
 * value boot set.
 */
package za.co.pelbeto.messaging.server;

import com.guicedee.client.IGuiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import za.co.pelbeto.messaging.client.enumerations.ServerCommands;
import za.co.pelbeto.messaging.client.graders.GetStatistics;
import za.co.pelbeto.messaging.server.implementations.GraderMessagingModule;
import za.co.pelbeto.messaging.server.senders.ServerSweepTimer;
import za.co.pelbeto.web.dto.tasks.TxMessageDTO;

import static org.junit.jupiter.api.Assertions.*;

/**
 * TypeMappings, the queue names and the sweep timer's flags.
 */
class RulesTest
{
	@Test
	void typeMappingsCopyAMessageAsTypeMappingsImplSays()
	{
		// As the assertions below trace, 300, 900 and 1 come back as delay, timeout and server
		// number, and 5 as the COM port.
		GetStatistics message = new GetStatistics(300, 2, 900, 2, 5, 1);
		message.setGraderNumber(7);
		message.generateMessage();
		message.setFriendlyName("Statistics").setReceived(true);
		// Grader 7 is padded to 007 in the payload.
		assertEquals("*GST00700#", message.getPayload());

		TxMessageDTO dto = TypeMappings.INSTANCE.toMessageDTO(message);
		assertEquals(List.of(300, 2, 900, 2, 1), List.of(dto.getAssignedDelay(), dto.getAssignedRetry(), dto.getAssignedTimeout(), dto.getRemainingTries(), dto.getServerNumber()));
		assertTrue(dto.isReceived());
		assertEquals("Statistics", dto.getFriendlyName());
		// null maps to null, and a list of nulls maps to a list of nulls of the same size.
		assertNull(TypeMappings.INSTANCE.toMessageDTO(null));
		assertEquals(Arrays.asList(null, null), TypeMappings.INSTANCE.toMessageDTOs(new ArrayList<>(Arrays.asList(null, null))));

		GetStatistics target = new GetStatistics(1, 1, 1, 1, 9, 9);
		target.getAckCommand().add(ServerCommands.GST);
		// update copies payload, grader, port and delay onto target and leaves its ack commands as
		// ACK1 only, so the GST added above is gone.
		TypeMappings.INSTANCE.update(target, message);
		assertEquals(List.of("*GST00700#", 7, 5, 300), List.of(target.getPayload(), target.getGraderNumber(), target.getComPort(), target.getAssignedDelay()));
		assertEquals(Set.of(ServerCommands.ACK1), target.getAckCommand());
	}

	@Test
	void queueNamesArePaddedToThreeDigits()
	{
		// Numbers are zero-padded to at least three digits; longer ones such as 1234 are kept
		// whole.
		assertEquals("zzCOM/SendMessageQueue005", GraderMessagingModule.getComPortSendingQueueName(5));
		assertEquals("zzCOM/SendMessageQueue1234", GraderMessagingModule.getComPortSendingQueueName(1234));
	}

	@Test
	void sweepTimerFlagsAreReadWhenAskedAndASweepWithoutSessionStillMarksItStarted()
	{
		Harness.boot();
		ServerSweepTimer timer = IGuiceContext.get(ServerSweepTimer.class);
		timer.setSessionStartedReactive(null, false).await().indefinitely();
		// The flag is read when isSessionStartedReactive is called, not when the Uni is awaited:
		// asked while false, it still yields false after the flag turns true.
		var asked = timer.isSessionStartedReactive(null);
		timer.setSessionStartedReactive(null, true).await().indefinitely();
		assertFalse(asked.await().indefinitely());
		assertTrue(timer.isSessionStartedReactive(null).await().indefinitely());

		timer.setStartedReactive(null, false).await().indefinitely();
		String session = System.getProperty("PACKING_SESSION_ID");
		// With PACKING_SESSION_ID cleared, the sweep still sets the started flag, as asserted
		// after the finally block.
		System.clearProperty("PACKING_SESSION_ID");
		try
		{
			timer.getGSTSweepTaskGroupReactive(null).await().indefinitely();
		}
		finally
		{
			System.setProperty("PACKING_SESSION_ID", session);
		}
		assertTrue(timer.isStartedReactive(null).await().indefinitely());
	}
}
