/*
 * Stand-in for the maker's com.e1c.g5.i18n.LocalizableFactory, which no public registry serves:
 * each method of the created object answers with its @RuString text.
 */
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;

/**
 * Creates implementations of {@link Localizable} interfaces
 */
public final class LocalizableFactory
{
	private LocalizableFactory()
	{
	}

	public static <T> T create(Class<T> type)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
			(proxy, method, args) -> method.getAnnotation(RuString.class).value()));
	}
}
