package com.guicedee.activitymaster.fsdm;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;

import java.util.UUID;

import lombok.Value;

/**
 * Stand-in: an enterprise kept in the {@link ActivityMasterStore}.
 */
@Value
public class Enterprise implements IEnterprise<Enterprise, Void>
{
	UUID id;
	String name;
}
