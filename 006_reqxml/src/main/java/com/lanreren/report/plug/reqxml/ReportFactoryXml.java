/*
 * Exposes one XML report to the report plugin machinery: its id, its descriptor, and a factory
 * method that builds a ReportXml over the given context. The same constant id ties all three
 * together, and create rejects any other id.
 */
package com.lanreren.report.plug.reqxml;

import com.lanreren.report.common.ReportContext;
import com.lanreren.report.common.ReportDescriptor;
import com.lanreren.report.common.ReportFactoryPlugin;
import com.lanreren.report.common.ReportInterface;

import org.jspecify.annotations.NonNull;

/**
 * This class contains and return the XML report.
 * Only one report is currently available.
 *
 */
@SuppressWarnings("PMD.FieldNamingConventions")
public final class ReportFactoryXml implements ReportFactoryPlugin
{

    /**
     * Holds the id string shared by getReportIds, the descriptor and create, so the three always
     * agree.
     */
    public final class ReportIds
    {
        /** Describe the XML report */
        public static final String XML = "xml";
    }

    @Override
    public String[] getReportIds()
    {
        return new String[] { ReportIds.XML };
    }

    @Override
    public ReportDescriptor[] getReportDescriptors()
    {
        // Arguments after the id are positional, as ReportDescriptor defines them; getResource
        // returns null if the icon is not on the classpath.
        return new ReportDescriptor[] {
            new ReportDescriptor(
                ReportIds.XML, // id
                "rxml",
                "ReportMachineExchange", //$NON-NLS-1$
                30,
                false,
                ReportFactoryXml.class.getResource("/report/reqxml/report-icon-16x16.png"), //$NON-NLS-1$
                false,
                new String[0]
            )
        };
    }

    @Override
    public ReportInterface create( final String pReportId, final @NonNull ReportContext pContext )
    {
        // Constant-first equals sends a null id to the rejection branch instead of throwing
        // NullPointerException.
        if (!ReportIds.XML.equals( pReportId ))
        {
            throw new IllegalArgumentException( "Unknown XML report id: " + pReportId );
        }
        return new ReportXml( pContext );
    }
}
