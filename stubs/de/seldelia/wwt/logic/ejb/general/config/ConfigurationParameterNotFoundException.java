package de.seldelia.wwt.logic.ejb.general.config;

/**
 * Stand-in for the server's exception of the same name: a configuration parameter is not configured.
 */
public class ConfigurationParameterNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationParameterNotFoundException(String key) {
		super("configuration parameter not found: " + key);
	}
}
