/**
 * Selection of the AI features used by the analysis.
 */
module com.lanreren.llm {
	// Exports the levels; the module needs nothing beyond java.base.
	exports com.lanreren.llm;
}
