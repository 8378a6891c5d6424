/*
 * Describes one character of a document slice, with the layout marks the reader recorded at it:
 * section, line, table cell and bullet starts, plus an optional image. Instances are immutable and
 * set up in one constructor call. The marks are independent flags, so one character may start both
 * a line and a cell.
 */
package com.lanreren.reader.common.api;

import java.awt.Image;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * One character of a document slice with the layout marks the reader found before it.
 */
@NullMarked
public final class CharInfo {
	private final char character;
	private final boolean newSection;
	private final boolean newLine;
	private final boolean newCell;
	/**
	 * Qualifies a section or line break at this character: the break stays within the current
	 * table cell.
	 */
	private final boolean sameCell;
	private final boolean newBullet;
	private final @Nullable Image image;

	/**
	 * Constructor.
	 *
	 * @param pCharacter The character (a placeholder character for an image).
	 * @param pNewSection A new section starts at this character.
	 * @param pNewLine A new line starts at this character.
	 * @param pNewCell A new table cell starts at this character.
	 * @param pSameCell The line or section break stays inside the current table cell.
	 * @param pNewBullet A bullet item starts at this character.
	 * @param pImage The image shown at this character, or null.
	 */
	public CharInfo(char pCharacter, boolean pNewSection, boolean pNewLine, boolean pNewCell, boolean pSameCell,
			boolean pNewBullet, @Nullable Image pImage) {
		character = pCharacter;
		newSection = pNewSection;
		newLine = pNewLine;
		newCell = pNewCell;
		sameCell = pSameCell;
		newBullet = pNewBullet;
		image = pImage;
	}

	public char getCharacter() {
		return character;
	}

	public boolean isNewSection() {
		return newSection;
	}

	public boolean isNewLine() {
		return newLine;
	}

	public boolean isNewCell() {
		return newCell;
	}

	public boolean isSameCell() {
		return sameCell;
	}

	public boolean isNewBullet() {
		return newBullet;
	}

	public boolean isImage() {
		// Derived from the image field, so a character counts as an image exactly when it was
		// built with a non-null image.
		return image != null;
	}

	public @Nullable Image getImage() {
		return image;
	}
}
