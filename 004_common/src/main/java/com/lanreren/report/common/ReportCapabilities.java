/*
 * Holds the fixed capability identifier strings that descriptors pass as their capability id; the
 * private constructor keeps the class to constants only.
 */
package com.lanreren.report.common;

/** Stable capability identifiers used by report descriptors. */
public final class ReportCapabilities {
    public static final String READABLE_EXPORT = "ReportReadableExport";
    public static final String FORMAL_DOCUMENT = "ReportFormalDocument";
    public static final String MACHINE_EXCHANGE = "ReportMachineExchange";
    public static final String ADVANCED_ANALYSIS = "ReportAdvancedAnalysis";
    public static final String DEVELOPER_INTEGRATION = "ReportDeveloperIntegration";
    public static final String UNKNOWN = "ReportUnknown";

    private ReportCapabilities() {}
}
