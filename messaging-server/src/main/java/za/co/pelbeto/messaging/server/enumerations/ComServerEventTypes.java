package za.co.pelbeto.messaging.server.enumerations;

/**
 * The events of a grader server's life.
 */
public enum ComServerEventTypes
{
	CreatedAServer,
	UpdatedAServer,
	DeletedAServer
}
