package com.guicedee.activitymaster.fsdm;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.IEventService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.ISystemsService;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

/**
 * Stand-in: binds every ActivityMaster service, under its raw and its wildcard key, to the one
 * {@link ActivityMasterStore}.
 */
public class ActivityMasterModule
		extends AbstractModule
		implements IGuiceModule<ActivityMasterModule>
{
	@Override
	protected void configure()
	{
		bind(IEnterpriseService.class).to(ActivityMasterStore.class);
		bind(new TypeLiteral<IEnterpriseService<?>>() {}).to(ActivityMasterStore.class);
		bind(ISystemsService.class).to(ActivityMasterStore.class);
		bind(new TypeLiteral<ISystemsService<?>>() {}).to(ActivityMasterStore.class);
		bind(IClassificationService.class).to(ActivityMasterStore.class);
		bind(new TypeLiteral<IClassificationService<?>>() {}).to(ActivityMasterStore.class);
		bind(IEventService.class).to(ActivityMasterStore.class);
		bind(new TypeLiteral<IEventService<?>>() {}).to(ActivityMasterStore.class);
		bind(IResourceItemService.class).to(ActivityMasterStore.class);
		bind(new TypeLiteral<IResourceItemService<?>>() {}).to(ActivityMasterStore.class);
	}
}
