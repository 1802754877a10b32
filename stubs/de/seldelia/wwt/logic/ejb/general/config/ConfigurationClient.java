package de.seldelia.wwt.logic.ejb.general.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Stand-in for the server's configuration service client. It reads its parameters from every
 * properties file "configuration.properties" on the classpath; array values are comma-separated.
 */
public class ConfigurationClient {

	private static final String RESOURCE = "configuration.properties";

	private final Properties parameters = new Properties();

	public ConfigurationClient() {
		try {
			Enumeration<URL> resources = ConfigurationClient.class.getClassLoader().getResources(RESOURCE);
			while (resources.hasMoreElements()) {
				try (InputStream in = resources.nextElement().openStream()) {
					parameters.load(in);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("cannot read " + RESOURCE, e);
		}
	}

	public String getParameter(String key) throws RemoteException, ConfigurationParameterNotFoundException {
		String value = parameters.getProperty(key);
		if (value == null) {
			throw new ConfigurationParameterNotFoundException(key);
		}
		return value.trim();
	}

	public int getInteger(String key) throws RemoteException, ConfigurationParameterNotFoundException {
		return Integer.parseInt(getParameter(key));
	}

	public boolean getBoolean(String key) throws RemoteException, ConfigurationParameterNotFoundException {
		return Boolean.parseBoolean(getParameter(key));
	}

	public String[] getParameterArray(String key) throws RemoteException, ConfigurationParameterNotFoundException {
		String value = getParameter(key);
		return value.isEmpty() ? new String[0] : Arrays.stream(value.split(",")).map(String::trim).toArray(String[]::new);
	}

	public long[] getLongArray(String key) throws RemoteException, ConfigurationParameterNotFoundException {
		return Arrays.stream(getParameterArray(key)).mapToLong(Long::parseLong).toArray();
	}

	public boolean isConfigured(String key) throws RemoteException {
		return parameters.containsKey(key);
	}
}
