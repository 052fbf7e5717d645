package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Stand-in: the enterprises, by name.
 */
public interface IEnterpriseService<J extends IEnterpriseService<J>>
{
	/**
	 * The enterprise of that name, created when absent.
	 */
	Uni<IEnterprise<?, ?>> getEnterprise(Mutiny.Session session, String name);
}
