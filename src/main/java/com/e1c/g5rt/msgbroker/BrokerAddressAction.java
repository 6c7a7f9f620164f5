package com.e1c.g5rt.msgbroker;

/**
 * Перечисление доступных действий с адресами
 */
public enum BrokerAddressAction
{
	/**
	 * Отправка сообщений в адрес
	 */
	SEND,
	/**
	 * Подписка на адрес
	 */
	CONSUME;
}
