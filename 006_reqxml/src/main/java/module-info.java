/**
 * Registers ReportFactoryXml as a ReportFactoryPlugin service implementation, so ServiceLoader can
 * find it.
 */
module com.lanreren.report.plug.reqxml
{
    requires transitive org.jspecify;

    // components
    requires com.lanreren.data;
    // Transitive, so dependents see the report API types.
    requires transitive com.lanreren.report.common;
    requires com.lanreren.reader.common;
    requires com.lanreren.util;

    exports com.lanreren.report.plug.reqxml;

    // report plugin
    provides com.lanreren.report.common.ReportFactoryPlugin
        with com.lanreren.report.plug.reqxml.ReportFactoryXml;
}
