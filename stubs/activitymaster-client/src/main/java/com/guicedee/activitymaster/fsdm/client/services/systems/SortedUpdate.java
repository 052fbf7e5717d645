package com.guicedee.activitymaster.fsdm.client.services.systems;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in: marks an {@link ISystemUpdate} for the install, with its place in the order and the
 * number of progress steps it logs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SortedUpdate
{
	int sortOrder();

	int taskCount();
}
