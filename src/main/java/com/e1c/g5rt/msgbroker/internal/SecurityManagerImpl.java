/*
 * Adapts the host's security checks to the Artemis security manager interface. Authentication goes
 * to the host with the connection's ID, and the first successful check per connection registers a
 * close listener that tells the host when that connection ends. Authorization maps each Artemis
 * check type to a host call. The boolean overloads delegate to the versions that return a name and
 * accept whenever the name is non-null.
 */
package com.e1c.g5rt.msgbroker.internal;

import com.e1c.g5rt.msgbroker.BrokerAddressAction;
import com.e1c.g5rt.msgbroker.ISecurityManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.activemq.artemis.core.security.CheckType;
import org.apache.activemq.artemis.core.security.Role;
import org.apache.activemq.artemis.spi.core.protocol.RemotingConnection;
import org.apache.activemq.artemis.spi.core.security.ActiveMQSecurityManager3;

/**
 * Artemis security manager that asks the host's {@link ISecurityManager}
 */
public final class SecurityManagerImpl implements ActiveMQSecurityManager3
{
	private final ISecurityManager securityManager;
	/**
	 * IDs that already have a close listener; an ID leaves the set on close, so a later connection
	 * with the same ID gets a fresh listener.
	 */
	private final Set<Object> validatedConnections = ConcurrentHashMap.newKeySet();

	public SecurityManagerImpl(ISecurityManager securityManager)
	{
		this.securityManager = securityManager;
	}

	@Override
	public boolean validateUser(String user, String password)
	{
		// A null connection means no connection ID goes to the host and no close listener is
		// added.
		return validateUser(user, password, null) != null;
	}

	@Override
	public boolean validateUserAndRole(String user, String password, Set<Role> roles, CheckType checkType)
	{
		return validateUserAndRole(user, password, roles, checkType, null, null) != null;
	}

	/**
	 * Asks the host and, for a validated connection, tells it once when the connection closes
	 * @return the user name, empty for a client without one, or null if refused
	 */
	@Override
	public String validateUser(String user, String password, RemotingConnection remotingConnection)
	{
		Object connectionId = remotingConnection == null ? null : remotingConnection.getID();
		if (!securityManager.validateUser(user, password, connectionId))
		{
			return null;
		}
		// add returns false for an ID already present, so repeated checks on one connection
		// register a single listener.
		if (connectionId != null && validatedConnections.add(connectionId))
		{
			remotingConnection.addCloseListener(() -> {
				validatedConnections.remove(connectionId);
				securityManager.connectionClosed(connectionId);
			});
		}
		// An empty string, not null, marks success for a client with no user name, because null
		// means refused.
		return user == null ? "" : user;
	}

	@Override
	public String validateUserAndRole(String user, String password, Set<Role> roles, CheckType checkType,
		String address, RemotingConnection remotingConnection)
	{
		boolean allowed;
		switch (checkType)
		{
			case SEND:
			case CONSUME:
				// SEND and CONSUME are converted by name, so BrokerAddressAction must have
				// constants of those names or valueOf throws.
				allowed = securityManager.validateUserAndRole(user, password,
					BrokerAddressAction.valueOf(checkType.name()), address,
					remotingConnection == null ? null : remotingConnection.getID());
				break;
			// Create, delete, manage and browse checks ignore user, address and connection and
			// depend only on the host's answer.
			case CREATE_ADDRESS:
			case CREATE_DURABLE_QUEUE:
			case CREATE_NON_DURABLE_QUEUE:
				allowed = securityManager.canCreate();
				break;
			case DELETE_ADDRESS:
			case DELETE_DURABLE_QUEUE:
			case DELETE_NON_DURABLE_QUEUE:
				allowed = securityManager.canDelete();
				break;
			case MANAGE:
				allowed = securityManager.canManage();
				break;
			case BROWSE:
				allowed = securityManager.canBrowse();
				break;
			default:
				// Any other check type is refused.
				allowed = false;
		}
		return allowed ? (user == null ? "" : user) : null;
	}
}
