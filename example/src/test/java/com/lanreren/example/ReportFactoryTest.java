package com.lanreren.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanreren.report.common.ReportDescriptor;
import com.lanreren.report.common.ReportFactory;
import com.lanreren.report.common.ReportFactoryPlugin;
import com.lanreren.util.plugin.PluginLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The registry of report plug-ins, as the application uses it. */
class ReportFactoryTest {

	private static final List<String> IDS = List.of("markdown", "html", "xml", "coverage-xls", "verification-xls",
			"verification-xls-update", "eclipse-content-assist", "java-enum");

	private static List<String> ids(ReportDescriptor[] pDescriptors) {
		return Arrays.stream(pDescriptors).map(ReportDescriptor::getId).toList();
	}

	@Test
	void listsFindsAndRefusesReports(@TempDir File pFolder) {
		ReportFactory lFactory = ReportFactory.instance();
		ReportDescriptor[] lAll = lFactory.getReportDescriptors();
		// by order (10, 20, 30, 50, 60, 70, 80, 90), then id
		assertEquals(IDS, ids(lAll));
		assertEquals(List.of("rmd", "rhtml", "rxml", "rcxls", "rsxls", "rsxlsupdate", "reca", "rjava"),
				Arrays.stream(lAll).map(ReportDescriptor::getCliOption).toList());
		assertEquals(List.of("markdown"), ids(lFactory.getDefaultReportDescriptors()));
		assertEquals(List.of("html", "coverage-xls", "verification-xls", "verification-xls-update"),
				Arrays.stream(lAll).filter(ReportDescriptor::isToolbarReport).map(ReportDescriptor::getId).toList());
		assertEquals(List.of("verification-xls-update"),
				Arrays.stream(lAll).filter(ReportDescriptor::usesExistingReport).map(ReportDescriptor::getId).toList());
		assertArrayEquals(new String[] { "xlsm", "xlsx" },
				lFactory.getReportDescriptor("verification-xls-update").getExistingReportExtensions());
		for (ReportDescriptor lDescriptor : lAll) {
			assertEquals(lDescriptor.getId(), lFactory.getReportDescriptor(lDescriptor.getId()).getId());
			assertEquals(lDescriptor.getId(), lFactory.getReportDescriptorByCliOption(lDescriptor.getCliOption()).getId());
		}

		var lContext = Example.context(pFolder);
		assertThrows(IllegalArgumentException.class, () -> lFactory.getReportDescriptor("pdf"));
		assertThrows(IllegalArgumentException.class, () -> lFactory.getReportDescriptorByCliOption("rpdf"));
		assertThrows(IllegalArgumentException.class, () -> lFactory.create("pdf", lContext));
		// the update needs an existing workbook
		assertThrows(IllegalArgumentException.class, () -> lFactory.create("verification-xls-update", lContext));
	}

	@Test
	void pluginJarsLoadTheirOwnClasses(@TempDir File pFolder) throws Exception {
		List<ReportFactoryPlugin> lPlugins = new ArrayList<>();
		new PluginLoader<ReportFactoryPlugin>(new File("target/lib"), "com\\.lanreren\\.report\\.plug\\..+jar")
				.forEach(lPlugins::add);
		// in jar name order
		assertEquals(List.of("ReportFactoryEclipse", "ReportFactoryHtml", "ReportFactoryJavaEnum", "ReportFactoryMarkdown",
				"ReportFactoryXml", "ReportFactoryXls"), lPlugins.stream().map(p -> p.getClass().getSimpleName()).toList());
		var lLoaders = new HashSet<ClassLoader>();
		for (ReportFactoryPlugin lPlugin : lPlugins) {
			// loaded from the jar by a class loader of its own, not from the module layer
			assertFalse(lPlugin.getClass().getModule().isNamed(), lPlugin.getClass().getName());
			assertNotSame(ReportFactoryPlugin.class.getClassLoader(), lPlugin.getClass().getClassLoader());
			lLoaders.add(lPlugin.getClass().getClassLoader());
		}
		assertEquals(lPlugins.size(), lLoaders.size());
		assertEquals(new TreeSet<>(IDS), new TreeSet<>(
				lPlugins.stream().flatMap(p -> Arrays.stream(p.getReportDescriptors())).map(ReportDescriptor::getId).toList()));

		// The application folder holds the jars (see the pom), so the factory prefers the jar plug-ins too.
		assertFalse(ReportFactory.instance().create("html", Example.context(pFolder)).getClass().getModule().isNamed());
	}
}
