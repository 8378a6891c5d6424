/**
 * Document slices and positions produced by the document readers.
 */
module com.lanreren.reader.common {
	// Transitive because CharInfo exposes java.awt.Image in its public API.
	requires transitive java.desktop;
	requires transitive org.jspecify;

	exports com.lanreren.reader.common.api;
}
