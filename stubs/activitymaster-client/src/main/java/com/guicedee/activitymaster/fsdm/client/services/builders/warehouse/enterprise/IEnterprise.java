package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise;

import java.util.UUID;

/**
 * Stand-in: an enterprise, the owner of systems.
 *
 * @param <J> the type itself
 * @param <Q> its query builder type
 */
public interface IEnterprise<J extends IEnterprise<J, Q>, Q>
{
	UUID getId();

	String getName();
}
