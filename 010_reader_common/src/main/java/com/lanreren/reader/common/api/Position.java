/*
 * Records where something was found in a document: the file, an optional URI that opens it there,
 * and a readable position text, all fixed at construction.
 */
package com.lanreren.reader.common.api;

import java.io.File;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A place in an analysed document, as the readers record it.
 */
@NullMarked
public final class Position implements PositionInterface {
	private final File file;
	/**
	 * Null when no URI points at the place; under NullMarked the file and position text are never
	 * null.
	 */
	private final @Nullable String uri;
	private final String posInFile;

	/**
	 * Constructor.
	 *
	 * @param pFile The document file.
	 * @param pUri The URI of the place, or null.
	 * @param pPosInFile The readable position inside the file.
	 */
	public Position(File pFile, @Nullable String pUri, String pPosInFile) {
		file = pFile;
		uri = pUri;
		posInFile = pPosInFile;
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public @Nullable String getUri() {
		return uri;
	}

	@Override
	public String getPosInFile() {
		return posInFile;
	}
}
