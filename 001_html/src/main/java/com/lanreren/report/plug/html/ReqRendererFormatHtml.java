package com.lanreren.report.plug.html;

import com.lanreren.data.outapi.REQSTATUS;
import com.lanreren.data.outapi.Requirement;
import com.lanreren.reader.common.api.DocSlice;
import com.lanreren.report.common.DocSliceTableHtml;
import com.lanreren.report.common.HtmlImageRegistry;
import com.lanreren.report.common.ReqRendererFormat;
import com.lanreren.report.common.StringWithFormat;
import com.lanreren.report.common.TableFormatting;
import com.lanreren.util.helpers.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

/** Renders report content as HTML fragments. */
public class ReqRendererFormatHtml implements ReqRendererFormat
{
	/**
	 * All top-level output is appended to this caller-owned buffer; nothing here clears it.
	 */
	private StringBuilder str;

	class HtBullet implements BulletList
	{
		private StringBuilder buf = new StringBuilder("<ul class=\"rc-bullet-list\">");

		StringBuilder build()
		{
			// Appends the closing tag to the list's own buffer on every call, so each list should
			// be added only once.
			return this.buf.append("</ul>");
		}

		@Override
		public BulletList addLine(Line pLine)
		{
			// Only lines from this renderer's createLine are accepted; other Line types throw
			// ClassCastException.
			this.buf.append("<li>").append(((HtLine)pLine).build()).append("</li>");
			return this;
		}
	}

	class HtTable implements Table
	{
		private StringBuilder sb;
		private String tableId;
		private List<String[]> rows = new ArrayList<>();

		@SuppressWarnings("null")
		HtTable(String pTableId, Object... pHeaderTitles)
		{
			// A null or blank id becomes "-"; the id attribute is written only for a non-blank id.
			this.tableId = value(pTableId);
			this.sb = new StringBuilder();
			this.sb.append("<table");
			if(!StringHelper.isBlank(pTableId))
				this.sb.append(" id=\"").append(escapeAttribute(pTableId)).append('"');
			this.sb.append(" class=\"rc-table");
			if("coverages".equals(this.tableId))
				this.sb.append(" compact-table");
			this.sb.append("\">");
			this.sb.append("<thead><tr>");
			for(var lTitle : pHeaderTitles)
				this.sb.append("<th>").append(escapeHtmlText(value(lTitle))).append("</th>");
			this.sb.append("</tr></thead><tbody>");
		}

		@SuppressWarnings("null")
		@Override
		public Table addRow(Object... pColumns)
		{
			this.sb.append("<tr>");
			String[] lRow = new String[pColumns.length];
			for(int i = 0; i < pColumns.length; i++)
			{
				var lColumn = pColumns[i];
				// Cells are stored already formatted, so the attribute and statement layouts reuse
				// this escaped text without escaping it again.
				lRow[i] = formatCell(lColumn);
				this.sb.append("<td>").append(lRow[i])
					.append("</td>");
			}
			this.rows.add(lRow);
			this.sb.append("</tr>");
			return this;
		}

		@Override
		public Table addRowHighlight(Object... pColumns)
		{
			// There is no separate highlight styling; a highlighted row renders like any other.
			return this.addRow(pColumns);
		}

		public StringBuilder build()
		{
			return this.sb.append("</tbody></table>");
		}

		@SuppressWarnings("null")
		public StringBuilder buildAttributeTable()
		{
			List<String[]> lAttributes = new ArrayList<>(this.rows);
			// The rates come from the requirement of the latest section heading; before any
			// heading they show "-".
			addRequirementAttribute(lAttributes, "Management Rate",
				currentRequirement == null ? "-" : currentRequirement.getManagementRate().toText(1));
			addRequirementAttribute(lAttributes, "Coverage Rate",
				currentRequirement == null ? "-" : currentRequirement.getCoverageRate().toText(1));
			StringBuilder lTable = new StringBuilder("<table class=\"rc-table attribute-table\"><tbody>");
			// Two attributes per row: 3 caller rows plus the 2 rates give 5 entries, laid out as 3
			// rows with an empty last cell.
			for(int i = 0; i < lAttributes.size(); i += 2)
			{
				lTable.append("<tr>");
				appendAttributeCell(lTable, lAttributes.get(i));
				if(i + 1 < lAttributes.size())
					appendAttributeCell(lTable, lAttributes.get(i + 1));
				else
					lTable.append("<td></td>");
				lTable.append("</tr>");
			}
			return lTable.append("</tbody></table>");
		}

