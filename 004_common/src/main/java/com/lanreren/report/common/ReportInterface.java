/*
 * Defines what a report generator provides: an optional pre-check that does nothing by default,
 * building the report from results into a file, its suffix, progress reporting and output file
 * lookup.
 */
package com.lanreren.report.common;

import com.lanreren.data.outapi.Output;
import com.lanreren.util.gui.ProgressManager;

import java.io.File;
import java.io.IOException;

import org.jspecify.annotations.NonNull;

public interface ReportInterface {

    default void check() throws Exception {
    }

    void build(Output pResults, File pFile) throws Exception;

    String getSuffix();

    void setProgress(ProgressManager pProgress);

    File getReportFile(@NonNull String pName) throws IOException;

}
