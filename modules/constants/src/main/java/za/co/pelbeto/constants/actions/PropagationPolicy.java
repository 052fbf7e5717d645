package za.co.pelbeto.constants.actions;

/**
 * How a child message takes the identifiers of its parent.
 */
public enum PropagationPolicy
{
	/**
	 * Only identifiers the child does not have are set.
	 */
	SET_IF_ABSENT
}
