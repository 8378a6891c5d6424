/**
 * Markdown report plugin module.
 */
module com.lanreren.report.plug.markdown {
    // Registers the factory as a service, so a ServiceLoader lookup of ReportFactoryPlugin can
    // find it.
    provides com.lanreren.report.common.ReportFactoryPlugin
        with com.lanreren.report.plug.markdown.ReportFactoryMarkdown;
    
    requires com.lanreren.report.common;

    requires markdowngenerator;
    requires com.lanreren.data;
    requires com.lanreren.util;
}
