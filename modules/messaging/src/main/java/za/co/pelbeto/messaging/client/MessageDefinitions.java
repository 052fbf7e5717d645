package za.co.pelbeto.messaging.client;

import java.util.Map;

import za.co.pelbeto.messaging.client.abstractions.RxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;
import za.co.pelbeto.messaging.client.graders.Acknowledge;

/**
 * Which reply class reads each command a grader sends.
 */
public class MessageDefinitions
{
	public static final Map<ServerCommands, Class<? extends RxMessage<?>>> clientCommandsMap = Map.of(ServerCommands.ACK1, Acknowledge.class);
}
