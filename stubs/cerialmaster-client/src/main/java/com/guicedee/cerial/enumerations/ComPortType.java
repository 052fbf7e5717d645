package com.guicedee.cerial.enumerations;

import java.util.Set;

/**
 * Stand-in for the serial library's port types: what is attached to a COM port.
 */
public enum ComPortType
{
	Device,
	Server,
	Simulation,
	Scanner;

	/**
	 * The types that talk the grader protocol.
	 */
	public static final Set<ComPortType> deviceServerSim = Set.of(Device, Server, Simulation);
}
