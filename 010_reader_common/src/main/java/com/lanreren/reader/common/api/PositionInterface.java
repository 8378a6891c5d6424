package com.lanreren.reader.common.api;

import java.io.File;

import org.jspecify.annotations.Nullable;

/**
 * A place in an analysed document.
 */
public interface PositionInterface {

	/** @return The document file. */
	File getFile();

	/** @return The URI that opens the document at this place (file:, http or .pdf#), or null. */
	@Nullable String getUri();

	/** @return The readable position inside the file, e.g. a page or line. */
	String getPosInFile();
}
