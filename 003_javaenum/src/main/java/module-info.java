/**
 * Declares the Java enum report plugin module, exporting its package and registering
 * ReportFactoryJavaEnum as a ReportFactoryPlugin service provider.
 */
module com.lanreren.report.plug.javaenum {
    requires transitive org.jspecify;

    // internal requirecheckerdependencies (level 1)
    requires transitive com.lanreren.shared;
    requires transitive com.lanreren.data;
    requires transitive com.lanreren.report.common;

    // internal requirecheckerdependencies (level 2)
    requires com.lanreren.reader.common;
    requires com.lanreren.util;

    // external dependencies
    requires java.compiler;
    // ReportJavaEnum builds the enum source with JavaPoet and takes SourceVersion and Modifier
    // from java.compiler.
    requires javapoet;

    exports com.lanreren.report.plug.javaenum;
    provides com.lanreren.report.common.ReportFactoryPlugin with com.lanreren.report.plug.javaenum.ReportFactoryJavaEnum;
}
