/*
 * Stand-in for the maker's com.e1c.g5rt.utils.common.G5Preconditions, which no public registry
 * serves: only the argument checks this library calls, each throwing IllegalArgumentException.
 */
package com.e1c.g5rt.utils.common;

import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

/**
 * Argument checks that throw {@link IllegalArgumentException}
 */
public final class G5Preconditions
{
	private G5Preconditions()
	{
	}

	/**
	 * Refuses a null argument.
	 */
	public static void checkArgumentNotNull(@Nullable Object value)
	{
		Preconditions.checkArgument(value != null);
	}

	/**
	 * Refuses a null or empty string.
	 */
	public static void checkIsNotNullOrEmpty(@Nullable String value)
	{
		Preconditions.checkArgument(value != null && !value.isEmpty());
	}

	/**
	 * Refuses a null, empty or blank string with the given message.
	 */
	public static void checkIsNotNullOrBlank(@Nullable String value, String message)
	{
		Preconditions.checkArgument(!G5Strings.isNullOrBlank(value), message);
	}
}
