module com.lanreren.report.plug.html
{
	requires com.lanreren.report.common;
	requires com.lanreren.data;
	requires com.lanreren.util;
	// Registers ReportFactoryHtml as a ReportFactoryPlugin service for ServiceLoader discovery.
	provides com.lanreren.report.common.ReportFactoryPlugin with com.lanreren.report.plug.html.ReportFactoryHtml;
}
