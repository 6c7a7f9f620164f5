/*
 * Callback that receives the full list of channel states whenever they change.
 */
package com.e1c.g5rt.msgbroker;

import java.util.List;

public interface IChannelStateMonitorClient {
	void onStateChanged(List<BrokerChannelState> newChannelState);
}
