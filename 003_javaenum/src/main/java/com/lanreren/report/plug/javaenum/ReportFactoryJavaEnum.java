/*
 * Plugin factory for a single report, the Java enum report. It advertises one id and one
 * descriptor for that id, and create builds a ReportJavaEnum from the given context only when
 * asked for that id.
 */
package com.lanreren.report.plug.javaenum;

import com.lanreren.report.common.ReportContext;
import com.lanreren.report.common.ReportDescriptor;
import com.lanreren.report.common.ReportFactoryPlugin;
import com.lanreren.report.common.ReportInterface;

import org.jspecify.annotations.NonNull;

public final class ReportFactoryJavaEnum implements ReportFactoryPlugin {

	// allowed reportIDS
	public final class ReportIds {
		/**
		 * Must stay the value listed by getReportIds, used in the descriptor and checked by
		 * create.
		 */
		public final static String JAVA_ENUM = "java-enum";
	}
		
	public String[] getReportIds() {
		return new String[] { ReportIds.JAVA_ENUM };
	}
	
	
	public ReportDescriptor[] getReportDescriptors() {
		return new ReportDescriptor[] { 
				// default java enum
				new ReportDescriptor( ReportIds.JAVA_ENUM, "rjava", "ReportDeveloperIntegration", 90,
						false, ReportFactoryJavaEnum.class.getResource("/report/javaenum/report-icon-16x16.png"), false,
						new String[0]),
				};
	}
	
	
	/**
	 * Any other id, null included, gets IllegalArgumentException, because equals is called on the
	 * constant rather than on pReportId.
	 */
	public ReportInterface create(String pReportId, 
			@NonNull ReportContext pContext) {
		
		// check reportID
		if(!ReportIds.JAVA_ENUM.equals(pReportId))
			throw new IllegalArgumentException("Unknown Java enum report id: " + pReportId);

		// build report
		return new ReportJavaEnum( pContext);
	}

}
