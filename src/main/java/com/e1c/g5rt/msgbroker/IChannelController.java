/*
 * Queue management operations and listings of channel names and addresses, as exposed by the
 * broker.
 */
package com.e1c.g5rt.msgbroker;

import java.util.Collection;
import java.util.Set;

public interface IChannelController {
	void createQueue(String name);

	void removeQueue(String name);

	void renameQueue(String from, String to);

	Set<String> getChannelsNames();

	Collection<BrokerChannelInfo> addresses();
}
