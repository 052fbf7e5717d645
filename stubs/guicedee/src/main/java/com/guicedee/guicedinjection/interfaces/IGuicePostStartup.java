package com.guicedee.guicedinjection.interfaces;

import io.vertx.core.Future;

import java.util.List;

/**
 * Stand-in: called once the injector is built; boot waits for every returned future.
 */
public interface IGuicePostStartup<J extends IGuicePostStartup<J>>
{
	List<Future<Boolean>> postLoad();
}
