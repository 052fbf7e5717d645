package za.co.pelbeto.constants.actions;

/**
 * What a farm update tells the farm.
 */
public enum FarmAction
{
	AddServerAction,
	SetServerStatusAction,
	UpdatePropertiesServerAction
}
