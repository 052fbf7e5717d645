/*
 * Configures a GST request when it is built: a fixed command, option 0 and ACK1 as the
 * acknowledging reply, plus the delay, retry, timeout, tries, COM port and server number the
 * caller passes.
 */
package za.co.pelbeto.messaging.client.graders;

import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;

/**
 * Asks a grader for its statistics (GST, option 0); an acknowledgement answers it.
 */
public class GetStatistics
		extends TxMessage<GetStatistics, Acknowledge>
{
	public GetStatistics(Integer delay, Integer retry, Integer timeout, Integer remainingTries, Integer comPort, Integer serverNumber)
	{
		setCommand(ServerCommands.GST);
		setOption(0);
		// ACK1 is the ACK frame with option 01, which Acknowledge handles.
		getAckCommand().add(ServerCommands.ACK1);
		setAssignedDelay(delay);
		setAssignedRetry(retry);
		setAssignedTimeout(timeout);
		setRemainingTries(remainingTries);
		setComPort(comPort);
		setServerNumber(serverNumber);
	}
}
