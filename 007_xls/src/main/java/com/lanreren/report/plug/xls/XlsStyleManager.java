/*
 * Creates, for one workbook, the fonts and cell styles of the report and hands them out through
 * getters. The constructor does all the work: it registers every font and style with the given
 * workbook, so the styles belong to that workbook. Cell styles are copies of the bordered,
 * vertically centered, wrapping text style that then change fill, font or number format, while
 * sheet-level styles start from fresh styles without borders. Body fonts are 8 pt, headers 10, the
 * result 11, the title 16 and the license 7.
 */
package com.lanreren.report.plug.xls;

import com.lanreren.shared.ColorScheme;

import java.awt.Color;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Manages POI styles */
public class XlsStyleManager {

    /**
     * Workbook that owns every font and style made here.
     */
    private XSSFWorkbook workbook;

    /**
     * These colors are static and shared by all instances; dark blue fills the column headers.
     */
    private static final XSSFColor COLOR_DARK_BLUE = new XSSFColor(ColorScheme.REPORT_TITLE_BACKGROUND, new DefaultIndexedColorMap());


    /**
     * Fill color of the cover header style.
     */
    private static final XSSFColor COLOR_BEIGE = new XSSFColor(ColorScheme.REPORT_NOTE_BACKGROUND, new DefaultIndexedColorMap());

    // Base styles

    private static final XSSFColor BORDER_COLOR = new XSSFColor(ColorScheme.REPORT_TABLE_BORDER, new DefaultIndexedColorMap());

    // various styles
    private XSSFCellStyle styleCellText;
    private XSSFCellStyle styleCellLongText;
    private XSSFCellStyle styleColumnHeader;
    private XSSFCellStyle styleColumnHeaderCover;
    private XSSFCellStyle styleCellHypertext;
    private XSSFCellStyle styleCellDeleted;
    private XSSFCellStyle styleCellModified;
    private XSSFCellStyle styleCellPercent;

    private XSSFCellStyle styleSheetTitle;
    private XSSFCellStyle styleSheetLicense;
    private XSSFCellStyle styleSheetAlert;
    private XSSFCellStyle styleSheetResult;
    private XSSFCellStyle styleCellHyperError;
    private XSSFCellStyle styleCellHyperCorrect;

    // various fonts
    private XSSFFont fontError;
    /**
     * The fonts kept as fields are the ones handed out by getters; the rest stay local and reach
     * the report only through the styles that use them.
     */
    private XSSFFont fontStd;
    private XSSFFont fontBold;
    private XSSFFont fontRed;
    private XSSFFont fontUndef;


    public XSSFFont getFontStd() {
        return fontStd;
    }

    public XSSFCellStyle getStyleSheetResult() { return styleSheetResult; }


