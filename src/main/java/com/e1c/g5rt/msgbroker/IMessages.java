/*
 * Localized error texts, built once into INSTANCE by LocalizableFactory from the @RuString
 * annotations. Each text holds one %s for the topic, subscription or queue name.
 */
package com.e1c.g5rt.msgbroker;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

@Localizable
public interface IMessages {
	IMessages INSTANCE = LocalizableFactory.create(IMessages.class);

	@RuString("Не существует топик: '%s'")
	String topicDoesNotExist();

	@RuString("Уже существует подписка '%s'")
	String subscriptionAlreadyExists();

	@RuString("Не существует подписка '%s'")
	String subscriptionDoesNotExists();

	@RuString("Уже существует очередь: '%s'")
	String queueAlreadyExists();

	@RuString("Не существует очередь: '%s'")
	String queueDoesNotExists();
}
