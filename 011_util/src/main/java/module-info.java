/**
 * Helpers, GUI types and the plug-in loader shared by the Lanreren modules.
 */
module com.lanreren.util {
	// Transitive, so modules reading this one also read these libraries without their own
	// requires.
	requires transitive org.apache.commons.io;
	requires transitive org.apache.commons.lang3;
	requires transitive java.xml;
	requires transitive org.jspecify;

	exports com.lanreren.util.helpers;
	exports com.lanreren.util.gui;
	exports com.lanreren.util.plugin;
}
