/*
 * Finds the application folder by walking up from above the jar folder until a folder holds
 * "resources".
 */
package com.lanreren.util.helpers;

import java.io.File;

import org.jspecify.annotations.NullMarked;

/**
 * Locates the application folder.
 */
@NullMarked
public final class AppPathHelper {
	private AppPathHelper() {
	}

	/**
	 * Returns the application folder, which holds the "resources" folder: the nearest folder above
	 * the folder holding the jars ({@link JarHerper#getBinaryPath()}) that has a "resources"
	 * folder; else the parent of the jars' folder, or the current directory when it has no parent.
	 *
	 * @return The absolute application folder.
	 */
	public static File getRoot() {
		File lParent = JarHerper.getBinaryPath().getParentFile();
		// The search starts at the parent: with jars in /app/lib, the first check is
		// /app/resources. A resources folder inside /app/lib itself is never seen.
		for (File lFolder = lParent; lFolder != null; lFolder = lFolder.getParentFile()) {
			if (new File(lFolder, "resources").isDirectory()) {
				return lFolder;
			}
		}
		return lParent != null ? lParent : new File("").getAbsoluteFile();
	}
}