		@SuppressWarnings("null")
		public StringBuilder buildStatementList()
		{
			StringBuilder lList = new StringBuilder("<ul class=\"rc-bullet-list statement-list\">");
			for(var lRow : this.rows)
			{
				// Each row becomes one item holding the first column, a space, then the second;
				// further columns are ignored.
				lList.append("<li><span class=\"statement-label\">Statement:</span> ");
				if(lRow.length > 0)
					lList.append(lRow[0]);
				if(lRow.length > 1)
					lList.append(' ').append(lRow[1]);
				lList.append("</li>");
			}
			return lList.append("</ul>");
		}

		boolean isAttributeTable()
		{
			return "attributes".equals(this.tableId);
		}

		boolean isStatementTable()
		{
			return "statements".equals(this.tableId);
		}
	}
	class HtLine implements Line
	{
		private StringBuilder buf = new StringBuilder();

		@Override
		public Line addText(String pText)
		{
			this.buf.append(escapeHtmlText(pText));
			return this;
		}
		
		@Override
		public Line addHyperlink(Requirement pReq)
		{
			this.buf.append("<a href=\"#").append(computeAnchor(pReq)).append("\">")
				.append(escapeHtmlText(pReq.getID())).append("</a>");
			return this;
		}
		
		@Override
		public Line addItalic(String pText)
		{
			this.buf.append("<em>").append(escapeHtmlText(pText)).append("</em>");
			return this;
		}

		StringBuilder build()
		{
			return this.buf;
		}
	}
	
	class HtUri implements Uri
	{
		private String uri;
		
		HtUri(String pPath, String pText)
		{
			this.uri = new StringBuilder("<a href=\"").append(escapeAttribute(pPath)).append("\">")
				.append(escapeHtmlText(pText)).append("</a>").toString();
		}
		@Override
		public String toString()
		{
			return this.uri;
		}
	}
	HtmlImageRegistry images = new HtmlImageRegistry();
	/**
	 * Set by addReqSectionHighlight and read by attribute tables built after it.
	 */
	private Requirement currentRequirement;
	private final TableFormatting tableFormatting;

	/** Creates a renderer writing to the given buffer. */
	public ReqRendererFormatHtml(StringBuilder pBuffer)
	{
		this(pBuffer, TableFormatting.TAB);
	}

	public ReqRendererFormatHtml(StringBuilder pBuffer, TableFormatting pTableFormatting)
	{
		// The table formatting is only used for blocks rendered from a DocSlice.
		this.str = pBuffer;
		this.tableFormatting = pTableFormatting;
	}

	/** @see ReqRendererFormat#addTable(ReqRendererFormat.Table) */
	@Override
	public void addTable(Table pTable)
	{
		// Only tables from this renderer's createTable are accepted; other Table types throw
		// ClassCastException.
		var lTable = (HtTable)pTable;
		// Attribute and statement tables ignore the HTML built row by row and use their own
		// layout; all other ids use build().
		if(lTable.isAttributeTable())
			this.str.append(lTable.buildAttributeTable()).append('\n');
		else if(lTable.isStatementTable())
			this.str.append(lTable.buildStatementList()).append('\n');
		else
			this.str.append(lTable.build()).append('\n');
	}

	/** @see ReqRendererFormat#createTable(String pTableId, Object...) */
	@Override
	public Table createTable(String pTableId, Object... pHeaderTitles)
	{
		return new HtTable(pTableId, pHeaderTitles);
	}

	/** @see ReqRendererFormat#addBlock(java.lang.String) */
	@Override
	public void addBlock(String pText)
	{
		this.str.append("<div class=\"rc-text-block\">")
			.append(escapeHtmlText(pText)).append("</div>");
	}

	/** @see ReqRendererFormat#addReqSubSection(java.lang.String) */
	@Override
	public void addReqSubSection(String pTitle)
	{
		this.str.append("<h4>").append(escapeHtmlText(pTitle)).append("</h4>\n");
	}

