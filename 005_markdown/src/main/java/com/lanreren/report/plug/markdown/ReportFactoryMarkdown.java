/*
 * Plugin factory that advertises exactly one report id, markdown, with its descriptor, and builds
 * a ReportTxt for that id while rejecting any other.
 */
package com.lanreren.report.plug.markdown;

import com.lanreren.report.common.ReportContext;
import com.lanreren.report.common.ReportDescriptor;
import com.lanreren.report.common.ReportFactoryPlugin;
import com.lanreren.report.common.ReportInterface;

import org.jspecify.annotations.NonNull;

/**
 * Creates Markdown reports.
 */
public final class ReportFactoryMarkdown implements ReportFactoryPlugin {

    @Override
    public String [] getReportIds() {
        return new String [] {
                ReportIds.MARKDOWN
        };
    }

    @Override
    public ReportDescriptor [] getReportDescriptors() {
        // The icon is looked up as a classpath resource from the root; getResource yields null if
        // the image is absent.
        return new ReportDescriptor []{
                new ReportDescriptor(ReportIds.MARKDOWN,
                        "rmd",
                        "ReportReadableExport",
                        10,
                        true,
                        ReportFactoryMarkdown.class.getResource("/report/markdown/report-icon-16x16.png"),
                        false,
                        new String[0])
        };
    }


    /**
     * Holds the single id shared by getReportIds, the descriptor and create, so all three stay in
     * step.
     */
    public final class ReportIds {
        public static final String MARKDOWN = "markdown";
    }

    @Override
    public ReportInterface create(String pReportId, @NonNull ReportContext pContext) {
        // Calling equals on the constant makes a null id take this branch and throw instead of
        // failing with a NullPointerException.
        if (!ReportIds.MARKDOWN.equals(pReportId)) {
            throw new IllegalArgumentException("Unknown Markdown report id: " + pReportId);
        }
        return new ReportTxt(pContext);
    }

}
