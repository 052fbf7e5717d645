package com.jwebmp.core.base.angular.client.annotations.references;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the web framework's Angular annotation of the same name: only the type is used, as
 * the element type of a message's annotation lists.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NgComponentReference
{
}
