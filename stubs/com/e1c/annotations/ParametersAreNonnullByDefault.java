/*
 * Stand-in for the maker's com.e1c.annotations.ParametersAreNonnullByDefault, which no public
 * registry serves: parameters in the annotated package are non-null unless marked Nullable.
 */
package com.e1c.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.PACKAGE, ElementType.TYPE })
public @interface ParametersAreNonnullByDefault
{
}
