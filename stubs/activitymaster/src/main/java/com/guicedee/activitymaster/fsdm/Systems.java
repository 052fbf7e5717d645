package com.guicedee.activitymaster.fsdm;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import java.util.UUID;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Stand-in: a system of an enterprise kept in the {@link ActivityMasterStore}, with its own
 * identity token and whether it has been registered.
 */
@Getter
@RequiredArgsConstructor
@Accessors(chain = true)
public class Systems implements ISystems<Systems, Void>
{
	private final UUID id = UUID.randomUUID();
	private final UUID identityToken = UUID.randomUUID();
	private final IEnterprise<?, ?> enterprise;
	private final String name;
	private final String description;
	@Setter
	private volatile boolean registered;
}
