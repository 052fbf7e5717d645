package za.co.pelbeto.messaging.client.abstractions;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.messaging.client.enumerations.ServerCommands;

/**
 * A reply read from a grader: command (3 letters), grader (3 digits), option (2 digits) and
 * content, e.g. {@code ACK00101}. It acknowledges or expires the message it answers.
 *
 * @param <J> the reply type itself
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class RxMessage<J extends RxMessage<J>>
{
	private String rawMessage;
	private TxMessage<?, ?> txMessage;
	private ServerCommands command;
	private int graderNumber;
	private int comPort;
	private int option;
	private String content;

	public RxMessage(String rawMessage, TxMessage<?, ?> txMessage)
	{
		this.rawMessage = rawMessage;
		this.txMessage = txMessage;
	}

	/**
	 * Reads the grader number, option and content of a frame without its {@code *} and {@code #}.
	 * The command is named by the caller, who knows how the frame's letters map to it.
	 */
	public void deconstructMessage(String message)
	{
		rawMessage = message;
		graderNumber = Integer.parseInt(message.substring(3, 6));
		option = Integer.parseInt(message.substring(6, 8));
		content = message.substring(8);
	}

	/**
	 * The grader answered the sent message with this reply.
	 */
	public abstract void acknowledge(TxMessage<?, ?> txMessage, String rawMessage);

	/**
	 * The grader refused the sent message.
	 */
	public abstract void expire(TxMessage<?, ?> txMessage);
}
