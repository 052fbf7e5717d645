package com.guicedee.activitymaster.fsdm;

import java.util.UUID;

import lombok.Value;

/**
 * Stand-in: an event type kept in the {@link ActivityMasterStore}, with the name of the system
 * that owns it.
 */
@Value
public class EventType
{
	UUID id;
	String name;
	String systemName;
}
