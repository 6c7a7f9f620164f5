/*
 * Holds the validated settings for the embedded broker: the instance name, data directory and
 * in-memory URL, an optional TCP endpoint, redelivery timing, dead-letter and expiry addresses,
 * and size limits. Two constructors cover an in-memory setup with fixed defaults and a fuller
 * setup with a TCP endpoint, state-check period and logger name. Both check every argument before
 * they assign a field. Every field is fixed after construction except the two journal sizes, which
 * stay null until their setters are called. Most getters are package-private, so only classes in
 * this package can read the redelivery, address and network values.
 */
package com.e1c.g5rt.msgbroker;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.e1c.g5rt.utils.common.G5Strings;
import com.google.common.base.Preconditions;

import java.nio.file.Path;

public final class ArtemisEmbeddedServerConfig {
	private final String host;
	private final int port;
	private final long redeliveryDelay;
	private final double redeliveryDelayMultiplier;
	private final long maxRedeliveryDelay;
	private final int maxDeliveryAttempts;
	private final String deadLetterAddress;
	private final String expiryAddress;
	private final boolean enabledTCP;
	private final Path dataDirectory;
	private final String inMemoryUrl;

	private final String instanceName;
	private final long stateCheckPeriod;
	private final String loggerName;
	private final long maxSizeBytes;
	private Integer journalFileSize;
	private Integer journalFilesPoolSize;

	/**
	 * In-memory-only form: TCP is off, host is null, port is -1, stateCheckPeriod is 0 and
	 * loggerName is null, whatever the broker later does with them.
	 */
	public ArtemisEmbeddedServerConfig(
		String instanceName,
		Path dataDirectory,
		String inMemoryUrl,
		long redeliveryDelay,
		double redeliveryDelayMultiplier,
		long maxRedeliveryDelay,
		int maxDeliveryAttempts,
		String deadLetterAddress,
		String expiryAddress) {
		// All checks run before any assignment, so a failed check throws out of the constructor
		// and no object exists.
		G5Preconditions.checkIsNotNullOrEmpty(instanceName);
		G5Preconditions.checkArgumentNotNull(dataDirectory);
		G5Preconditions.checkIsNotNullOrEmpty(inMemoryUrl);
		G5Preconditions.checkIsNotNullOrBlank(expiryAddress, "expiryAddress should be nonempty string");
		G5Preconditions.checkIsNotNullOrBlank(deadLetterAddress, "deadLetterAddress should be nonempty string");
		Preconditions.checkArgument(redeliveryDelay > 0, "redeliveryDelay should be positive");
		// -1 is the one non-positive value allowed; 0 and every other negative value fail with
		// IllegalArgumentException.
		Preconditions.checkArgument(maxDeliveryAttempts > 0 || maxDeliveryAttempts == -1, "maxDeliveryAttempts should be positive or -1");
		Preconditions.checkArgument(redeliveryDelayMultiplier > 0, "redeliveryDelayMultiplier should be positive");
		Preconditions.checkArgument(maxRedeliveryDelay > 0, "maxRedeliveryDelay should be positive");

		this.instanceName = instanceName;
		this.host = null;
		this.port = -1;
		this.enabledTCP = false;
		this.redeliveryDelay = redeliveryDelay;
		this.redeliveryDelayMultiplier = redeliveryDelayMultiplier;
		this.maxRedeliveryDelay = maxRedeliveryDelay;
		this.maxDeliveryAttempts = maxDeliveryAttempts;
		this.deadLetterAddress = deadLetterAddress;
		this.expiryAddress = expiryAddress;
		this.dataDirectory = dataDirectory;
		this.inMemoryUrl = inMemoryUrl;
		this.stateCheckPeriod = 0;
		this.loggerName = null;
		// 300 * 1024 * 1024 = 314572800 bytes. The long literal keeps the product in long
		// arithmetic.
		maxSizeBytes = 300l /*MB*/ * 1024 * 1024;
	}

