/*
 * Exercises ReportFactory's registration rules, reaching its constructor and register method
 * through reflection. Descriptors are indexed by id and by CLI option. A repeated id from the same
 * plug-in class is skipped, while a repeated id from another class, or a repeated option, throws.
 * Listings are sorted by order, then by id. Each test starts from a fresh factory, so
 * registrations never carry over between tests.
 */
package com.lanreren.report.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReportFactoryTest {

	/** Plug-in with fixed descriptors that counts the reports it creates. */
	static class PluginA implements ReportFactoryPlugin {
		/**
		 * Returned as is, so the factory holds these same instances and the tests can compare them
		 * with assertSame.
		 */
		private final ReportDescriptor[] descriptors;
		/**
		 * Counts create calls on this plug-in, showing which plug-in the factory kept for an id.
		 */
		int created;

		PluginA(ReportDescriptor... pDescriptors) {
			descriptors = pDescriptors;
		}

		@Override
		public String[] getReportIds() {
			return Arrays.stream(descriptors).map(ReportDescriptor::getId).toArray(String[]::new);
		}

		@Override
		public ReportDescriptor[] getReportDescriptors() {
			return descriptors;
		}

		@Override
		public ReportInterface create(String pReportId, ReportContext pContext) {
			created++;
			// No report object is needed; the tests only check which plug-in was asked.
			return null;
		}
	}

	/** Another class, so a shared id is a conflict. */
	static class PluginB extends PluginA {
		PluginB(ReportDescriptor... pDescriptors) {
			super(pDescriptors);
		}
	}

	private ReportFactory factory;

	@BeforeEach
	void createFactory() throws Exception {
		// Runs before every test, so each test registers into an empty factory.
		var lConstructor = ReportFactory.class.getDeclaredConstructor();
		lConstructor.setAccessible(true);
		factory = lConstructor.newInstance();
	}

	private void register(ReportFactoryPlugin pPlugin) throws Exception {
		var lMethod = ReportFactory.class.getDeclaredMethod("register", ReportFactoryPlugin.class);
		lMethod.setAccessible(true);
		try {
			lMethod.invoke(factory, pPlugin);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper, so assertThrows sees the exception that register
			// itself threw, such as IllegalStateException.
			throw (Exception) e.getCause();
		}
	}

	/**
	 * All descriptors share the caption and icon; only the id, option, order and default flag
	 * change between tests.
	 */
	private static ReportDescriptor descriptor(String pId, String pCli, int pOrder, boolean pDefault)
			throws Exception {
		return new ReportDescriptor(pId, pCli, "cap", pOrder, pDefault, new URL("file:/x.png"), false);
	}

	@Test
	void sameIdFromSameClassKeepsFirstFactory() throws Exception {
		var lFirst = new PluginA(descriptor("html", "-html", 1, true));
		var lSecond = new PluginA(descriptor("html", "-web", 2, false));
		register(lFirst);
		// Both plug-ins are PluginA, so the second "html" is dropped without error. Its option
		// -web is never indexed, and create goes to the first plug-in.
		register(lSecond);

		assertEquals("-html", factory.getReportDescriptor("html").getCliOption());
		assertThrows(IllegalArgumentException.class, () -> factory.getReportDescriptorByCliOption("-web"));
		factory.create("html", null);
		assertEquals(1, lFirst.created);
		assertEquals(0, lSecond.created);
	}

	@Test
	void sameIdFromOtherClassThrows() throws Exception {
		register(new PluginA(descriptor("html", "-html", 1, true)));

		// PluginB lists xls before html, and html is already owned by a PluginA.
		assertThrows(IllegalStateException.class,
				() -> register(new PluginB(descriptor("xls", "-xls", 1, true), descriptor("html", null, 1, true))));
		// descriptors of the plug-in registered before the conflict stay
		assertEquals("xls", factory.getReportDescriptorByCliOption("-xls").getId());
	}

	@Test
	void duplicateCliOptionThrows() throws Exception {
		register(new PluginA(descriptor("html", "-h", 1, true)));
		// A clash of options throws even when the ids differ, both between plug-ins and between
		// two descriptors of one plug-in.
		assertThrows(IllegalStateException.class, () -> register(new PluginB(descriptor("help", "-h", 1, true))));
		assertThrows(IllegalStateException.class,
				() -> register(new PluginA(descriptor("a", "-a", 1, true), descriptor("b", "-a", 1, true))));
	}

	@Test
	void unknownIdOrOptionThrows() throws Exception {
		register(new PluginA(descriptor("html", "-html", 1, true)));
		assertThrows(IllegalArgumentException.class, () -> factory.getReportDescriptor("xls"));
		assertThrows(IllegalArgumentException.class, () -> factory.getReportDescriptorByCliOption("-xls"));
		// create also refuses an id that no plug-in registered.
		assertThrows(IllegalArgumentException.class, () -> factory.create("xls", null));
	}

	@Test
	void descriptorsSortByOrderThenId() throws Exception {
		var lB = descriptor("b", "-b", 1, true);
		var lA = descriptor("a", "-a", 2, false);
		var lC = descriptor("c", null, 1, true);
		var lD = descriptor("d", "-d", 0, false);
		// The expected order is d (order 0), then b and c (both order 1, sorted by id), then a
		// (order 2), whatever the registration order or plug-in.
		register(new PluginA(lC, lA));
		register(new PluginB(lB, lD));

		assertArrayEquals(new ReportDescriptor[] { lD, lB, lC, lA }, factory.getReportDescriptors());
		// The defaults keep the same sort, so b comes before c.
		var lDefaults = factory.getDefaultReportDescriptors();
		assertEquals(2, lDefaults.length);
		assertSame(lB, lDefaults[0]);
		assertSame(lC, lDefaults[1]);
	}
}
