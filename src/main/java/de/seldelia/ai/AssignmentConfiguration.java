package de.seldelia.ai;

import de.seldelia.wwt.logic.ejb.general.config.ConfigurationClient;
import de.seldelia.wwt.logic.ejb.general.config.ConfigurationParameterNotFoundException;

import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a wrapper for the {@link ConfigurationClient} and adds a prefix to every parameter used
 * in the {@link de.seldelia.ai} package. If no prefix is configured, 'de.seldelia.ai.' is used.
 * The ConfigurationClient should not be used directly, only this class.<br>
 * 
 * Note: On first use the prefix is requested from ConfigurationClient via the config parameter "PREFIX_NAME".
 * It holds the prefix-string needed in all subsequent calls to request parameters.<br>
 */
public final class AssignmentConfiguration {

	/** for logging */
	private static final Log log = LogFactory.getLog(AssignmentConfiguration.class);
	
	/** the only instance of this object */
	private static final AssignmentConfiguration INSTANCE = new AssignmentConfiguration();

	/** the configuration client to read the config items */
	private static ConfigurationClient configuration;
	
	/** the name of configuration item that holds the prefix */
	private final String PREFIX_NAME = "assignmentInterfacePrefix";

	/** the prefix (loaded once) */
	private String prefix = null;
	
	/**
	 * private constructor (singleton) - must be instantiated via getInstance()
	 */
	private AssignmentConfiguration() {
		// This runs while INSTANCE is built during class initialization. The configuration field
		// has no initializer; giving it one, even null, would overwrite this client afterwards.
		init();
	}
	
	/**
	 * @return 	the (only) instance of this object
	 */
	public static AssignmentConfiguration getInstance() {
		return INSTANCE;
	}

	/**
	 * @param key	configuration key
	 * @return		configured value (string)
	 * @see		ConfigurationClient#getParameter(String)
	 */
    public String getString(String key) {
		try {
			// The prefix is prepended to every key, e.g. with the default prefix "clientIP"
			// becomes "de.seldelia.ai.clientIP".
			return configuration.getParameter(getPrefix() + key);
		} catch (RemoteException e) {
			log.error("runs into", e);
		} catch (ConfigurationParameterNotFoundException e) {
			log.error("Cannot find parameter " + getPrefix() + key, e);
		}
		// Failures return "" instead of throwing, so callers cannot tell a missing parameter from
		// an empty value.
		return "";
	}

	/**
	 * same as {@link #getString(String)} but with int-casting
	 * 
	 * @param key:	configuration key
	 * @return 		value (int)
	 * @see		ConfigurationClient#getInteger(String)
	 */
	public int getInt(String key) {
		try {
			return configuration.getInteger(getPrefix() + key);
		} catch (RemoteException e) {
			log.error("runs into", e);
		} catch (ConfigurationParameterNotFoundException e) {
			log.error("Cannot find parameter " + getPrefix() + key, e);
		}
		// Returns 0 on failure, the same as a configured 0.
		return 0;
	}

	/**
	 * same as {@link #getString(String)} but with DOUBLE-casting
	 * 
	 * @param key:	configuration key
	 * @return 		value (double)
	 * @see		ConfigurationClient#getParameter(String)
	 */
	public double getDouble(String key) {
		try {
			// The value is read as a string and converted here, not by the configuration client.
			return Double.parseDouble(configuration.getParameter(getPrefix() + key));
		} catch (RemoteException e) {
			log.error("runs into", e);
		} catch (ConfigurationParameterNotFoundException e) {
			log.error("Cannot find parameter " + getPrefix() + key, e);
		}
		return 0;
	}

	
	/**
	 * same as {@link #getString(String)} but for string-arrays
	 * 
	 * @param key:	configuration key
	 * @return 		string values
	 * @see		ConfigurationClient#getParameterArray(String)
	 */
	public String[] getStringArray(String key) {
		try {
			return configuration.getParameterArray(getPrefix() + key);
		} catch (RemoteException e) {
			log.error("runs into", e);
		} catch (ConfigurationParameterNotFoundException e) {
			log.error("Cannot find parameter " + getPrefix() + key, e);
		}
		// Returns an empty array on failure, never null.
		return new String[0];
	}
	
	
	/**
	 * same as {@link #getString(String)} but for long-arrays
	 * 
	 * @param key:	configuration key
	 * @return 		long values
	 * @see		ConfigurationClient#getLongArray(String)
	 */
	public long[] getLongArray(String key) {
		try {
			return configuration.getLongArray(getPrefix() + key);
		} catch (RemoteException e) {
			log.error("runs into", e);
		} catch (ConfigurationParameterNotFoundException e) {
			log.error("Cannot find parameter " + getPrefix() + key, e);
		}
		return new long[0];
	}
	
	
	/**
	 * same as {@link #getString(String)} but with boolean-casting
	 * 
	 * @param key:	configuration key
	 * @return 		value (boolean)
	 * @see		ConfigurationClient#getBoolean(String)
	 */
	public boolean getBoolean(String key) {
		try {
			return configuration.getBoolean(getPrefix() + key);
		} catch (RemoteException e) {
			log.error("runs into", e);
		} catch (ConfigurationParameterNotFoundException e) {
			log.error("Cannot find parameter " + getPrefix() + key, e);
		}
		return false;
	}
	
	
	/**
	 * @return	true, if the assignment is activated
	 */
	public boolean isAssignmentActive() {
		// Reads the prefixed key "active"; a missing key means inactive.
		return getBoolean("active");
	}
	

	/**
	 * same as {@link #getString(String)}
	 * 
	 * @param key:	configuration key
	 * @return 		true, if the parameter with key is found
	 * @see		ConfigurationClient#isConfigured(String)
	 */
	public boolean isConfigured(String key) {
		try {
			// Only RemoteException is caught here; a remote failure returns false, the same as an
			// unconfigured key.
			return configuration.isConfigured(getPrefix() + key);
		} catch (RemoteException e) {
			log.error("runs into", e);
		}
		return false;
	}

	
	/**
	 * @param key:	configuration key
	 * @return 		true, if the parameter with key is found
	 * @see			#isConfigured(String)
	 */
	public boolean containsKey(String key) {
		// isConfigured adds the prefix itself
		return isConfigured(key);
	}
	
	
	/**
	 * lookup the prefix of this package in the configuration and 
	 * buffer it for subsequent calls. If it cannot be found, use the default value (code)
	 * 
	 * @return the prefix to use for config parameters used in the package de.seldelia.ai
	 */
	private String getPrefix() {
		// The prefix is looked up once under its own unprefixed name. A failed lookup caches the
		// default "de.seldelia.ai.", so the configured prefix is not tried again for the rest of the
		// process.
		if (prefix == null) {
			try {
				prefix = configuration.getParameter(PREFIX_NAME);
			} catch (RemoteException e) {
				log.error("runs into", e);
				prefix = "de.seldelia.ai.";
			} catch (ConfigurationParameterNotFoundException e) {
				log.error("runs into", e);
				prefix = "de.seldelia.ai.";
			}
		}
		return prefix;
	}


	/**
	 * Creates the configuration client used for all {@link de.seldelia.ai} package parameters
	 */
	private void init() {
		configuration = new ConfigurationClient();
	}

	
}
