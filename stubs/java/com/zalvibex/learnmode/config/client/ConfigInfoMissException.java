// Stand-in for the maker's configuration client, which cannot be had: thrown when a setting is missing.
package com.zalvibex.learnmode.config.client;

/** Thrown by {@link AppConfig#getHost(String)} for a host name the settings file does not hold. */
public class ConfigInfoMissException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigInfoMissException(String message) {
		super(message);
	}
}
