/**
 * Declares the XLS report module: it provides ReportFactoryXls as a ReportFactoryPlugin service,
 * exports its package, and passes on readability of the annotation, shared, utility, POI OOXML and
 * report APIs.
 */
module com.lanreren.report.plug.xls {
	requires transitive org.jspecify;
	requires transitive com.lanreren.shared;
	requires transitive com.lanreren.util;
	requires transitive org.apache.poi.ooxml;
	requires transitive com.lanreren.report.common;
	requires com.lanreren.data;
	requires com.lanreren.llm;

	requires transitive com.lanreren.reader.common;
	requires org.apache.commons.lang3;
	requires org.apache.commons.text;
	requires org.bitbucket.cowwoc.diffmatchpatch;
	requires org.slf4j;

	provides com.lanreren.report.common.ReportFactoryPlugin with com.lanreren.report.plug.xls.ReportFactoryXls;
	exports com.lanreren.report.plug.xls;
}
