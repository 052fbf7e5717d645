package com.guicedee.activitymaster.cerialmaster.client.services;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;

/**
 * Stand-in: receives each text frame read from a COM port.
 */
public interface IReceiveMessage<J extends IReceiveMessage<J>>
{
	void receiveMessage(String message, ComPortConnection<?> comPortConnection);
}
