/*
 * Holds a report destination as a directory plus a bare file name, so a caller can add a format
 * suffix through getReportFile. One constructor splits a full path string. Another takes the
 * directory and name separately: it falls back to a literal "{projectdir}" directory and a
 * required default name, and it rejects names with reserved characters. The project-based
 * constructor expands placeholders in the OUTPUTFILE property and resolves the result against the
 * project folder.
 */
package com.lanreren.report.common;

import com.lanreren.shared.PropertyID;
import com.lanreren.shared.LanrerenProject;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class ReportPath {

    /** Directory part. */
    private Path reportPath;

    /** Strictly the file name (no directory separator). */
    private String reportName;

    public ReportPath(@Nullable String pFullPath, @Nullable String defaultName)
            throws InvalidPathException {
        // The full path is split first; for example "out/req" gives directory "out" and name
        // "req", while "req" alone has no parent and so gets the "{projectdir}" directory.
        this(extractPath(pFullPath), extractName(pFullPath), defaultName);
    }

    private static @Nullable String extractPath(@Nullable String fullPath) {
        if (fullPath == null || fullPath.isEmpty()) return null;
        Path p = Paths.get(fullPath);
        Path parent = p.getParent();
        return parent != null ? parent.toString() : null;
    }

    private static @Nullable String extractName(@Nullable String fullPath) {
        if (fullPath == null || fullPath.isEmpty()) return null;
        Path p = Paths.get(fullPath);
        Path fn = p.getFileName();
        return fn != null ? fn.toString() : null;
    }

    public ReportPath(
            @Nullable String pPath, @Nullable String pName, @Nullable String pDefReportName)
            throws InvalidPathException {
        if (pPath == null || pPath.length() == 0) {
            // The placeholder text is kept as a literal path; nothing in this class expands it.
            reportPath = Objects.requireNonNull(Paths.get("{projectdir}"));
        } else {
            reportPath = Objects.requireNonNull(Paths.get(pPath));
        }
        if (pName == null || pName.length() == 0) {
            // With no name and a null default, requireNonNull throws a NullPointerException
            // carrying this message.
            reportName =
                    Objects.requireNonNull(pDefReportName, "Default report name must be provided.");
        } else {
            reportName = pName;
        }

        // Validate filename
        var sDangerous = "[]<>:\"/\\|?*";
        // Any of these characters, both separators included, throws InvalidPathException, so the
        // name stays a single path element.
        if (StringUtils.containsAny(reportName, sDangerous)) {
            throw new InvalidPathException(reportName, sDangerous + "are not allowed.");
        }
    }

    /**
     * Build ReportPath from LanrerenProject and default report name.
     */
    public ReportPath(LanrerenProject pIn, String defaultName) throws InvalidPathException {
        String reportRaster = pIn.getString(PropertyID.OUTPUTFILE);

        /** Works even if project doesn't exists */
        String projectPathStr = pIn.getProjectFolderStr();
        String projectNameStr = pIn.getProjectFileName();
        // An unsaved project has no file name, so the translated label feeds the placeholders
        // instead; a project with no folder uses the system temporary directory.
        if (projectNameStr == null) projectNameStr = pIn.translate("common.UNSAVED");
        Path projectFilePath =
                (projectPathStr == null)
                        ? Paths.get(System.getProperty("java.io.tmpdir"))
                        : Paths.get(projectPathStr);
        var map = Placeholder.getDefault(projectFilePath, projectNameStr);
        Placeholder ph = new Placeholder().addVariable(map);
        // Placeholders are expanded before the path is split, so a placeholder value may itself
        // contain directories.
        reportRaster = ph.substitute(reportRaster);

        // We need to determine is path was given or not...
        /* 1) Get report path (if any) */
        reportPath = Objects.requireNonNull(Paths.get(reportRaster));
        // A path ending in a separator names the folder itself, and the report gets the default name.
        boolean isFolder = reportRaster.endsWith("/") || reportRaster.endsWith(File.separator);
        Path sParent = isFolder ? reportPath : reportPath.getParent();
        // A bare name or "./name" lands in the project folder; for example "req" gives directory
        // <project folder> and name "req".
        if ((sParent == null || ".".equals(sParent.toString())) && projectFilePath != null) {
            reportPath = projectFilePath;
        } else {
            if (sParent == null) {
                throw new InvalidPathException(reportRaster, "Unable to build path.");
            }
            reportPath = sParent;
        }
        // A directory that is still relative resolves against the working directory, and ".."
        // segments are collapsed.
        reportPath = Objects.requireNonNull(reportPath.toAbsolutePath().normalize());

        // For a folder such as "reports/" the name comes from the default name, which also goes
        // through placeholder expansion.
        String sName = isFolder ? "" : new File(reportRaster).getName();
        if (sName == null || sName.isEmpty()) {
            reportName = Objects.requireNonNull(ph.substitute(defaultName));
        } else {
            reportName = sName;
        }
    }

    /** Return final filename */
    public File getReportFile(String pSuffix) throws IOException {
        // The suffix is appended unchanged, so any dot must be part of it; for example directory
        // /p/reports, name "req" and suffix ".pdf" give /p/reports/req.pdf.
        return Paths.get(reportPath.toString(), reportName + pSuffix).toFile();
    }

    public String getPathStr() {
        return reportPath.toString();
    }

    public String getName() {
        return reportName;
    }

    @Override
    public String toString() {
        // Same directory and name as getReportFile, but without a suffix.
        Path path = Paths.get(reportPath.toString(), reportName);
        return Objects.requireNonNull(path.toString());
    }

    public Path getPath() {
        return reportPath;
    }
}
