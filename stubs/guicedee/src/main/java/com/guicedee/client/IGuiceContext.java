package com.guicedee.client;

import com.google.inject.Key;
import com.guicedee.guicedinjection.GuiceContext;

import java.util.LinkedHashSet;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * Stand-in: static access to the one injector built by {@link GuiceContext#inject()}.
 */
public interface IGuiceContext
{
	static <T> T get(Class<T> type)
	{
		return GuiceContext.instance()
		                   .inject()
		                   .getInstance(type);
	}

	static <T> T get(Key<T> key)
	{
		return GuiceContext.instance()
		                   .inject()
		                   .getInstance(key);
	}

	/**
	 * One instance per provider of the loader, each created through the injector so its injected
	 * fields are set.
	 */
	static <T> Set<T> loaderToSet(ServiceLoader<T> loader)
	{
		Set<T> instances = new LinkedHashSet<>();
		loader.stream()
		      .forEach(provider -> instances.add(get(provider.type())));
		return instances;
	}
}
