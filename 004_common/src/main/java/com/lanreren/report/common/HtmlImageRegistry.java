/*
 * Turns images into inline SVG markup for an HTML page, scaling each to at most 250 pixels wide
 * and encoding it once as PNG. render walks a text with image positions and puts image markup
 * between the converted text pieces. image scales, encodes, hashes and registers a picture, and
 * occurrence writes the SVG. The first occurrence of a PNG carries its base64 data in a defs
 * element under an id derived from its content. Later occurrences only reference that id, so one
 * registry serves one document and the markup must keep its order.
 */
package com.lanreren.report.common;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.UnaryOperator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.apache.commons.text.StringEscapeUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/** PNG preview store shared by all objects rendered in one HTML document. */
@NullMarked
public final class HtmlImageRegistry {
    /**
     * The random UUID keeps ids from two registries apart if their output ends up on one page.
     */
    private final String prefix = "req-image-" + UUID.randomUUID() + '-';
    /**
     * Maps each id to its PNG bytes; an id is present once the occurrence carrying its data has
     * been produced.
     */
    private final Map<String, byte[]> previews = new LinkedHashMap<>();
    /**
     * Remembers the id already given to an image object; weak keys let entries vanish once the
     * image is no longer referenced elsewhere.
     */
    private final Map<Image, String> sourceIds = new WeakHashMap<>();

    /**
     * Each image key is a text index whose character is replaced by the image, so keys must rise
     * and stay within the text, or substring throws. For text "ab#c" with an image at 2, the
     * output is pText("ab"), the image markup, then pText("c").
     */
    public String render(final DocSliceTableModel.Content pContent, final UnaryOperator<String> pText) {
        final StringBuilder html = new StringBuilder();
        int startIndex = 0;
        for (final var entry : pContent.images().entrySet()) {
            html.append(pText.apply(pContent.text().substring(startIndex, entry.getKey())));
            html.append(image(entry.getValue()));
            startIndex = entry.getKey() + 1;
        }
        return html.append(pText.apply(pContent.text().substring(startIndex))).toString();
    }

    public String image(final Image pImage) {
        try {
            final int originalWidth = pImage.getWidth(null),
                    originalHeight = pImage.getHeight(null);
            // getWidth and getHeight return -1 while the size is not yet known, which leads here
            // to the fallback text.
            if (originalWidth <= 0 || originalHeight <= 0) throw new IOException("Invalid image dimensions");
            // Wide images shrink to 250 pixels keeping the aspect ratio: 1000x400 gives 250x100,
            // while 1000x1 rounds to 0 and is raised to 1. Narrower images keep their size.
            final int width = Math.min(250, originalWidth),
                    height = Math.max(1, (int) Math.round((double) originalHeight * width / originalWidth));
            final String knownId = sourceIds.get(pImage);
            // A repeated image object skips encoding and only references the id whose data an
            // earlier occurrence already emitted.
            if (knownId != null) return occurrence(knownId, width, height, null);
            final var resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            final var graphics = resized.createGraphics();
            try {
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                // drawImage returns false when not all pixels are available yet, which is treated
                // as a failure rather than writing a partial picture.
                if (!graphics.drawImage(pImage, 0, 0, width, height, null))
                    throw new IOException("Incomplete image pixels");
            } finally { graphics.dispose(); }
            final var writers = ImageIO.getImageWritersByMIMEType("image/png");
            if (!writers.hasNext()) throw new IOException("PNG encoder unavailable");
            final var writer = writers.next();
            final byte[] png;
            try (var output = new ByteArrayOutputStream();
                    var stream = new MemoryCacheImageOutputStream(output)) {
                writer.setOutput(stream);
                writer.write(null, new IIOImage(resized, null, null), writer.getDefaultWriteParam());
                stream.flush();
                png = output.toByteArray();
                if (png.length == 0) throw new IOException("Empty PNG output");
            } finally {
                writer.dispose();
                resized.flush();
            }
            // The id derives from the SHA-256 of the PNG bytes, so identical pictures from
            // different image objects share one id and one data copy.
            final String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
            var id = prefix + digest;
            // If a different PNG already holds the id, suffixes -1, -2 and so on are tried until a
            // free id or one holding the same bytes is found.
            for (int collision = 1; previews.containsKey(id) && !Arrays.equals(previews.get(id), png); collision++)
                id = prefix + digest + '-' + collision;
            final boolean first = !previews.containsKey(id);
            if (first) previews.put(id, png);
            sourceIds.put(pImage, id);
            return occurrence(id, width, height, first ? png : null);
        } catch (final IOException | RuntimeException | NoSuchAlgorithmException exception) {
            LoggerFactory.getLogger(HtmlImageRegistry.class).warn("Cannot render requirement image", exception);
            return StringEscapeUtils.escapeHtml4(RepMes.getString("commonreport.image.unavailable"));
        }
    }

    private static String occurrence(final String pId, final int pWidth, final int pHeight, final byte @Nullable [] pPng) {
        final var html = new StringBuilder(
                "<svg xmlns:xlink=\"http://www.w3.org/1999/xlink\" class=\"requirement-image\" role=\"img\" aria-label=\"");
        html.append(StringEscapeUtils.escapeHtml4(RepMes.getString("commonreport.image.preview")))
                .append("\" width=\"").append(pWidth).append("\" height=\"").append(pHeight).append("\" viewBox=\"0 0 ")
                .append(pWidth).append(' ').append(pHeight).append("\">");
        // Only the first occurrence embeds the data; the use element then references it with both
        // href and xlink:href, so viewers that read either attribute resolve it.
        if (pPng != null)
            html.append("<defs><image id=\"").append(pId).append("\" width=\"").append(pWidth)
                    .append("\" height=\"").append(pHeight).append("\" xlink:href=\"data:image/png;base64,")
                    .append(Base64.getEncoder().encodeToString(pPng)).append("\"/></defs>");
        return html.append("<use href=\"#").append(pId).append("\" xlink:href=\"#").append(pId)
                .append("\"/></svg>").toString();
    }
}
