package com.guicedee.vertx;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in: how a consumer runs; a worker consumer runs on the named pool of the given size.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface VertxEventOptions
{
	boolean worker() default false;

	String workerPool() default "";

	int workerPoolSize() default 20;

	int batchMax() default 1;
}
