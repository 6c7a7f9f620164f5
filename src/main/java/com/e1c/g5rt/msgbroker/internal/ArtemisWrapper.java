package com.e1c.g5rt.msgbroker.internal;

import javax.management.MBeanServer;

import org.apache.activemq.artemis.core.config.Configuration;
import org.apache.activemq.artemis.core.io.IOCriticalErrorListener;
import org.apache.activemq.artemis.core.server.impl.ActiveMQServerImpl;
import org.apache.activemq.artemis.spi.core.security.ActiveMQSecurityManager;

/**
 * Artemis server that hands out its own critical IO listener
 */
public final class ArtemisWrapper extends ActiveMQServerImpl
{
	public ArtemisWrapper(Configuration configuration, MBeanServer mBeanServer,
		ActiveMQSecurityManager securityManager)
	{
		super(configuration, mBeanServer, securityManager);
	}

	/**
	 * Returns the listener that stops the broker on a critical IO error
	 * @return critical IO listener
	 */
	public IOCriticalErrorListener getShutdownOnCriticalIO()
	{
		// The listener is an inherited server field, so only a subclass can hand it out; code
		// outside the server reports IO failures through this same listener.
		return ioCriticalErrorListener;
	}
}