	/**
	 * Unlike the shorter form, this one never checks stateCheckPeriod, and loggerName may be null.
	 */
	public ArtemisEmbeddedServerConfig(
		String instanceName,
		Path dataDirectory,
		String inMemoryUrl,
		String host,
		int port,
		boolean enabledTCP,
		long redeliveryDelay,
		double redeliveryDelayMultiplier,
		long maxRedeliveryDelay,
		int maxDeliveryAttempts,
		String deadLetterAddress,
		String expiryAddress,
		long stateCheckPeriod,
		@Nullable String loggerName) {
		G5Preconditions.checkIsNotNullOrEmpty(instanceName);
		G5Preconditions.checkArgumentNotNull(dataDirectory);
		G5Preconditions.checkIsNotNullOrEmpty(inMemoryUrl);
		// Host and port are checked only when enabledTCP is true. With TCP off, port 0 and a null
		// host are accepted and stored as given.
		Preconditions.checkArgument(!enabledTCP || (port >= 1 && port <= 65535), "port should be between 1 and 65535");
		Preconditions.checkArgument(!enabledTCP || !G5Strings.isNullOrBlank(host), "host should be nonempty string");
		G5Preconditions.checkIsNotNullOrBlank(expiryAddress, "expiryAddress should be nonempty string");
		G5Preconditions.checkIsNotNullOrBlank(deadLetterAddress, "deadLetterAddress should be nonempty string");
		Preconditions.checkArgument(redeliveryDelay > 0, "redeliveryDelay should be positive");
		Preconditions.checkArgument(maxDeliveryAttempts > 0 || maxDeliveryAttempts == -1, "maxDeliveryAttempts should be positive or -1");
		Preconditions.checkArgument(redeliveryDelayMultiplier > 0, "redeliveryDelayMultiplier should be positive");
		Preconditions.checkArgument(maxRedeliveryDelay > 0, "maxRedeliveryDelay should be positive");

		this.instanceName = instanceName;
		this.host = host;
		this.port = port;
		this.enabledTCP = enabledTCP;
		this.redeliveryDelay = redeliveryDelay;
		this.redeliveryDelayMultiplier = redeliveryDelayMultiplier;
		this.maxRedeliveryDelay = maxRedeliveryDelay;
		this.maxDeliveryAttempts = maxDeliveryAttempts;
		this.deadLetterAddress = deadLetterAddress;
		this.expiryAddress = expiryAddress;
		this.dataDirectory = dataDirectory;
		this.inMemoryUrl = inMemoryUrl;
		this.stateCheckPeriod = stateCheckPeriod;
		this.loggerName = loggerName;
		// This form stores -1 rather than the 300 MB size the in-memory form sets.
		maxSizeBytes = -1;
	}

	/**
	 * Prints the network, redelivery, address and URL values only; instanceName, stateCheckPeriod,
	 * loggerName, maxSizeBytes and the journal sizes are left out.
	 */
	@Override
	public String toString() {
		return "ArtemisEmbeddedServerConfig{" + "dataDirectory=" + dataDirectory + ", host='" + host + '\''
				+ ", port=" + port + ", enabledTCP=" + enabledTCP + ", redeliveryDelay=" + redeliveryDelay
				+ ", redeliveryDelayMultiplier=" + redeliveryDelayMultiplier + ", maxRedeliveryDelay=" + maxRedeliveryDelay
				+ ", maxDeliveryAttempts=" + maxDeliveryAttempts + ", deadLetterAddress='" + deadLetterAddress + '\'' + ", expiryAddress='"
				+ expiryAddress + '\'' + ", inMemoryURL=" + getInMemoryUrl() + '}';
	}

	String getHost() {
		return host;
	}

	int getPort() {
		return port;
	}

	Path getDataDirectory() {
		return dataDirectory;
	}

	long getRedeliveryDelay() {
		return redeliveryDelay;
	}

	double getRedeliveryDelayMultiplier() {
		return redeliveryDelayMultiplier;
	}

	long getMaxRedeliveryDelay() {
		return maxRedeliveryDelay;
	}

	int getMaxDeliveryAttempts() {
		return maxDeliveryAttempts;
	}

	String getDeadLetterAddress() {
		return deadLetterAddress;
	}

	String getExpiryAddress() {
		return expiryAddress;
	}

	String getInMemoryUrl() {
		return inMemoryUrl;
	}

	boolean isEnabledTCP() {
		return enabledTCP;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public long getStateCheckPeriod() {
		return stateCheckPeriod;
	}

	public String getLoggerName() {
		return loggerName;
	}

	public long getMaxSizeBytes() {
		return maxSizeBytes;
	}

	@Nullable
	public Integer getJournalFileSize() {
		return journalFileSize;
	}

	/**
	 * Takes a primitive int, so once a value is set this setter cannot put the field back to null.
	 */
	public void setJournalFileSize(int journalFileSize) {
		this.journalFileSize = journalFileSize;
	}

	@Nullable
	public Integer getJournalFilesPoolSize() {
		return journalFilesPoolSize;
	}

	/**
	 * Accepts null, which puts the pool size back to its unset state.
	 */
	public void setJournalFilesPoolSize(@Nullable Integer journalFilesPoolSize) {
		this.journalFilesPoolSize = journalFilesPoolSize;
	}
}
