package com.lanreren.report.plug.reqxml;

import com.lanreren.data.inapi.ReqFile;
import com.lanreren.data.outapi.ComputationInfo;
import com.lanreren.data.outapi.ControlError;
import com.lanreren.data.outapi.Coverage;
import com.lanreren.data.outapi.Output;
import com.lanreren.data.outapi.REQSTATUS;
import com.lanreren.data.outapi.Requirement;
import com.lanreren.reader.common.api.PositionInterface;
import com.lanreren.report.common.ReportAbstract2;
import com.lanreren.report.common.ReportContext;
import com.lanreren.util.helpers.XmlHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Create a report at XML format explaining the result of the testsuite
 *
 */
@SuppressWarnings("PMD.TooManyMethods")
public final class ReportXml extends ReportAbstract2
{
    /** Regular expression to detected invalid XML content */
    private static final Pattern INVALID_XML_CHARACTERS = Pattern.compile("[^" +
            // XML 1.0 dependend: [ \x{NULL} \x{1} \x{2} \x{3} \x{4} \x{5} \x{6} \x{7} \x{8} \x{B} \x{C} \x{E} \x{F} \x{10} \x{11} \x{12} \x{13} \x{14} \x{15} \x{16} \x{17} \x{18} \x{19} \x{1A} \x{1B} \x{1C} \x{1D} \x{1E} \x{1F} ]
            "\\x{9}\\x{A}\\x{D}\\x{20}-\\x{D7FF}\\x{E000}-\\x{FFFD}\\x{10000}-\\x{10FFFF}" +
             // invalid UTF16 code points: surrogate blocks [ \U+D800 - \U+DFFF ]
             "]");

    /** XML Writer */
    private XMLStreamWriter xmlWriter;

    /** indentation of the XML report */
    private int xmlindent;

    /**
     * Create the XML report
     *
     * @param pContext
     */
    public ReportXml(final @NonNull ReportContext pContext)
    {
        super(pContext);
    }

    /**
     * Create the XML report
     *
     * @param pRequirements result to use to create the report
     * @param pReportFile path to report
     *
     * @throws IOException in case of a problem in reading the files
     * @throws XMLStreamException in case of XML error
     */
    @Override
    public void build( final Output pRequirements, final File pReportFile )
        throws IOException, XMLStreamException
    {
        // create object output

        try (FileOutputStream lResultFile = new FileOutputStream(pReportFile);
             PrintStream lPrintStream = new PrintStream( lResultFile, true, StandardCharsets.UTF_8 );)
        {
            // create XML
            final XMLOutputFactory lXof = XMLOutputFactory.newInstance();
            // The writer encoding and the encoding in the declaration written next must agree,
            // both UTF-8.
            xmlWriter = lXof.createXMLStreamWriter(lPrintStream, "UTF-8"); //$NON-NLS-1$
            xmlWriter.writeStartDocument("UTF-8", "1.0");//$NON-NLS-1$ //$NON-NLS-2$
            // The writer adds no whitespace, so every line break and indent in this class is
            // written by hand.
            xmlWriter.writeCharacters("\n");

            // Root element; it is closed directly at the end of build, not through endElement.
            startElement( "report" ); //$NON-NLS-1$

            // license
            startElement( "license" ); //$NON-NLS-1$
            write("title", context.application().getApplicationName() + " - Coverage Computation"); //$NON-NLS-1$ //$NON-NLS-2$
            write("license", context.application().getApplicationLicence()); //$NON-NLS-1$
            write("url",context.application().getApplicationUrl()); //$NON-NLS-1$
            endElement();

            // files
            startElement( "files" ); //$NON-NLS-1$
            // Null entries and entries without a path are skipped, so fewer files may be listed
            // than getFiles() returns.
            for (final ReqFile lFile : pRequirements.getFiles())
            {
                if (lFile==null) { continue; }
                final String path = lFile.getPath();
                if (path==null) { continue; }
                startElement("file");  //$NON-NLS-1$
                write( "path", context.project().toRelativePath(path) ); //$NON-NLS-1$

                // content indicator
                try
                {
                    // Any failure, such as a missing or unreadable file, writes "-" instead of
                    // aborting the report.
                    write("CRC32", Long.valueOf(FileUtils.checksumCRC32(lFile.toFile())).toString());  //$NON-NLS-1$
                }
                catch (@SuppressWarnings("unused") final Exception e)
                {
                    write("CRC32", "-");  //$NON-NLS-1$  //$NON-NLS-2$
                }
                // File.length() gives 0 for a missing file rather than throwing.
                write("lengthBytes", Long.valueOf(lFile.toFile().length()).toString());  //$NON-NLS-1$
                endElement();
            }
            endElement();

            // rates
            startElement( "rates" ); //$NON-NLS-1$
            final ComputationInfo cinfo = pRequirements.getComputationInfo();
            write( "management_rate",  cinfo.getManagementRate().toText(1) ); //$NON-NLS-1$
            write( "coverage_rate", cinfo.getCoverageRate().toText(1) ); //$NON-NLS-1$
            endElement();

            // syntax
            startElement( "syntax" ); //$NON-NLS-1$
            write( "statement", context.statementSyntaxPreview() ); //$NON-NLS-1$
            write( "coverage",  context.coverageSyntaxPreview() ); //$NON-NLS-1$
            write( "position_filters", context.positionFilters() ); //$NON-NLS-1$
            endElement();

            // requirements
            startElement("requirements"); //$NON-NLS-1$
            // Requirements appear grouped by status, in the order REQSTATUS.list() returns.
            for (final REQSTATUS status : REQSTATUS.list())
            {
                if (status==null) { continue; }
                for (final Requirement lReq : pRequirements.getFilteredRequirementByStatus( status, true ))
                {
                    writeXmlReq(lReq);
                }
            }
            endElement();

            // end of document
            xmlWriter.writeEndElement();
            xmlWriter.writeCharacters("\n");
            xmlWriter.writeEndDocument();
            xmlWriter.flush();
            // Closing the StAX writer does not close the underlying stream; try-with-resources
            // closes the PrintStream and the file.
            xmlWriter.close();
        }
    }

