package za.co.pelbeto.messaging.client.enumerations;

/**
 * The commands of grader frames. A command's first three letters are written in the frame; an
 * acknowledgement is named by its letters and its option, so ACK with option 01 is ACK1.
 */
public enum ServerCommands
{
	GST,
	ACK1
}
