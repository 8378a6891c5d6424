/*
 * Checks a report header logo and embeds it as a base64 data URI. resolve picks the file: an empty
 * path selects the bundled default artwork, and a relative path is resolved against the project
 * folder. readDataUri maps the extension to a MIME type and reads the bytes. It then measures the
 * image: an SVG through a namespace-aware DOM parse of width, height and viewBox, any other format
 * through the first matching ImageIO reader. The image is accepted only when it is 1000–1500
 * pixels wide with a width-to-height ratio from 5.7 to 6.3.
 */
package com.lanreren.report.common;

import com.lanreren.util.helpers.AppPathHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Resolves optional report logos and converts supported image files to data URIs. */
@NullMarked
public final class ReportLogo {
    /**
     * Matches an optional plus sign, then a decimal number with an optional fraction and exponent,
     * then an optional absolute unit; negative values and relative units such as em do not match.
     */
    private static final Pattern SVG_LENGTH =
            Pattern.compile(
                    "([+]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?)\\s*(px|in|cm|mm|pt|pc|q)?",
                    Pattern.CASE_INSENSITIVE);

    private ReportLogo() {}

    /** Resolves a configured logo path, or returns Lanreren's default header artwork. */
    public static File resolve(String pLogoPath, @Nullable String pProjectFolder) throws IOException {
        if (pLogoPath.isEmpty()) {
            return new File(AppPathHelper.getRoot(), "resources/Lanreren_PdfHeader_1200.svg");
        }
        var file = new File(pLogoPath);
        if (!file.isAbsolute()) {
            // With a null project folder, File(String, String) treats the child as if it stood
            // alone, so the relative path then resolves against the working directory.
            file = new File(pProjectFolder, pLogoPath);
        }
        return file;
    }

