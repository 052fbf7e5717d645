package za.co.pelbeto.server.standin;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;

/**
 * Stand-in for the main UWE server's service bindings: binds the farm and packing-session services
 * that read the UWE_DATA file, as singletons, under the raw and {@code <?>} keys.
 */
public class UweServerStandInModule
		extends AbstractModule
		implements IGuiceModule<UweServerStandInModule>
{
	@Override
	protected void configure()
	{
		bind(UweFarmService.class).in(Singleton.class);
		bind(IFarmService.class).to(UweFarmService.class);
		bind(new TypeLiteral<IFarmService<?>>() {}).to(UweFarmService.class);

		bind(UwePackingSessionService.class).in(Singleton.class);
		bind(IPackingSessionService.class).to(UwePackingSessionService.class);
		bind(new TypeLiteral<IPackingSessionService<?>>() {}).to(UwePackingSessionService.class);
	}
}
