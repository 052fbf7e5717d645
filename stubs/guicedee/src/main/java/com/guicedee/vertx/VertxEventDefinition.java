package com.guicedee.vertx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in: marks a method that consumes the event-bus address value(); it takes the Message and
 * returns a Uni.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface VertxEventDefinition
{
	String value();

	VertxEventOptions options() default @VertxEventOptions;
}
