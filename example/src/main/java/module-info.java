/**
 * Example that produces every report the way the application does.
 */
module com.lanreren.example {
	requires com.lanreren.report.common;
	// The plug-ins are in the module graph so that ServiceLoader finds their providers.
	requires com.lanreren.report.plug.html;
	requires com.lanreren.report.plug.eclipse;
	requires com.lanreren.report.plug.javaenum;
	requires com.lanreren.report.plug.markdown;
	requires com.lanreren.report.plug.reqxml;
	requires com.lanreren.report.plug.xls;
}