    /**
     * correctStatusColor is a packed RGB int read by java.awt.Color, for example 0x008000, and
     * only colors the correct-hyperlink font.
     */
    public XlsStyleManager(XSSFWorkbook pWorkbook, int correctStatusColor) {
        workbook = pWorkbook;

        fontStd = workbook.createFont();
        fontStd.setFontHeightInPoints((short) 8);
        fontStd.setColor(new XSSFColor(ColorScheme.REPORT_TEXT, new DefaultIndexedColorMap()));

        fontBold = workbook.createFont();
        fontBold.setFontHeightInPoints((short) 8);
        fontBold.setColor(new XSSFColor(ColorScheme.REPORT_TEXT, new DefaultIndexedColorMap()));
        fontBold.setBold(true);

        fontRed = workbook.createFont();
        fontRed.setFontHeightInPoints((short) 8);
        fontRed.setColor(new XSSFColor(ColorScheme.MESSAGE_ERROR, new DefaultIndexedColorMap()));

        fontUndef = workbook.createFont();
        fontUndef.setFontHeightInPoints((short) 8);
        fontUndef.setColor(new XSSFColor(ColorScheme.REPORT_LINK_TEXT, new DefaultIndexedColorMap()));
        fontUndef.setItalic(true);

        // Font for deleted comparison cells: standard text color, struck through.
        XSSFFont fontDel = workbook.createFont();
        fontDel.setFontHeightInPoints((short) 8);
        fontDel.setColor(new XSSFColor(ColorScheme.REPORT_TEXT, new DefaultIndexedColorMap()));
        fontDel.setStrikeout(true);

        // Font for modified cells
        XSSFFont fontModif = workbook.createFont();
        fontModif.setFontHeightInPoints((short) 8);

        // Error highlight font: bold, double underline, error color; handed out by getErrorFont.
        fontError = workbook.createFont();
        fontError.setFontHeightInPoints((short) 8);
        fontError.setBold(true);
        fontError.setUnderline(Font.U_DOUBLE);
        fontError.setColor(new XSSFColor(ColorScheme.MESSAGE_ERROR, new DefaultIndexedColorMap()));

        // The dark header font pairs with the dark blue header fill, the light one with the beige
        // cover fill.
        XSSFFont fontHeaderDark = workbook.createFont();
        fontHeaderDark.setColor(new XSSFColor(ColorScheme.REPORT_TITLE_TEXT, new DefaultIndexedColorMap()));
        fontHeaderDark.setBold(true);
        fontHeaderDark.setFontHeightInPoints((short) 10);

        XSSFFont fontHeaderLight = workbook.createFont();
        fontHeaderLight.setColor(new XSSFColor(ColorScheme.REPORT_TEXT, new DefaultIndexedColorMap()));
        fontHeaderLight.setBold(true);
        fontHeaderLight.setFontHeightInPoints((short) 10);

        XSSFFont fontTitle = pWorkbook.createFont();
        fontTitle.setColor(new XSSFColor(ColorScheme.REPORT_TEXT, new DefaultIndexedColorMap()));
        fontTitle.setBold(true);
        fontTitle.setFontHeightInPoints((short) 16);

        XSSFFont fontResult = pWorkbook.createFont();
        fontResult.setColor(new XSSFColor(ColorScheme.REPORT_TEXT, new DefaultIndexedColorMap()));
        fontResult.setFontHeightInPoints((short) 11);

        XSSFFont fontLicense = pWorkbook.createFont();
        fontLicense.setFontHeightInPoints((short) 7);
        fontLicense.setItalic(true);
        fontLicense.setColor(new XSSFColor(ColorScheme.REPORT_LINK_TEXT, new DefaultIndexedColorMap()));

        XSSFFont fontAlert = pWorkbook.createFont();
        fontAlert.setFontHeightInPoints((short) 8);
        fontAlert.setColor(new XSSFColor(ColorScheme.MESSAGE_ERROR, new DefaultIndexedColorMap()));

        XSSFFont fontHyperText = workbook.createFont();
        fontHyperText.setFontHeightInPoints((short) 8);
        fontHyperText.setColor(new XSSFColor(ColorScheme.REPORT_LINK_TEXT, new DefaultIndexedColorMap()));

        XSSFFont fontHyperError = workbook.createFont();
        fontHyperError.setFontHeightInPoints((short) 8);
        fontHyperError.setColor(new XSSFColor(ColorScheme.MESSAGE_ERROR, new DefaultIndexedColorMap()));
        fontHyperError.setUnderline(Font.U_SINGLE);

        // The only font whose color comes from the constructor argument.
        XSSFFont fontHyperCorrect = workbook.createFont();
        fontHyperCorrect.setFontHeightInPoints((short) 8);
        fontHyperCorrect.setColor( new XSSFColor(new Color(correctStatusColor), new DefaultIndexedColorMap()));
        fontHyperCorrect.setUnderline(Font.U_SINGLE);

        // basic style for cell
        styleCellText = workbook.createCellStyle();
        styleCellText.setBorderLeft(BorderStyle.THIN);
        styleCellText.setBorderRight(BorderStyle.THIN);
        styleCellText.setBorderTop(BorderStyle.THIN);
        styleCellText.setBorderBottom(BorderStyle.THIN);

        styleCellText.setLeftBorderColor(BORDER_COLOR);
        styleCellText.setRightBorderColor(BORDER_COLOR);
        styleCellText.setBottomBorderColor(BORDER_COLOR);
        styleCellText.setTopBorderColor(BORDER_COLOR);
        styleCellText.setVerticalAlignment(VerticalAlignment.CENTER);
        styleCellText.setWrapText(true);

        // The base is fully set before any copy below, so each copy starts with its borders,
        // vertical centering, wrapping and fontStd.
        styleCellText.setFont(fontStd);

        // Style for deleted cells (comparison tables)
        styleCellDeleted = styleCellText.copy();
        styleCellDeleted.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        styleCellDeleted.setFillForegroundColor(new XSSFColor(ColorScheme.REPORT_DELETED_BACKGROUND, new DefaultIndexedColorMap()));

        // Deleted cells combine the deleted background with struck-through text.
        styleCellDeleted.setFont(fontDel);

        // Style for modification cells (comparison tables)
        styleCellModified = styleCellText.copy();
        styleCellModified.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        styleCellModified.setFillForegroundColor(new XSSFColor(ColorScheme.REPORT_MODIFIED_BACKGROUND, new DefaultIndexedColorMap()));
        styleCellModified.setFont(fontModif);

        styleCellHypertext = styleCellText.copy();
        styleCellHypertext.setFont(fontHyperText);

        styleCellHyperError = styleCellText.copy();
        styleCellHyperError.setFont(fontHyperError);

        styleCellHyperCorrect = styleCellText.copy();
        styleCellHyperCorrect.setFont(fontHyperCorrect);

        // Same settings as the text style but a separate style object, so changing one does not
        // touch the other.
        styleCellLongText = styleCellText.copy();

        styleCellPercent = styleCellText.copy();
        // The "0.0%" format shows the value times 100 with one decimal, so 0.1234 appears as
        // 12.3%.
        styleCellPercent.setDataFormat(workbook.createDataFormat().getFormat("0.0%"));
        styleCellPercent.setAlignment(HorizontalAlignment.CENTER);

        styleColumnHeader = styleCellText.copy();
        styleColumnHeader.setAlignment(HorizontalAlignment.CENTER);
        styleColumnHeader.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        styleColumnHeader.setFillForegroundColor(COLOR_DARK_BLUE);
        styleColumnHeader.setFont(fontHeaderDark);
        styleColumnHeader.setWrapText(true);

        // Copies the header so it keeps centering, solid fill and borders, then swaps in the beige
        // fill and the light font.
        styleColumnHeaderCover = styleColumnHeader.copy();
        styleColumnHeaderCover.setFillForegroundColor(COLOR_BEIGE);
        styleColumnHeaderCover.setFont(fontHeaderLight);

        // Sheet-level styles start fresh, so unlike the cell styles they have no borders and no
        // wrapping.
        styleSheetTitle = pWorkbook.createCellStyle();
        styleSheetTitle.setVerticalAlignment(VerticalAlignment.CENTER);
        styleSheetTitle.setFont(fontTitle);

        styleSheetResult = pWorkbook.createCellStyle();
        styleSheetResult.setVerticalAlignment(VerticalAlignment.CENTER);
        styleSheetResult.setFont(fontResult);

        styleSheetLicense = pWorkbook.createCellStyle();
        styleSheetLicense.setVerticalAlignment(VerticalAlignment.CENTER);
        styleSheetLicense.setFont(fontLicense);

        styleSheetAlert = pWorkbook.createCellStyle();
        styleSheetAlert.setVerticalAlignment(VerticalAlignment.CENTER);
        styleSheetAlert.setFont(fontAlert);
    }

