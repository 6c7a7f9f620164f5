/*
 * Stand-in for the maker's com.e1c.g5.i18n.Localizable, which no public registry serves: marks an
 * interface of localized strings.
 */
package com.e1c.g5.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Localizable
{
}
