/*
 * Lets channel-state clients subscribe to and unsubscribe from state-change notifications.
 */
package com.e1c.g5rt.msgbroker;

public interface IStateMonitor {
	void register(IChannelStateMonitorClient client);

	void unregister(IChannelStateMonitorClient client);
}
