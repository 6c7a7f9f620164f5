/*
 * A security manager that allows everything: every check returns true without reading its
 * arguments. It keeps no per-connection state, so connectionClosed has nothing to release.
 */
package com.e1c.g5rt.msgbroker;

public final class EverythingAllowedWithoutCheck implements ISecurityManager {
	@Override
	public boolean validateUser(String usr, String pwd, Object connectionId) {
		return true;
	}

	@Override
	public boolean validateUserAndRole(
			String usr, String pwd, BrokerAddressAction checkType, String address, Object connectionId) {
		return true;
	}

	@Override
	public boolean canCreate() {
		return true;
	}

	@Override
	public boolean canDelete() {
		return true;
	}

	@Override
	public boolean canManage() {
		return true;
	}

	@Override
	public boolean canBrowse() {
		return true;
	}

	@Override
	public void connectionClosed(Object connectionId) {}
}
