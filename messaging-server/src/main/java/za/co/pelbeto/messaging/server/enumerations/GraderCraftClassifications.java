package za.co.pelbeto.messaging.server.enumerations;

/**
 * The classifications of a grader server: its id and its interval.
 */
public enum GraderCraftClassifications
{
	ServerID,
	ServerInterval
}
