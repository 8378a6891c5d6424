package com.lanreren.report.common;

import com.lanreren.util.plugin.PluginInterface;

import java.io.File;

import org.jspecify.annotations.NonNull;

/** Plugin SPI for all report producers. */
public interface ReportFactoryPlugin extends PluginInterface {

    /** Stable identifiers supported by this plugin. */
    public String[] getReportIds ();

    /** Descriptors with UI ordering, default state, icons and existing-file support. */
    public ReportDescriptor[] getReportDescriptors ();

    /** Create a report generator for one report identifier. */
    public ReportInterface create(String pReportId, @NonNull ReportContext pContext);

    /** Create a report generator from an existing file. Rejected unless the plugin overrides it. */
    default public ReportInterface create(String pReportId, @NonNull ReportContext pContext, File pExistingReport) {
        // Plugins whose descriptors list existing-report extensions must override this, or
        // creating such a report throws.
        throw new UnsupportedOperationException("Report does not support an existing file: " + pReportId);
    }

}
