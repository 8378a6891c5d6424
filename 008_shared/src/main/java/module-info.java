/**
 * Settings, application information, colours and coded errors shared by the whole application.
 */
module com.lanreren.shared {
	// Transitive, so modules reading this one also read java.desktop, which provides
	// java.awt.Color.
	requires transitive java.desktop;
	requires transitive org.jspecify;

	exports com.lanreren.shared;
}
