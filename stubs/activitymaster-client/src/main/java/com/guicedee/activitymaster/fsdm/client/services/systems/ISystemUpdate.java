package com.guicedee.activitymaster.fsdm.client.services.systems;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;

import io.smallrye.mutiny.Uni;

import org.apache.logging.log4j.LogManager;
import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Stand-in: an update that the install at start runs after the systems, in the order of its
 * {@link SortedUpdate}.
 */
public interface ISystemUpdate
{
	Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise);

	/**
	 * Logs a step of the update as "component - message".
	 */
	default void logProgress(String component, String message)
	{
		LogManager.getLogger(getClass())
		          .info("{} - {}", component, message);
	}
}
