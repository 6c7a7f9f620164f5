/*
 * Gathers the callbacks that steer a message import: a message filter, a metadata reader, three
 * name transformers and two predicates for bindings and addresses. Each callback has a default
 * that accepts everything or passes names through unchanged. Null is rejected by every setter
 * except setMessageTransformer, so every getter returns a usable function. The messageTransformer
 * and addressProcessPredicate fields start as null, and their getters return a fresh accept-all
 * lambda in that case.
 */
package com.e1c.g5rt.msgbroker;

import com.e1c.g5rt.utils.common.Predicate;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;

public final class ImportOptions {
	private static final String ARGUMENT_VALUE_SHOULD_BE_NONNULL = "Argument \"value\" should be nonnull";

	private final Logger logger;
	/**
	 * Null until set. Because its setter also accepts null, passing null brings back the
	 * accept-all default.
	 */
	private BiFunction<List<String>, Map<String, Object>, Boolean> messageTransformer;
	private Consumer<XMLStreamReader> metadataReader = reader -> {};
	private UnaryOperator<String> queueBindingAddressTransformer = s -> s;
	private UnaryOperator<String> queueBindingNameTransformer = s -> s;
	private UnaryOperator<String> queueAddressBindingNameTransformer = s -> s;
	private BiFunction<String, String, Boolean> bindingProcessPredicate = (s1, s2) -> true;
	/**
	 * Null until set, and the setter refuses null, so once it is set the default never comes back.
	 */
	private Predicate<String> addressProcessPredicate;

	public ImportOptions(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Трансформер сообщений. Принимает список адресов и данные сообщения, возвращает признак того, нужно ли
	 * обрабатывать сообщение. Если трансформер не задан, подходит любое сообщение.
	 */
	public BiFunction<List<String>, Map<String, Object>, Boolean> getMessageTransformer() {
		// Logs at debug level on every call, printing "empty" when no transformer is set.
		logger.debug("MessageTransformer {}", messageTransformer == null ? "empty" : messageTransformer);
		return messageTransformer == null ? (q, p) -> true : messageTransformer;
	}

	public void setMessageTransformer(BiFunction<List<String>, Map<String, Object>, Boolean> messageTransformer) {
		this.messageTransformer = messageTransformer;
	}

	/**
	 * Читатель метаданных для очереди. Метаданные можно получить из reader. Обычно нужно проверить что имя тэга будет совпадать с тэгом, в
	 * котором мы записывали их ранее.
	 */
	public Consumer<XMLStreamReader> getMetadataReader() {
		return metadataReader;
	}

	/**
	 * Setting null would make the getter return null, so it fails fast with
	 * IllegalArgumentException instead.
	 */
	public void setMetadataReader(Consumer<XMLStreamReader> value) {
		if (value == null) {
			throw new IllegalArgumentException(ARGUMENT_VALUE_SHOULD_BE_NONNULL);
		}
		metadataReader = value;
	}

	public UnaryOperator<String> getQueueBindingAddressTransformer() {
		return queueBindingAddressTransformer;
	}

	public void setQueueBindingAddressTransformer(UnaryOperator<String> value) {
		if (value == null) {
			throw new IllegalArgumentException(ARGUMENT_VALUE_SHOULD_BE_NONNULL);
		}
		queueBindingAddressTransformer = value;
	}

	public UnaryOperator<String> getQueueBindingNameTransformer() {
		return queueBindingNameTransformer;
	}

	public void setQueueBindingNameTransformer(UnaryOperator<String> value) {
		if (value == null) {
			throw new IllegalArgumentException(ARGUMENT_VALUE_SHOULD_BE_NONNULL);
		}
		queueBindingNameTransformer = value;
	}

	public UnaryOperator<String> getQueueAddressBindingNameTransformer() {
		return queueAddressBindingNameTransformer;
	}

	public void setQueueAddressBindingNameTransformer(UnaryOperator<String> value) {
		if (value == null) {
			throw new IllegalArgumentException(ARGUMENT_VALUE_SHOULD_BE_NONNULL);
		}
		queueAddressBindingNameTransformer = value;
	}

	public BiFunction<String, String, Boolean> getBindingProcessPredicate() {
		return bindingProcessPredicate;
	}

	public void setBindingProcessPredicate(BiFunction<String, String, Boolean> value) {
		if (value == null) {
			throw new IllegalArgumentException(ARGUMENT_VALUE_SHOULD_BE_NONNULL);
		}
		bindingProcessPredicate = value;
	}

	public Predicate<String> getAddressProcessPredicate() {
		// A new lambda is made on each call while the field is unset, so two calls do not return
		// the same instance.
		return addressProcessPredicate == null ? ((s) -> true) : addressProcessPredicate;
	}

	public void setAddressProcessPredicate(Predicate<String> value) {
		if (value == null) {
			throw new IllegalArgumentException(ARGUMENT_VALUE_SHOULD_BE_NONNULL);
		}
		addressProcessPredicate = value;
	}
}
