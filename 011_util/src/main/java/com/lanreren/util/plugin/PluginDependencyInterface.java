/*
 * Lets a plug-in name the jars it needs, and offers getJarsInApp to pick jars from the
 * application's jar folder by file name prefix.
 */
package com.lanreren.util.plugin;

import com.lanreren.util.helpers.JarHerper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Names the jars a plug-in needs at run time. {@link PluginLoader} looks for an implementation
 * named "PluginDependency" in each package of a plug-in jar and adds the jars it names to the
 * plug-in's class loader.
 */
@NullMarked
public interface PluginDependencyInterface {

	/**
	 * @return The URLs of the jars the plug-in needs.
	 * @throws IOException When the jars cannot be listed.
	 */
	String[] getUrlArray() throws IOException;

	/**
	 * Lists the application jars ({@link JarHerper#getBinaryPath()}) whose file names start with
	 * one of the prefixes.
	 *
	 * @param pPrefixes The file name prefixes, e.g. "poi-".
	 * @return The file URLs of the jars, sorted by name.
	 * @throws IOException When the folder cannot be listed.
	 */
	static String[] getJarsInApp(String... pPrefixes) throws IOException {
		File lFolder = JarHerper.getBinaryPath();
		// With no prefix, startsWithAny matches nothing and the result is empty.
		File[] lJars = lFolder.listFiles(f -> f.isFile() && f.getName().endsWith(".jar")
				&& StringUtils.startsWithAny(f.getName(), pPrefixes));
		// listFiles gives null when the folder is not a readable directory.
		if (lJars == null) {
			throw new IOException("Cannot list the application jars in " + lFolder);
		}
		// Files in one folder sort by name, so "poi-a.jar" precedes "poi-b.jar".
		Arrays.sort(lJars);
		// PluginLoader turns these file: URI strings back into URLs.
		return Arrays.stream(lJars).map(f -> f.toURI().toString()).toArray(String[]::new);
	}
}
