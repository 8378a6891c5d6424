/*
 * Registers three spreadsheet report ids and turns an id into a report object. getReportIds and
 * getReportDescriptors list the same three ids in the same order. The descriptors add 16x16 icons
 * loaded as classpath resources and, for the update report only, the accepted extensions xlsm and
 * xlsx. The two-argument create builds the coverage and plain verification reports. The update
 * report needs an existing file, so only the three-argument create builds it, and that method
 * hands every other id to the interface default.
 */
package com.lanreren.report.plug.xls;

import com.lanreren.report.common.ReportContext;
import com.lanreren.report.common.ReportDescriptor;
import com.lanreren.report.common.ReportFactoryPlugin;
import com.lanreren.report.common.ReportInterface;

import java.io.File;
import java.util.Objects;

import org.jspecify.annotations.NonNull;

public final class ReportFactoryXls implements ReportFactoryPlugin {
	/** Report ids provided by this plugin. */
	public final class ReportIds {
		public static final String COVERAGE_XLS = "coverage-xls";
		public static final String VERIFICATION_XLS = "verification-xls";
		public static final String VERIFICATION_XLS_UPDATE = "verification-xls-update";
	}

	@Override
	public String[] getReportIds() {
		return new String[] { ReportIds.COVERAGE_XLS, ReportIds.VERIFICATION_XLS, ReportIds.VERIFICATION_XLS_UPDATE };
	}

	@Override
	public ReportDescriptor[] getReportDescriptors() {
		// getResource returns null when an icon file is not on the classpath, and that null is
		// what the descriptor then receives.
		return new ReportDescriptor[] {
			new ReportDescriptor(ReportIds.COVERAGE_XLS, 
					"rcxls", "ReportAdvancedAnalysis", 50, false,
					this.getClass().getResource("/report/xls/coverage-icon-16x16.png"), 
					true),
			
			new ReportDescriptor(ReportIds.VERIFICATION_XLS, 
					"rsxls", "ReportAdvancedAnalysis", 60, false,
					this.getClass().getResource("/report/xls/verification-icon-16x16.png"), 
					true),
			
			new ReportDescriptor(ReportIds.VERIFICATION_XLS_UPDATE, 
					"rsxlsupdate", "ReportAdvancedAnalysis", 70,
					false, 
					this.getClass().getResource("/report/xls/verification-update-icon-16x16.png"),
					true, 
					new String[] { "xlsm",  "xlsx" }),
		};
	}
	
	@Override
	public ReportInterface create(String pReportId, @NonNull ReportContext pContext) {
		// equals is called on the constant, so a null id matches no branch and ends in the
		// unknown-id exception.
		if (ReportIds.COVERAGE_XLS.equals(pReportId)) {
			return new ReportCoverageTableXlsx(pContext);
		}
		if (ReportIds.VERIFICATION_XLS.equals(pReportId)) {
			return new ReportVerification(pContext);
		}
		// Reaching this branch means the caller skipped the file argument that the update report
		// needs.
		if (ReportIds.VERIFICATION_XLS_UPDATE.equals(pReportId)) {
			// Unexpected, use create method with existing report argument.
			throw new IllegalArgumentException("Existing report required for XLS verification update");
		}
		throw new IllegalArgumentException("Unknown XLS report id: " + pReportId);
	}
	
	@Override
	public ReportInterface create(String pReportId, @NonNull ReportContext pContext, File pExistingReport) {
		// requireNonNull makes a missing existing report fail here with a NullPointerException
		// rather than later inside the report.
		if (ReportIds.VERIFICATION_XLS_UPDATE.equals(pReportId)) {
			// Note: It is user error to use verification update on template.
			// It is reported by check() via HelperXls.isVerificationReport.
			return new ReportVerificationUpdate(pContext, Objects.requireNonNull(pExistingReport));
		}
		// Every other id, coverage and plain verification included, goes to ReportFactoryPlugin's
		// default create.
		return ReportFactoryPlugin.super.create(pReportId, pContext, pExistingReport);
	}
}
