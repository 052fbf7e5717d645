package za.co.pelbeto.constants.enumerations;

/**
 * Where a packing session is in its life.
 */
public enum PackingSessionStatus
{
	PackingSessionCreated,
	PackingSessionStarted
}
