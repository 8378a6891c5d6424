/*
 * Describes one report offered by a plugin, checked once at construction and unchangeable
 * afterwards. The factory registers it by id and optional command line option and sorts
 * descriptors by order, then id. A non-empty extension list marks a report built from an existing
 * report file.
 */
package com.lanreren.report.common;

import java.net.URL;
import java.util.Arrays;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Report capability descriptor supplied by plugins. */
public final class ReportDescriptor {

    private final String id;
    private final @Nullable String cliOption;
    private final String capabilityId;
    private final int order;
    private final boolean defaultReport;
    private final URL iconUrl;
    private final boolean toolbarReport;
    private final String[] existingReportExtensions;

    public ReportDescriptor(final String pId, final @Nullable String pCliOption, final String pCapabilityId, final int pOrder,
            final boolean pDefaultReport, final URL pIconUrl, final boolean pToolbarReport,
            final String... pExistingReportExtensions) {
        // A null id or capability throws NullPointerException; blank ones, such as " ", throw
        // IllegalArgumentException.
        if (Objects.requireNonNull(pId).trim().isEmpty())
            throw new IllegalArgumentException("Report id must not be empty");
        // The option may be absent, but if given it must not be blank.
        if (pCliOption != null && pCliOption.trim().isEmpty())
            throw new IllegalArgumentException("Report command line option must not be empty");
        if (Objects.requireNonNull(pCapabilityId).trim().isEmpty())
            throw new IllegalArgumentException("Report capability must not be empty");
        Objects.requireNonNull(pIconUrl);
        Objects.requireNonNull(pExistingReportExtensions);
        // Zero extensions is allowed and means the report does not read an existing file; each
        // given extension must be non-null and non-blank.
        for (final String extension : pExistingReportExtensions)
            if (extension == null || extension.trim().isEmpty())
                throw new IllegalArgumentException("Report existing file extension must not be empty");
        this.id = pId;
        this.cliOption = pCliOption;
        this.capabilityId = pCapabilityId;
        this.order = pOrder;
        this.defaultReport = pDefaultReport;
        this.iconUrl = pIconUrl;
        this.toolbarReport = pToolbarReport;
        // Copied so later changes to the caller's array do not affect the descriptor.
        this.existingReportExtensions = Arrays.copyOf(pExistingReportExtensions, pExistingReportExtensions.length);
    }

    public @NonNull String getId() { return Objects.requireNonNull(id); }

    public @Nullable String getCliOption() { return cliOption; }

    public String getCapabilityId() { return capabilityId; }

    public int getOrder() { return order; }

    public boolean isDefaultReport() { return defaultReport; }

    public URL getIconUrl() { return iconUrl; }

    public boolean isToolbarReport() { return toolbarReport; }

    public String[] getExistingReportExtensions() {
        // Returns a copy, so callers cannot change the stored extensions.
        return Arrays.copyOf(existingReportExtensions, existingReportExtensions.length);
    }

    /** Whether this descriptor creates reports from an existing report file. */
    public boolean usesExistingReport() { return existingReportExtensions.length > 0; }
}
