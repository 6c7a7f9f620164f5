/*
 * A security manager that denies everything: every check returns false whatever the arguments are.
 * It keeps no state, so connectionClosed does nothing.
 */
package com.e1c.g5rt.msgbroker;

public final class EverythingProhibitedWithoutCheck implements ISecurityManager {
	@Override
	public boolean validateUser(String usr, String pwd, Object connectionId) {
		return false;
	}

	@Override
	public boolean validateUserAndRole(
			String usr, String pwd, BrokerAddressAction checkType, String address, Object connectionId) {
		return false;
	}

	@Override
	public boolean canCreate() {
		return false;
	}

	@Override
	public boolean canDelete() {
		return false;
	}

	@Override
	public boolean canManage() {
		return false;
	}

	@Override
	public boolean canBrowse() {
		return false;
	}

	@Override
	public void connectionClosed(Object connectionId) {}
}
