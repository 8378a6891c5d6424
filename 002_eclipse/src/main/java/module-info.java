/**
 * Declares the plugin module, exports its package and registers ReportFactoryEclipse as a
 * ReportFactoryPlugin service so ServiceLoader can find it.
 */
module com.lanreren.report.plug.eclipse {
	requires transitive org.jspecify;

	requires transitive com.lanreren.shared;
	requires com.lanreren.data;
	requires transitive com.lanreren.report.common;

	requires com.lanreren.reader.common;

	requires com.lanreren.util;
	requires jdom;

	exports com.lanreren.report.plug.eclipse;

	provides com.lanreren.report.common.ReportFactoryPlugin
		with com.lanreren.report.plug.eclipse.ReportFactoryEclipse;
}
