package com.guicedee.guicedinjection.interfaces;

import java.util.Set;

/**
 * Stand-in: names the JPMS modules whose classes are scanned for event definitions, publishers and
 * systems.
 */
public interface IGuiceScanModuleInclusions<J extends IGuiceScanModuleInclusions<J>>
{
	Set<String> includeModules();
}
