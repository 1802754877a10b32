/*
 * Checks AssignmentConfiguration's typed getters against the settings that ConfigurationClient
 * reads from configuration.properties. Present keys should give their parsed values and missing
 * keys empty or zero defaults rather than exceptions. The last test gets a separate copy of the
 * class through TestSettingsOnly, so it has its own singleton built without the prefix, and it has
 * to call that copy by reflection.
 */
package de.seldelia.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AssignmentConfigurationTest {

	private final AssignmentConfiguration config = AssignmentConfiguration.getInstance();

	@Test
	public void typedGettersReadTheConfiguredValues() {
		assertEquals("jnp://localhost:1099", config.getString("clientIP"));
		assertEquals("hello", config.getString("test.string"));
		assertEquals(42, config.getInt("test.int"));
		// Delta 0 asks for an exact match, and 2.5 is exact in binary.
		assertEquals(2.5, config.getDouble("test.double"), 0);
		assertArrayEquals(new String[] {"a", "b", "c"}, config.getStringArray("test.strings"));
		assertArrayEquals(new long[] {1, 20, 300}, config.getLongArray("test.longs"));
		assertTrue(config.getBoolean("test.boolean"));
		assertTrue(config.isAssignmentActive());
		assertTrue(config.containsKey("test.string"));
		assertTrue(config.isConfigured("test.string"));
	}

	@Test
	public void missingKeysGiveTheirDefaults() {
		assertEquals("", config.getString("test.missing"));
		assertEquals(0, config.getInt("test.missing"));
		assertEquals(0, config.getDouble("test.missing"), 0);
		assertArrayEquals(new String[0], config.getStringArray("test.missing"));
		assertArrayEquals(new long[0], config.getLongArray("test.missing"));
		assertFalse(config.getBoolean("test.missing"));
		assertFalse(config.containsKey("test.missing"));
	}

	@Test
	public void thePrefixIsPutBeforeEveryKey() {
		// The test expects "test.unprefixed" to be unreadable through the prefixed lookup.
		assertEquals("", config.getString("test.unprefixed"));
		assertFalse(config.containsKey("test.unprefixed"));
	}

	@Test
	public void withoutAConfiguredPrefixTheDefaultIsUsed() throws Exception {
		ClassLoader loader = new TestSettingsOnly();
		// A direct call would return the singleton of the normally loaded class, so getInstance is
		// invoked on the isolated copy.
		Object isolated = loader.loadClass(AssignmentConfiguration.class.getName()).getMethod("getInstance").invoke(null);
		assertEquals("hello", isolated.getClass().getMethod("getString", String.class).invoke(isolated, "test.string"));
		// With only the test settings, assignment is expected to be inactive; the first test
		// expects it to be active.
		assertEquals(false, isolated.getClass().getMethod("isAssignmentActive").invoke(isolated));
	}
}
