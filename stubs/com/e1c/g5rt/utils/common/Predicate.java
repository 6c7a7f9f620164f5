/*
 * Stand-in for the maker's com.e1c.g5rt.utils.common.Predicate, which no public registry serves:
 * a one-argument test.
 */
package com.e1c.g5rt.utils.common;

/**
 * Tests a value
 */
@FunctionalInterface
public interface Predicate<T>
{
	boolean test(T value);
}
