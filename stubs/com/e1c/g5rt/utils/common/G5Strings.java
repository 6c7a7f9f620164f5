/*
 * Stand-in for the maker's com.e1c.g5rt.utils.common.G5Strings, which no public registry serves:
 * only the string helpers this library calls.
 */
package com.e1c.g5rt.utils.common;

import com.e1c.annotations.Nullable;

/**
 * String helpers
 */
public final class G5Strings
{
	private G5Strings()
	{
	}

	/**
	 * Returns true when the string is null, empty or only white space.
	 */
	public static boolean isNullOrBlank(@Nullable String value)
	{
		return value == null || value.isBlank();
	}
}
