/**
 * Declares the report common module, which exports its package, passes its shared, data, reader,
 * util and JSpecify dependencies on to dependants, and loads ReportFactoryPlugin services.
 */
module com.lanreren.report.common {
    requires transitive com.lanreren.shared;
    requires transitive com.lanreren.data;
    requires transitive com.lanreren.reader.common;
    requires transitive com.lanreren.util;
    requires com.lanreren.llm;
    requires com.lanreren.nlp.common;
    requires java.desktop;
    requires transitive org.jspecify;
    requires org.apache.commons.lang3;
    requires org.apache.commons.text;
    requires org.slf4j;

    exports com.lanreren.report.common;
    uses com.lanreren.report.common.ReportFactoryPlugin;
}
