/*
 * Base for report generators: it keeps the report context and the progress link, and resolves the
 * output file from the context's project, the report name and the suffix each subclass supplies.
 */
package com.lanreren.report.common;

import com.lanreren.data.outapi.Output;
import com.lanreren.util.gui.ProgressManager;

import java.io.File;
import java.io.IOException;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Abstract base class for all reports.
 */
public abstract class ReportAbstract2 implements ReportInterface {

    // --------------------------------------------------------
    //
    // instance members
    //
    // --------------------------------------------------------
    /** Properties */
    protected ReportContext context;
    /** Link to the GUI for the progress display. */
    protected ProgressManager progress;

    /** Resulting file. */
    protected File reportFile;

    // --------------------------------------------------------
    //
    // class methods
    //
    // --------------------------------------------------------

    /**
     * Constructor.
     *
     * @param pReportContext Report context request data.
     */
    protected ReportAbstract2(@Nullable ReportContext pReportContext) {
        // getReportFile needs a non-null context, since it reads the project from it.
        context = pReportContext;
    }

    @Override
    public abstract void build(Output pOutput, File pFile) throws Exception;

    @Override
    public abstract @NonNull String getSuffix();

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProgress(ProgressManager pProgress) {
        // Stored for subclasses to report progress while building; stays null until set.
        progress = pProgress;
    }

    @Override
    public File getReportFile(@NonNull String reportName) throws IOException {
        // The suffix comes from the subclass, so the file name follows its output format.
        return new ReportPath(context.project(), reportName).getReportFile(getSuffix());
    }
}
