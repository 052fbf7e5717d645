package com.guicedee.cerial.enumerations;

/**
 * Stand-in for the serial library's port states: Offline until connected, Running while open,
 * GeneralException after a failed open.
 */
public enum ComPortStatus
{
	Offline,
	Running,
	GeneralException
}