	/** @see ReqRendererFormat#addLine(java.lang.String) */
	@Override
	public void addLine(String pText)
	{
		this.str.append("<p>").append(escapeHtmlText(pText)).append("</p>\n");
	}

	/** @see ReqRendererFormat#addLine(ReqRendererFormat.Line) */
	@Override
	public void addLine(Line pLine)
	{
		this.str.append("<p>").append(((HtLine)pLine).build()).append("</p>\n");
	}

	/** @see ReqRendererFormat#createLine() */
	@Override
	public Line createLine()
	{
		return new HtLine();
	}
	
	@Override
	public Uri createUri(String pPath, String pText)
	{
		return new HtUri(pPath, pText);
	}

	/** @see ReqRendererFormat#addBulletList(ReqRendererFormat.BulletList) */
	@Override
	public void addBulletList(BulletList pBulletList)
	{
		this.str.append(((HtBullet)pBulletList).build());
	}

	/** @see ReqRendererFormat#createBulletList() */
	@Override
	public BulletList createBulletList()
	{
		return new HtBullet();
	}

	/** @see ReqRendererFormat#addReqSectionHighlight(Requirement) */
	@Override
	public void addReqSectionHighlight(Requirement pReq)
	{
		this.currentRequirement = pReq;
		REQSTATUS lStatus = pReq.getErrorStatus();
		// The heading id comes from the same computeAnchor as every requirement link, so those
		// links resolve to this heading.
		this.str.append("<h3 id=\"").append(computeAnchor(pReq)).append("\">")
			.append("<span class=\"requirement-title\"><svg class=\"requirement-icon\" aria-hidden=\"true\"><use href=\"#")
			.append(ReportHtml.REQUIREMENT_ICON_SYMBOL_ID).append("\"></use></svg>")
			.append(escapeHtmlText(reqSectionName(pReq))).append("</span>")
			.append("<span class=\"status-badge status-")
			.append(lStatus == null ? "warning" : ReportHtml.statusClass(lStatus)).append("\">")
			.append(escapeHtmlText(lStatus == null ? "-" : lStatus.title())).append("</span>")
			.append("</h3>\n");
	}

	/** @see ReqRendererFormat#addBlockHighlight(java.lang.String) */
	@Override
	public void addBlockHighlight(@NonNull String pText)
	{
		this.addBlock(pText);
	}

	/** @see ReqRendererFormat#addBlockHighlight(java.lang.String, DocSlice) */
	@Override
	public void addBlockHighlight(@NonNull String pText, DocSlice pSlice)
	{
		// Slices are rendered through DocSliceTableHtml with the same text escaping and this
		// renderer's shared image registry.
		this.str.append(DocSliceTableHtml.of(pText, pSlice, this.tableFormatting, ReqRendererFormatHtml::escapeHtmlText,
			"<div class=\"rc-text-block\">", "</div>", "<div class=\"rc-text-block\">", "</div>", this.images));
	}

	private static void addRequirementAttribute(List<String[]> pAttributes, String pName, String pValue)
	{
		pAttributes.add(new String[]{escapeHtmlText(pName), escapeHtmlText(value(pValue))});
	}

	private static void appendAttributeCell(StringBuilder pBuilder, String[] pAttribute)
	{
		pBuilder.append("<td><span class=\"attribute-label\">");
		if(pAttribute.length > 0)
			pBuilder.append(toDisplayLabel(pAttribute[0]));
		pBuilder.append(":</span> ");
		if(pAttribute.length > 1)
			pBuilder.append(pAttribute[1]);
		pBuilder.append("</td>");
	}

	private static String toDisplayLabel(String pLabel)
	{
		StringBuilder lLabel = new StringBuilder(pLabel.length());
		boolean lNextUpper = true;
		for(int i = 0; i < pLabel.length(); i++)
		{
			char c = pLabel.charAt(i);
			if(Character.isLetter(c))
			{
				// "IN/OUT-type" becomes "In/Out-Type"; a letter after any other non-letter, such
				// as a digit or '_', is lowercased.
				lLabel.append(lNextUpper ? Character.toUpperCase(c) : Character.toLowerCase(c));
				lNextUpper = false;
			}
			else
			{
				lLabel.append(c);
				lNextUpper = c == ' ' || c == '/' || c == '-';
			}
		}
		return lLabel.toString();
	}

