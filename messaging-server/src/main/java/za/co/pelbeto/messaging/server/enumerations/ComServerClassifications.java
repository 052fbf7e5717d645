package za.co.pelbeto.messaging.server.enumerations;

/**
 * The classifications of a grader server's COM port: the group itself, then the delay, timeout
 * and retry of each kind of message.
 */
public enum ComServerClassifications
{
	ComServerClassifications,
	GeneralDelay,
	GeneralTimeout,
	GeneralRetry,
	SaveDelay,
	SaveTimeout,
	SaveRetry,
	ImageDelay,
	ImageTimeout,
	ImageRetry,
	ImageVerifyDelay,
	ImageVerifyTimeout,
	ImageVerifyRetry,
	GapDelay,
	GapTimeout,
	GapRetry
}
