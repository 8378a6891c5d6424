/*
 * Pairs a short document identifier with its file. equals and hashCode are not overridden, so two
 * instances for the same file are distinct map keys.
 */
package com.lanreren.data.inapi;

import java.io.File;

import org.jspecify.annotations.NullMarked;

/**
 * An analysed document. Compared by identity, so a map keyed by the files of an output finds the
 * same instances that its requirements return.
 */
@NullMarked
public final class ReqFile {
	private final String id3;
	private final File file;

	/**
	 * Constructor.
	 *
	 * @param pID3 The short identifier of the document, e.g. "D01".
	 * @param pFile The document file.
	 */
	public ReqFile(String pID3, File pFile) {
		id3 = pID3;
		file = pFile;
	}

	/** @return The short identifier of the document. */
	public String getID3() {
		return id3;
	}

	/** @return The file name without its folder. */
	public String getName() {
		// Name and path come straight from the File as given, so a relative file yields a relative
		// path.
		return file.getName();
	}

	/** @return The file path. */
	public String getPath() {
		return file.getPath();
	}

	/** @return The document file. */
	public File toFile() {
		return file;
	}
}