	public static String computeAnchor(String pTitle)
	{
		// "Req 1.2 Title" becomes "user-content-req-12-title": the '.' is removed and spaces
		// become '-'.
		String lAnchor = pTitle.trim().toLowerCase();
		// Keeps tab, U+00A0 to U+00FF, Latin letters, space, '_', digits and '-'; every other
		// character is removed.
		lAnchor = lAnchor.replaceAll("[^\\x09\\xA0-\\xFF\\p{IsLatin} _0-9-]", "");
		lAnchor = lAnchor.replaceAll("[ \\t\\xA0]", "-");

		return "user-content-" + lAnchor;
	}

	public static String computeAnchor(Requirement pReq)
	{
		return computeAnchor(ReqRendererFormat.staticReqSectionName(pReq));
	}

	static String escapeHtmlText(String pText)
	{
		if(pText == null)
			return "";
		// Word joiners are turned into newlines first so the loop below renders them as <br>.
		String lText = normalizeSameCellNewLines(pText);
		StringBuilder lBuilder = new StringBuilder(lText.length());
		for(int i = 0; i < lText.length(); i++)
			appendEscaped(lBuilder, lText.charAt(i), true);
		return lBuilder.toString();
	}

	static String escapeAttribute(String pText)
	{
		// Attribute values never get <br>; newlines and carriage returns are dropped.
		if(pText == null)
			return "";
		StringBuilder lBuilder = new StringBuilder(pText.length());
		for(int i = 0; i < pText.length(); i++)
			appendEscaped(lBuilder, pText.charAt(i), false);
		return lBuilder.toString();
	}

	private static String value(Object pValue)
	{
		// Null and blank values both render as "-", so empty cells stay visible.
		if(pValue == null)
			return "-";
		String lText = pValue.toString();
		if(StringHelper.isBlank(lText))
			return "-";
		return lText;
	}

	@SuppressWarnings("null")
	private static String formatCell(Object pValue)
	{
		// HtUri text is already escaped when built, so it is passed through unchanged.
		if(pValue instanceof HtUri)
			return pValue.toString();
		if(pValue instanceof Requirement)
		{
			Requirement lReq = (Requirement)pValue;
			return new StringBuilder("<a href=\"#").append(computeAnchor(lReq)).append("\">")
				.append(escapeHtmlText(lReq.getID())).append("</a>").toString();
		}
		return escapeHtmlText(value(pValue));
	}

	/** Replaces each word joiner marker, together with a directly following line break, by a newline. */
	private static String normalizeSameCellNewLines(String pText)
	{
		StringBuilder lText = new StringBuilder(pText.length());
		int i = 0;
		while(i < pText.length())
		{
			if(pText.charAt(i) == StringWithFormat.SAME_CELL_NEWLINE_MARKER)
			{
				lText.append('\n');
				i++;
				// A marker at line end also consumes the following CRLF or LF, so "a", marker,
				// CRLF, "b" yields "a\nb": one break, not two.
				if(i < pText.length() && pText.charAt(i) == '\r')
					i++;
				if(i < pText.length() && pText.charAt(i) == '\n')
					i++;
			}
			else
				lText.append(pText.charAt(i++));
		}
		return lText.toString();
	}

	private static void appendEscaped(StringBuilder pOut, char pChar, boolean pBreakLines)
	{
		switch(pChar)
		{
		case '&':
			pOut.append("&amp;");
			break;
		case '<':
			pOut.append("&lt;");
			break;
		case '>':
			pOut.append("&gt;");
			break;
		case '"':
			pOut.append("&quot;");
			break;
		case '\'':
			pOut.append("&#39;");
			break;
		case '\n':
			// In text mode a newline becomes <br>; in attribute mode it is dropped.
			if(pBreakLines)
				pOut.append("<br>");
			break;
		// Carriage returns are always dropped, so a CRLF pair produces a single <br>.
		case '\r':
			break;
		default:
			pOut.append(pChar);
		}
	}

}
