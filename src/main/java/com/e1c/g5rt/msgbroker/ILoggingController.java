/*
 * Switches and hooks for broker event logging. Each flag is returned as an AtomicBoolean, so
 * callers can read or flip it in place and other threads see the change. The name transformer may
 * be null.
 */
package com.e1c.g5rt.msgbroker;

import com.e1c.annotations.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

public interface ILoggingController {
	AtomicBoolean isLogConnectionEvents();

	AtomicBoolean isLogSessionEvents();

	AtomicBoolean isLogConsumerEvents();

	AtomicBoolean isLogMessageEvents();

	List<String> getCustomMessageProperties();

	void setCustomMessageProperties(Collection<String> newPropertiesNames);

	void setNameTransformer(Function<String, String> transformer);

	@Nullable Function<String, String> getNameTransformer();
}
