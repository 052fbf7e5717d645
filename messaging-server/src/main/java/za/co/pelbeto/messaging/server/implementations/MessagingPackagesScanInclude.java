package za.co.pelbeto.messaging.server.implementations;

import com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions;

import java.util.Set;

/**
 * Names this module for scanning, so its event consumers, publishers and systems are found.
 */
public class MessagingPackagesScanInclude
		implements IGuiceScanModuleInclusions<MessagingPackagesScanInclude>
{
	@Override
	public Set<String> includeModules()
	{
		return Set.of("za.co.pelbeto.messaging.server");
	}
}
