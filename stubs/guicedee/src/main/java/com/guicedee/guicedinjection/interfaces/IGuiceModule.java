package com.guicedee.guicedinjection.interfaces;

import com.google.inject.Module;

/**
 * Stand-in: a Guice module found through ServiceLoader and installed in the one injector at boot.
 */
public interface IGuiceModule<J extends IGuiceModule<J>> extends Module
{
}
