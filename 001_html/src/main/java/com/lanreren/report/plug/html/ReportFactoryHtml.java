package com.lanreren.report.plug.html;

import com.lanreren.report.common.ReportContext;
import com.lanreren.report.common.ReportDescriptor;
import com.lanreren.report.common.ReportFactoryPlugin;
import com.lanreren.report.common.ReportInterface;

import org.jspecify.annotations.Nullable;

/**
 * Default HTML report plugin.
 * <p>
 * It exposes the HTML report identifier of this jar and creates the report
 * implementation on demand.
 * </p>
 */
public final class ReportFactoryHtml implements ReportFactoryPlugin
{
	/** Returns the HTML report identifiers. */
	@Override
	public String[] getReportIds()
	{
		// Must match the only id that create accepts; any other id there throws
		// IllegalArgumentException.
		return new String[]{ReportIds.HTML};
	}

	/** Returns the descriptors used by the report selection UI. */
	@Override
	public ReportDescriptor[] getReportDescriptors()
	{
		// The icon is looked up in this module's resources; getResource yields null if it is
		// missing.
		return new ReportDescriptor[]{new ReportDescriptor(ReportIds.HTML, "rhtml", "ReportReadableExport", 20, false,
			ReportFactoryHtml.class.getResource("/report/html/report-icon-16x16.png"), true, new String[0])};
	}

	/**
	 * Creates a report instance for one of the identifiers exposed by this plugin.
	 *
	 * @param pReportId report identifier
	 * @param pContext optional report context
	 * @return report instance
	 */
	@Override
	public ReportInterface create(String pReportId, @Nullable ReportContext pContext)
	{
		if(!ReportIds.HTML.equals(pReportId))
			throw new IllegalArgumentException("Unknown HTML report id: " + pReportId);
		// The context may be null and is passed on to the report unchanged.
		return new ReportHtml(pContext);
	}

	/** Contains stable ids for all variants provided by this jar. */
	public final class ReportIds
	{
		/**
		 * Changing this value changes the id under which the report is listed and created.
		 */
		public static final String HTML = "html";
	}
}
