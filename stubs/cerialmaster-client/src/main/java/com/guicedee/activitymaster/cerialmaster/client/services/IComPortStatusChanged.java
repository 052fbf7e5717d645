package com.guicedee.activitymaster.cerialmaster.client.services;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.cerial.enumerations.ComPortStatus;

/**
 * Stand-in: told of every change of a COM port's status (a ServiceLoader provider).
 */
public interface IComPortStatusChanged<J extends IComPortStatusChanged<J>>
{
	void onComPortStatusChanged(ComPortConnection<?> comPortConnection, ComPortStatus oldStatus, ComPortStatus newStatus);
}
