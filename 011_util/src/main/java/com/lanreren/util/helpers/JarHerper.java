/*
 * Finds the folder of the running code from this class's code source: the jar's folder, or the
 * class folder itself for classes outside a jar. Any failure to turn the location into a file
 * falls back to the absolute current directory.
 */
package com.lanreren.util.helpers;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

import org.jspecify.annotations.NullMarked;

/**
 * Locates the jars of the running application.
 */
@NullMarked
public final class JarHerper {
	private JarHerper() {
	}

	/**
	 * Returns the folder holding the application's jars: the folder of the jar this class was
	 * loaded from, or its class folder when it was not loaded from a jar. Falls back to the
	 * current directory when the code source is unknown.
	 *
	 * @return The absolute folder.
	 */
	public static File getBinaryPath() {
		CodeSource lSource = JarHerper.class.getProtectionDomain().getCodeSource();
		if (lSource != null && lSource.getLocation() != null) {
			try {
				File lLocation = new File(lSource.getLocation().toURI());
				// A jar location is a file, so its parent is returned; a class directory is
				// returned as is.
				return lLocation.isFile() ? lLocation.getParentFile() : lLocation;
			} catch (URISyntaxException | IllegalArgumentException e) {
				// not a file location: use the current directory
			}
		}
		return new File("").getAbsoluteFile();
	}
}
