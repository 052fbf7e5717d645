package za.co.pelbeto.constants.actions;

/**
 * Carries the farm, packing shed and packing session of a message on to the messages made from it.
 */
public class UweServerMessagePropagation
{
	/**
	 * Copies the parent's farm, packing shed and packing session ids to the child as the policy
	 * says.
	 */
	public static void populate(UWEServerMessage parent, UWEServerMessage child, PropagationPolicy policy)
	{
		if (policy == PropagationPolicy.SET_IF_ABSENT)
		{
			if (child.getFarmId() == null)
			{
				child.setFarmId(parent.getFarmId());
			}
			if (child.getPackshedId() == null)
			{
				child.setPackshedId(parent.getPackshedId());
			}
			if (child.getPackingSessionId() == null)
			{
				child.setPackingSessionId(parent.getPackingSessionId());
			}
		}
	}
}
