package za.co.pelbeto.messaging.client.graders;

import za.co.pelbeto.messaging.client.abstractions.RxMessage;
import za.co.pelbeto.messaging.client.abstractions.TxMessage;

/**
 * A grader's acknowledgement (ACK with option 01) of the message sent to it; ERR in its place
 * refuses the message.
 */
public class Acknowledge
		extends RxMessage<Acknowledge>
{
	public Acknowledge(String rawMessage, TxMessage<?, ?> txMessage)
	{
		super(rawMessage, txMessage);
	}

	@Override
	public void acknowledge(TxMessage<?, ?> txMessage, String rawMessage)
	{
		txMessage.setReceived(true);
		txMessage.setResponseAsExpected(true);
	}

	@Override
	public void expire(TxMessage<?, ?> txMessage)
	{
		txMessage.setErrored(true);
	}
}
