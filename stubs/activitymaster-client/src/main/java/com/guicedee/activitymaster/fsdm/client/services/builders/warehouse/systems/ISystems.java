package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems;

import java.util.UUID;

/**
 * Stand-in: a system of an enterprise, with the identity token that it acts under.
 *
 * @param <J> the type itself
 * @param <Q> its query builder type
 */
public interface ISystems<J extends ISystems<J, Q>, Q>
{
	UUID getId();

	String getName();

	UUID getIdentityToken();
}
