/*
 * Writes an XML file of editor templates that insert requirement coverage tags. build creates a
 * templates root, adds one generic pattern with a cursor placeholder, then one pattern per
 * filtered requirement, and the whole tree is pretty-printed through JDOM only at the end.
 * addPattern turns each pattern into two template elements that differ only in their context.
 * getCoverageEclipseTemplate builds each tag from the project's begin and end cover settings,
 * passed through RegexpHelper.reverseRegex, plus an optional version and custom tags.
 */
package com.lanreren.report.plug.eclipse;

import com.lanreren.data.outapi.Output;
import com.lanreren.data.outapi.Requirement;
import com.lanreren.report.common.RepMes;
import com.lanreren.report.common.ReportAbstract2;
import com.lanreren.report.common.ReportContext;
import com.lanreren.shared.PropertyID;
import com.lanreren.shared.LanrerenProject;
import com.lanreren.shared.RequirementAttribute;
import com.lanreren.util.helpers.RegexpHelper;
import com.lanreren.util.helpers.XmlHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.IllegalDataException;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jspecify.annotations.NonNull;

public final class ReportEclipseContentAssist extends ReportAbstract2 {

	public ReportEclipseContentAssist(@NonNull ReportContext pContext) {
		super(pContext);
	}


	/**
	 * Generate the report
	 *
	 * @param pRequirements Raw requirements available to generate the report. Cannot
	 *            be null
	 * @param pReportFile The output file. Cannot be null
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	@Override
	public void build(Output pRequirements, File pReportFile) throws IOException, XMLStreamException  {

		// main result file, closed on every way out
		try (FileOutputStream lResultFile = new FileOutputStream(pReportFile)) {
			// Create a new XMLOutputter .
			XMLOutputter sortie = new XMLOutputter(Format.getPrettyFormat());
			// All template elements hang off this root; nothing reaches the file until output
			// runs, so an exception before then leaves the file opened (created or truncated) but
			// with nothing written to it.
			Element racine = new Element("templates");
			Document document = new Document(racine);
			// The name uses an empty ID. The text puts ${cursor} where the ID goes, so the caret
			// lands there. &lt; and &gt; become < and > because the outputter escapes them again
			// when writing; otherwise they would be escaped twice.
			String patternName = getCoverageEclipseTemplate(context.project(), "", null, true, context.customCoverageTags())
					.replace("&lt;", "<")
					.replace("&gt;", ">");
			String patternText = getCoverageEclipseTemplate(context.project(), "${cursor}", null, true, context.customCoverageTags())
					.replace("&lt;", "<")
					.replace("&gt;", ">");
			// The generic pattern is the only one that carries the custom coverage tags and a
			// localized description.
			addPattern(racine, patternName, patternText, RepMes.getString("ReportEclipseContentAssist.GenericPattern"));
			// Each requirement returned here becomes one pattern pair, built with its own ID and
			// version but without custom tags.
			@NonNull Iterable<@NonNull ? extends Requirement> listByVersionmax = pRequirements.getFilteredRequirements(
					false);

			for (@NonNull Requirement r : listByVersionmax) {
				String pattern = getCoverageEclipseTemplate(context.project(), null, r, false, context.customCoverageTags());
				pattern = pattern.replace("&lt;", "<").replace("&gt;", ">");
				StringBuilder text = new StringBuilder();
				// The description is the title plus a space, then the text; a null or empty title
				// or text is just left out.
				if (r.getTitle() != null && !r.getTitle().isEmpty()) {
					text.append(r.getTitle()).append(" "); //$NON-NLS-1$
				}
				if (r.getText() != null && !r.getText().isEmpty()) {
					// Long text is cut to keep descriptions short: a 450-character text becomes
					// its first 300 characters followed by "...", 303 characters in all.
					if (r.getText().length() > 300) {
						text.append(r.getText(), 0, 300).append("..."); //$NON-NLS-1$;
					} else {
						text.append(r.getText());
					}
				}
				// Name and text are the same full tag with no ${cursor}, so choosing the template
				// inserts the finished tag as is.
				addPattern(racine, pattern, pattern, text);
			}

			sortie.output(document, lResultFile);
		} catch (IllegalDataException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * The description is escaped once and shared by both elements; the first copy targets the CDT
	 * comment template context and the second the java context, so the same tag is offered in both
	 * editors.
	 */
	private void addPattern(Element pRoot, String pPatternName, String pPatternText, CharSequence pDescription) {
		String description = XmlHelper.escapeNonPrintable(pDescription);
		Element template = new Element("template"); //$NON-NLS-1$
		template.setAttribute(new Attribute("autoinsert", "false")); //$NON-NLS-1$ //$NON-NLS-2$
		template.setAttribute(new Attribute("context", "org.eclipse.cdt.ui.text.templates.comment")); //$NON-NLS-1$ //$NON-NLS-2$
		template.setAttribute(new Attribute("deleted", "false")); //$NON-NLS-1$ //$NON-NLS-2$
		template.setAttribute(new Attribute("description", description)); //$NON-NLS-1$
		template.setAttribute(new Attribute("enabled", "true")); //$NON-NLS-1$ //$NON-NLS-2$
		template.setAttribute(new Attribute("name", pPatternName)); //$NON-NLS-1$
		template.setText(pPatternText);
		pRoot.addContent(template);
		template = new Element("template"); //$NON-NLS-1$
		template.setAttribute(new Attribute("autoinsert", "false")); //$NON-NLS-1$ //$NON-NLS-2$
		template.setAttribute(new Attribute("context", "java")); //$NON-NLS-1$ //$NON-NLS-2$
		template.setAttribute(new Attribute("deleted", "false")); //$NON-NLS-1$ //$NON-NLS-2$
		template.setAttribute(new Attribute("description", description)); //$NON-NLS-1$
		template.setAttribute(new Attribute("enabled", "true")); //$NON-NLS-1$ //$NON-NLS-2$
		template.setAttribute(new Attribute("name", pPatternName)); //$NON-NLS-1$
		template.setText(pPatternText);
		pRoot.addContent(template);
	}

