package com.guicedee.activitymaster.fsdm;

import java.util.UUID;

import lombok.Value;

/**
 * Stand-in: a classification definition kept in the {@link ActivityMasterStore}: its name, its
 * parent's name and the name of the system that owns it.
 */
@Value
public class Classification
{
	UUID id;
	String name;
	String parent;
	String systemName;
}