    /**
     * Start an element
     *
     * @param pElement
     * @throws XMLStreamException
     */
    public void startElement(final String pElement)
        throws XMLStreamException
    {
        // xmlWriter is null until build assigns it, so these helpers only work while build runs.
        xmlWriter.writeCharacters(StringUtils.leftPad("", xmlindent)); //$NON-NLS-1$
        xmlWriter.writeStartElement(pElement);
        xmlWriter.writeCharacters("\n");
        // Indent grows after the start tag and shrinks before the end tag in endElement, so every
        // startElement needs a matching endElement. E.g. inside "report" at indent 2, "files"
        // opens at 2, its children sit at 4, and it closes at 2.
        xmlindent += 2;
    }

    /**
     * End the current element
     *
     * @throws XMLStreamException
     */
    public void endElement()
        throws XMLStreamException
    {
        xmlindent -= 2;
        xmlWriter.writeCharacters(StringUtils.leftPad("", xmlindent)); //$NON-NLS-1$
        xmlWriter.writeEndElement();
        xmlWriter.writeCharacters("\n");
    }

    /**
     * Write one tag
     *
     * @param pElement tag name
     * @param pContent tag content
     * @throws XMLStreamException
     */
    public void write(final String pElement, final CharSequence pContent)
        throws XMLStreamException
    {
        xmlWriter.writeCharacters(StringUtils.leftPad("", xmlindent)); //$NON-NLS-1$
        xmlWriter.writeStartElement(pElement);
        xmlWriter.writeCharacters(XmlHelper.escape(pContent));
        xmlWriter.writeEndElement();
        xmlWriter.writeCharacters("\n");
    }

