/**
 * Analysis data handed to the reports: the analysed files and the requirements found in them.
 */
module com.lanreren.data {
	// Transitive, so a module reading this one can use the reader-common types without its own
	// requires.
	requires transitive com.lanreren.reader.common;
	requires transitive org.jspecify;

	exports com.lanreren.data.inapi;
	exports com.lanreren.data.outapi;
}
