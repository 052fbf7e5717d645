package com.guicedee.activitymaster.cerialmaster.services.enumerations;

/**
 * Stand-in for CerialMaster's classifications: ComPort is the parent of the COM port
 * classifications; a port's resource item carries its number and its device type.
 */
public enum CerialMasterClassifications
{
	ComPort,
	ComPortNumber,
	ComPortDeviceType
}
