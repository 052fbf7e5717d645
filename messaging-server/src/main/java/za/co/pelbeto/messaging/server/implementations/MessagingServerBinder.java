/*
 * Guice module, found through the IGuiceModule service registration, that makes every injection of
 * IServerCraftService yield a ServerCraftService, which is how RegisterComPortTest resolves the
 * interface from IGuiceContext.
 */
package za.co.pelbeto.messaging.server.implementations;

import com.google.inject.AbstractModule;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

import za.co.pelbeto.messaging.server.ServerCraftService;
import za.co.pelbeto.messaging.server.services.IServerCraftService;

/**
 * Binds the messaging server's services to their implementations.
 */
public class MessagingServerBinder
		extends AbstractModule
		implements IGuiceModule<MessagingServerBinder>
{
	@Override
	protected void configure()
	{
		bind(IServerCraftService.class).to(ServerCraftService.class);
	}
}