    /**
     * write the standard coverage XML report.
     *
     * @param pRequirement requirement to report
     * @throws IOException
     * @throws XMLStreamException
     */
    public void writeXmlReq(final Requirement pRequirement)
        throws XMLStreamException, IOException
    {
        xmlWriter.writeCharacters(StringUtils.leftPad("", xmlindent)); //$NON-NLS-1$
        xmlWriter.writeStartElement("requirement"); //$NON-NLS-1$
        xmlWriter.writeAttribute("ID", pRequirement.getID()); //$NON-NLS-1$
        // A requirement without an error status throws here and aborts the whole report.
        xmlWriter.writeAttribute("status", Objects.requireNonNull(pRequirement.getErrorStatus()).title()); //$NON-NLS-1$
        xmlWriter.writeAttribute("version", pRequirement.getVersionOrPrint());  //$NON-NLS-1$
        xmlWriter.writeAttribute("management_rate", pRequirement.getManagementRate().toText(1));  //$NON-NLS-1$
        xmlWriter.writeAttribute("coverage_rate", pRequirement.getCoverageRate().toText(1));  //$NON-NLS-1$

        xmlWriter.writeCharacters("\n");
        xmlindent += 2;

        write("title", pRequirement.getTitle()); //$NON-NLS-1$
        write("texte", pRequirement.getText()); //$NON-NLS-1$

        // The attributes element is left out entirely when there are no tags.
        if (!pRequirement.getTags().isEmpty())
        {
            startElement("attributes"); //$NON-NLS-1$
            for (final String name : pRequirement.getTags())
            {
                xmlWriter.writeCharacters(StringUtils.leftPad("", xmlindent)); //$NON-NLS-1$
                xmlWriter.writeStartElement("attribute"); //$NON-NLS-1$
                // Characters XML 1.0 forbids, such as control codes other than tab, LF and CR, or
                // a lone surrogate, become spaces in both tag name and value. A valid surrogate
                // pair matches the supplementary range and is kept.
                xmlWriter.writeAttribute("name", INVALID_XML_CHARACTERS.matcher(name).replaceAll(" ") );  //$NON-NLS-1$
                xmlWriter.writeCharacters(INVALID_XML_CHARACTERS.matcher(pRequirement.getTagByID(name)).replaceAll(" "));
                xmlWriter.writeEndElement();
                xmlWriter.writeCharacters("\n");
            }
            endElement();
        }

        startElement("references"); //$NON-NLS-1$
        // Statements may be null; coverages are guarded by hasCoverage instead.
        if (pRequirement.getStatements()!=null)
        {
            for (final PositionInterface statement : pRequirement.getStatements())
            {
                if (statement==null) { continue; }
                final File file = statement.getFile();
                final String path = file.getPath();
                if (path==null) { continue; }
                xmlWriter.writeCharacters(StringUtils.leftPad("", xmlindent)); //$NON-NLS-1$
                xmlWriter.writeStartElement("position"); //$NON-NLS-1$
                xmlWriter.writeAttribute("path", context.project().toRelativePath(path) );  //$NON-NLS-1$
                xmlWriter.writeAttribute("inside", XmlHelper.escape( statement.getPosInFile()) );  //$NON-NLS-1$
                xmlWriter.writeAttribute("type", "statement"); //$NON-NLS-1$ //$NON-NLS-2$
                xmlWriter.writeEndElement();
                xmlWriter.writeCharacters("\n");
            }
        }

        // Statements and coverages share one "references" element and are told apart by the type
        // attribute.
        if (pRequirement.hasCoverage())
        {
            for (final Coverage lCoverage : pRequirement.getCoverages())
            {
                final File           file    = lCoverage.getFile();
                final String         path    = file.getPath();
                if (path==null) { continue; }
                xmlWriter.writeCharacters(StringUtils.leftPad("", xmlindent)); //$NON-NLS-1$
                xmlWriter.writeStartElement("position"); //$NON-NLS-1$
                xmlWriter.writeAttribute("path", context.project().toRelativePath(path) ); //$NON-NLS-1$
                xmlWriter.writeAttribute("inside", lCoverage.getPosInFile() ); //$NON-NLS-1$
                xmlWriter.writeAttribute("type", "coverage");  //$NON-NLS-1$//$NON-NLS-2$
                xmlWriter.writeAttribute("coverstatus", lCoverage.getStatusText() );  //$NON-NLS-1$
                xmlWriter.writeAttribute("version", lCoverage.getVersion().toString() );  //$NON-NLS-1$
                final Requirement lParentRequirement = lCoverage.getEnclosingRequirement();
                // A coverage with no enclosing requirement gets an empty inreq attribute.
                xmlWriter.writeAttribute("inreq", (lParentRequirement==null) ? "" : lParentRequirement.getID() );  //$NON-NLS-1$  //$NON-NLS-2$
                xmlWriter.writeEndElement();
                xmlWriter.writeCharacters("\n");
            }
        }
        else if (pRequirement.isLeaf())
        {
            xmlWriter.writeCharacters(StringUtils.leftPad("", xmlindent)); //$NON-NLS-1$
            xmlWriter.writeStartElement("position"); //$NON-NLS-1$
            xmlWriter.writeAttribute("name", "leaf");  //$NON-NLS-1$//$NON-NLS-2$
            xmlWriter.writeAttribute("inside", "");  //$NON-NLS-1$//$NON-NLS-2$
            xmlWriter.writeAttribute("type", "coverage");  //$NON-NLS-1$//$NON-NLS-2$
            xmlWriter.writeEndElement();
            xmlWriter.writeCharacters("\n");
        }
        endElement();

        // Errors follow "references" inside the same requirement element.
        for (final ControlError ctrl : pRequirement.getComputed().getErrors())
        {
            xmlWriter.writeCharacters(StringUtils.leftPad("", xmlindent)); //$NON-NLS-1$
            xmlWriter.writeStartElement("error"); //$NON-NLS-1$
            xmlWriter.writeAttribute("origin", ctrl.getRule().getCategory()); //$NON-NLS-1$
            xmlWriter.writeAttribute("comment", ctrl.getRule().getWorkaround()); //$NON-NLS-1$
            // Only the message goes through escapeNonPrintable; origin and comment are written as
            // returned.
            xmlWriter.writeAttribute("message", XmlHelper.escapeNonPrintable( ctrl.getMessage()));  //$NON-NLS-1$
            xmlWriter.writeEndElement();
            xmlWriter.writeCharacters("\n");
        }

        // Closes "requirement" and undoes the indent added after its start tag.
        endElement();
    }

    /**
     * Suffix of the report file
     */
    @Override
    @SuppressWarnings("PMD.LiteralsFirstInComparisons")
    public @NonNull String getSuffix()
    { return ".xml"; }
}
