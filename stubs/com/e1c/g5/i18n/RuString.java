/*
 * Stand-in for the maker's com.e1c.g5.i18n.RuString, which no public registry serves: the Russian
 * text of a localized string method.
 */
package com.e1c.g5.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RuString
{
	String value();
}