	/**
	 * Fixed file-name ending that identifies this report's output.
	 */
	public @NonNull String getSuffix() {
		return "-eclipse-content-assist.xml"; //$NON-NLS-1$
	}

	/**
	 * Either pReqID or pReq must be non-null, and pReq must be non-null when pReqID is null; a
	 * non-null pReqID, even an empty one, is used instead of the requirement's ID.
	 */
	public static String getCoverageEclipseTemplate(final LanrerenProject pSettings, final String pReqID, final Requirement pReq, final boolean pAddCustomTags, List<@NonNull ? extends RequirementAttribute> customCoverageTags) {
		String requirementID=(pReqID!=null?pReqID:pReq.getID());
		String begin = RegexpHelper.reverseRegex(
			pSettings.getBoolean(PropertyID.OPTION_ADVREGEXP),
			pSettings.getString(PropertyID.BEGIN_COVER));
		String end = RegexpHelper.reverseRegex(
			pSettings.getBoolean(PropertyID.OPTION_ADVREGEXP),
			pSettings.getString(PropertyID.END_COVER));

		// Example: begin B, end E, ID R1, version prefix v, version 2, empty suffix gives BR1E,
		// then " v2", so BR1E v2; each custom tag then adds a space and its preview.
		StringBuilder templ = new StringBuilder(begin);
		templ.append(requirementID);
		templ.append(end);

		// The version part is added only when a requirement object is given, so the generic
		// pattern never has one.
		if (pReq!=null) {
			String versionPrefix = pSettings.getString(PropertyID.VERSION_COV_PREFIX);
			String versionSuffix = pSettings.getString(PropertyID.VERSION_COV_SUFFIX);
			String version = pReq.getVersionOrPrint();
			templ.append(' ').append(versionPrefix).append(version).append(versionSuffix);
		}

		if (pAddCustomTags) {
			for (RequirementAttribute lTag:customCoverageTags) {
				templ.append(' ').append(lTag.getSyntaxPreview());
			}
		}
		return templ.toString();
	}
}