    public XSSFCellStyle getStyleSheetTitle() {
        return styleSheetTitle;
    }

    public XSSFCellStyle getStyleSheetLicense() {
        return styleSheetLicense;
    }

    public XSSFCellStyle getStyleSheetAlert() {
        return styleSheetAlert;
    }

    public XSSFCellStyle getStyleCellPercent() {
        return styleCellPercent;
    }

    public XSSFCellStyle getStyleCellDeleted() {
        return styleCellDeleted;
    }

    public XSSFCellStyle getStyleCellModified() {
        return styleCellModified;
    }

    public XSSFCellStyle getStyleCellText() {
        return styleCellText;
    }

    public XSSFCellStyle getStyleCellLongText() {
        return styleCellLongText;
    }

    /**
     * Bold, double-underlined error font for marking runs inside rich text.
     */
    public XSSFFont getErrorFont() {
        return fontError;
    }

    public XSSFCellStyle getStyleHeader() {
        return styleColumnHeader;
    }

    public XSSFCellStyle getStyleHeaderCover() {
        return styleColumnHeaderCover;
    }

    public XSSFCellStyle getStyleCellHypertext() {
        return styleCellHypertext;
    }

    public XSSFCellStyle getStyleCellHyperError() {
        return styleCellHyperError;
    }

    public XSSFCellStyle getStyleCellHyperCorrect() {
        return styleCellHyperCorrect;
    }

    public XSSFFont getFontBold() {
        return fontBold;
    }

    /**
     * Italic link-colored font; appendItemValue uses it for the "Undefined" placeholder.
     */
    public XSSFFont getFontUndef() {
        return fontUndef;
    }

    /**
     * Error-colored 8 pt font; the comment summary uses it for error statuses and missing
     * attributes.
     */
    public XSSFFont getFontRed() {
        return fontRed;
    }
}
