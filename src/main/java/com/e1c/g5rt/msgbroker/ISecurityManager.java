package com.e1c.g5rt.msgbroker;

import com.e1c.annotations.Nullable;

public interface ISecurityManager {
	/**
	 * Метод для валидации логина и пароля. Такой пользователь мог бы подключиться и отправлять/получать сообщения в/из Queue.
	 *
	 * @return true если пользователь допускается
	 */
	boolean validateUser(@Nullable String usr, @Nullable String pwd, @Nullable Object connectionId);

	/**
	 * Метод для валидации пользователя и его ролей. Плох тем, что аутентификация при коннекте может успешна при одном пользователе,
	 * а затем на уровне роли не пропускать. Можно использовать только для ограничение на уровне ролей.
	 */
	boolean validateUserAndRole(
			String usr, String pwd, BrokerAddressAction checkType, String address, @Nullable Object connectionId);

	/**
	 * These operation checks take no arguments, so the decision cannot depend on the user or on
	 * the address.
	 */
	boolean canCreate();

	boolean canDelete();

	boolean canManage();

	boolean canBrowse();

	/**
	 * Called when the connection passed to the validate methods is closed.
	 */
	void connectionClosed(Object connectionId);
}
