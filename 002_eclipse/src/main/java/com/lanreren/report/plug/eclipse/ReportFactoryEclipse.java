/*
 * Plugin factory for one report kind, the Eclipse content assist export. It gives that report's
 * ID, describes it, and builds a ReportEclipseContentAssist for it.
 */
package com.lanreren.report.plug.eclipse;

import com.lanreren.report.common.ReportContext;
import com.lanreren.report.common.ReportDescriptor;
import com.lanreren.report.common.ReportFactoryPlugin;
import com.lanreren.report.common.ReportInterface;

import org.jspecify.annotations.NonNull;

public final class ReportFactoryEclipse implements ReportFactoryPlugin {

	/**
	 * Holds the report ID string shared by the list of IDs, the descriptor and create.
	 */
	public final class ReportIds {

		public static final String ECLIPSE_CONTENT_ASSIST = "eclipse-content-assist"; //$NON-NLS-1$

	}

	@Override
	public String[] getReportIds() {
		return new String[] {
				ReportIds.ECLIPSE_CONTENT_ASSIST
		};
	}

	@Override
	public ReportDescriptor[] getReportDescriptors() {
		// The descriptor's icon is loaded from the classpath; getResource yields null if the image
		// is not packaged.
		return new ReportDescriptor[] {
				new ReportDescriptor(
						ReportIds.ECLIPSE_CONTENT_ASSIST,
						"reca", //$NON-NLS-1$
						"ReportDeveloperIntegration", //$NON-NLS-1$
						80,
						false,
						ReportFactoryEclipse.class.getResource("/report/eclipse/report-icon-16x16.png"), //$NON-NLS-1$
						false,
						new String[0])
		};
	}

	@Override
	public ReportInterface create(String pReportId, @NonNull ReportContext pContext) {
		// Any other ID, null included, is rejected, since equals on the constant returns false for
		// it.
		if (!ReportIds.ECLIPSE_CONTENT_ASSIST.equals(pReportId)) {
			throw new IllegalArgumentException("Unknown Eclipse report id: " + pReportId); //$NON-NLS-1$
		}
		return new ReportEclipseContentAssist(pContext);
	}

}
