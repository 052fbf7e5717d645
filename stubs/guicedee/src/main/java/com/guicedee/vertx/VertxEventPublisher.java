package com.guicedee.vertx;

import io.vertx.core.Vertx;

/**
 * Stand-in: publishes bodies on one event-bus address; bound for every injected
 * {@code @Named("address")} publisher field of the scanned modules.
 */
public class VertxEventPublisher<T>
{
	private final Vertx vertx;
	private final String address;

	public VertxEventPublisher(Vertx vertx, String address)
	{
		this.vertx = vertx;
		this.address = address;
	}

	public void publish(T body)
	{
		vertx.eventBus()
		     .publish(address, body);
	}
}
