package com.guicedee.activitymaster.cerialmaster.services;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.guicedee.activitymaster.cerialmaster.client.services.ICerialMasterService;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

/**
 * Stand-in: binds the one {@link CerialMasterService}.
 */
public class CerialMasterBinder
		extends AbstractModule
		implements IGuiceModule<CerialMasterBinder>
{
	@Override
	protected void configure()
	{
		bind(CerialMasterService.class).in(Singleton.class);
		bind(ICerialMasterService.class).to(CerialMasterService.class);
		bind(new TypeLiteral<ICerialMasterService<?>>()
		{
		}).to(CerialMasterService.class);
	}
}