    /**
     * Reads a supported and sufficiently large SVG, PNG, JPEG or GIF, returning a data URI.
     */
    public static String readDataUri(File pFile) throws IOException {
        // lastIndexOf returns -1 when the name has no dot, so the whole name becomes the
        // extension; for example "logo" yields "logo" and is rejected as unsupported.
        var extension =
                pFile.getName().substring(pFile.getName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        var mimeType =
                switch (extension) {
                    case "png" -> "image/png";
                    case "svg" -> "image/svg+xml";
                    case "gif" -> "image/gif";
                    case "jpg", "jpeg" -> "image/jpeg";
                    default ->
                            throw new IOException("Unsupported report logo format: " + pFile);
                };
        var bytes = Files.readAllBytes(pFile.toPath());
        double width;
        double height;
        if (extension.equals("svg")) {
            try {
                // The namespace-aware factory is needed for the getLocalName and getNamespaceURI
                // test below; the features reject any DOCTYPE and block external DTD and schema
                // access.
                var factory = DocumentBuilderFactory.newDefaultNSInstance();
                factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
                factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
                var builder = factory.newDocumentBuilder();
                builder.setErrorHandler(new DefaultHandler());
                var root = builder.parse(new ByteArrayInputStream(bytes)).getDocumentElement();
                if (!"svg".equals(root.getLocalName())
                        || !"http://www.w3.org/2000/svg".equals(root.getNamespaceURI())) {
                    throw new IOException("The report logo is not an SVG image: " + pFile);
                }
                var viewWidth = 0.0;
                var viewHeight = 0.0;
                if (root.hasAttribute("viewBox")) {
                    var viewBox = root.getAttribute("viewBox").trim().split("[\\s,]+");
                    if (viewBox.length != 4) {
                        throw new IOException("Invalid SVG report logo view box: " + pFile);
                    }
                    // A non-numeric entry makes parseDouble throw NumberFormatException, which is
                    // caught below as an IllegalArgumentException; a value such as 1e400 parses to
                    // infinity and fails here.
                    for (var value : viewBox) {
                        if (!Double.isFinite(Double.parseDouble(value))) {
                            throw new IOException("Invalid SVG report logo view box: " + pFile);
                        }
                    }
                    viewWidth = Double.parseDouble(viewBox[2]);
                    viewHeight = Double.parseDouble(viewBox[3]);
                    if (viewWidth <= 0 || viewHeight <= 0) {
                        throw new IOException("Invalid SVG report logo view box: " + pFile);
                    }
                }
                // getAttribute returns an empty string for a missing attribute, and svgLength maps
                // that and any positive percentage to 0, meaning the size is derived from the
                // viewBox.
                width = svgLength(root.getAttribute("width"));
                height = svgLength(root.getAttribute("height"));
                if (width == 0 || height == 0) {
                    if (viewWidth == 0 || viewHeight == 0) {
                        throw new IOException("Missing SVG report logo dimensions: " + pFile);
                    }
                    // A missing side keeps the viewBox aspect ratio; for example height 200 with
                    // viewBox "0 0 1200 200" gives width 200 * 1200 / 200 = 1200.
                    if (width == 0 && height == 0) {
                        width = viewWidth;
                        height = viewHeight;
                    } else if (width == 0) {
                        width = height * viewWidth / viewHeight;
                    } else {
                        height = width * viewHeight / viewWidth;
                    }
                }
            } catch (ParserConfigurationException | SAXException | IllegalArgumentException e) {
                throw new IOException("Invalid SVG report logo: " + pFile, e);
            }
        } else {
            try (var input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
                if (input == null) {
                    throw new IOException("Unreadable report logo: " + pFile);
                }
                var readers = ImageIO.getImageReaders(input);
                if (!readers.hasNext()) {
                    throw new IOException("Invalid report logo image: " + pFile);
                }
                var reader = readers.next();
                try {
                    var formatName = reader.getFormatName();
                    // The detected format must match the extension, with "jpg" compared as "jpeg",
                    // so a PNG file renamed to .gif fails here.
                    if (!formatName.equalsIgnoreCase(extension.equals("jpg") ? "jpeg" : extension)) {
                        throw new IOException("Report logo content does not match its extension: " + pFile);
                    }
                    reader.setInput(input);
                    width = reader.getWidth(0);
                    height = reader.getHeight(0);
                    // Dimensions are tested before read(0), so an out-of-range image is rejected
                    // without decoding its pixels; height <= 0 is tested before the divisions.
                    if (width < 1000 || width > 1500 || height <= 0 || width / height < 5.7
                            || width / height > 6.3) {
                        throw new IOException(
                                "Report logo dimensions must be 1000–1500 pixels wide with a ratio of 5.7–6.3: "
                                        + pFile);
                    }
                    // The decoded image is discarded; decoding it fully makes truncated or corrupt
                    // pixel data fail with an IOException.
                    reader.read(0);
                } finally {
                    reader.dispose();
                }
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                throw new IOException("Invalid report logo image: " + pFile, e);
            }
        }
        // This shared test is the only size check for SVG; for example 1200 by 200 gives ratio 6.0
        // and passes, while 1200 by 300 gives 4.0 and fails.
        if (!Double.isFinite(width)
                || !Double.isFinite(height)
                || width < 1000
                || width > 1500
                || height <= 0
                || width / height < 5.7
                || width / height > 6.3) {
            throw new IOException(
                    "Report logo dimensions must be 1000–1500 pixels wide with a ratio of 5.7–6.3: "
                            + pFile);
        }
        return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Converts an SVG width or height to CSS pixels at 96 per inch; blank input or a positive
     * percentage returns 0.
     */
    private static double svgLength(String pLength) throws IOException {
        if (pLength.isBlank()) {
            return 0;
        }
        if (pLength.trim().endsWith("%")) {
            // A malformed number throws NumberFormatException, which readDataUri turns into an
            // IOException.
            var percentage = Double.parseDouble(pLength.trim().substring(0, pLength.trim().length() - 1));
            if (Double.isFinite(percentage) && percentage > 0) {
                return 0;
            }
            throw new IOException("Invalid SVG report logo dimension: " + pLength);
        }
        var matcher = SVG_LENGTH.matcher(pLength.trim());
        if (!matcher.matches()) {
            throw new IOException("Invalid SVG report logo dimension: " + pLength);
        }
        // A length without a unit counts as pixels; the unit is lowercased because the pattern
        // ignores case, so "MM" and "mm" reach the same branch.
        var unit = matcher.group(2) == null ? "px" : matcher.group(2).toLowerCase(Locale.ROOT);
        var value = Double.parseDouble(matcher.group(1));
        var multiplier =
                switch (unit) {
                    // For example "12.5in" gives 12.5 * 96 = 1200 pixels, and "90pt" gives 90 * 96
                    // / 72 = 120.
                    case "in" -> 96;
                    case "cm" -> 96 / 2.54;
                    case "mm" -> 96 / 25.4;
                    case "pt" -> 96 / 72.0;
                    case "pc" -> 16;
                    case "q" -> 96 / 101.6;
                    default -> 1;
                };
        var result = value * multiplier;
        // A zero length such as "0px" and an overflow to infinity are rejected, so any returned
        // value is positive and finite.
        if (!Double.isFinite(result) || result <= 0) {
            throw new IOException("Invalid SVG report logo dimension: " + pLength);
        }
        return result;
    }
}
