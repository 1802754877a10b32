/*
 * Defines its own copies of the de.seldelia classes from AssignmentConfiguration's code location,
 * so their static state starts fresh; it takes other classes from the parent. getResources answers
 * every name with only the test settings.
 */
package de.seldelia.ai;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;

/** Loads a fresh copy of the project's classes that sees only the test settings, which configure no prefix. */
class TestSettingsOnly extends URLClassLoader {

	private final URL testSettings = getClass().getResource("/configuration.properties");

	TestSettingsOnly() {
		super(new URL[] {AssignmentConfiguration.class.getProtectionDomain().getCodeSource().getLocation()},
				TestSettingsOnly.class.getClassLoader());
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// Other classes come from the parent, so the JMS and JUnit types stay shared with the
		// test.
		if (!name.startsWith("de.seldelia.")) {
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> loaded = findLoadedClass(name);
			return loaded != null ? loaded : findClass(name);
		}
	}

	@Override
	public Enumeration<URL> getResources(String name) {
		return Collections.enumeration(Collections.singletonList(testSettings));
	}
}
