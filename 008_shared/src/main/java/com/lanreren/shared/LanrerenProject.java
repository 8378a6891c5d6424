/*
 * Pairs an optional project file with a PropertyContainer and offers typed reads of settings by
 * PropertyID, path helpers relative to the project folder, and message lookup. Every read goes
 * through the container. Every path helper returns null, or its input unchanged, while the project
 * is unsaved.
 */
package com.lanreren.shared;

import java.io.File;
import java.util.ResourceBundle;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A project: its file (none while unsaved) and its settings.
 */
@NullMarked
public class LanrerenProject {
	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.lanreren.shared.messages");

	private final @Nullable File projectFile;
	private final PropertyContainer properties = new PropertyContainer();

	/**
	 * Constructor.
	 *
	 * @param pProjectFile The project file, or null for an unsaved project.
	 */
	public LanrerenProject(@Nullable File pProjectFile) {
		// Stored as an absolute path so that getParent has a folder even for a bare name such as
		// "p.xml".
		projectFile = pProjectFile == null ? null : pProjectFile.getAbsoluteFile();
	}

	/**
	 * Changes a setting.
	 *
	 * @param pId The setting.
	 * @param pValue The new value.
	 */
	public void set(PropertyID pId, String pValue) {
		properties.set(pId.getStorageKey(), pValue);
	}

	public String getString(PropertyID pId) {
		// The container already holds every PropertyID key from its constructor, so the default
		// passed here applies only to a key it lacks.
		return String.valueOf(properties.getString(pId.getStorageKey(), pId.getDefault()));
	}

	public boolean getBoolean(PropertyID pId) {
		// Yields true only for "true" in any letter case; "yes" or "1" read as false.
		return Boolean.parseBoolean(getString(pId));
	}

	/**
	 * @param pKey The {@link PropertyID} name.
	 * @param pClass The enum type of the value.
	 * @return The stored value as a constant of pClass.
	 */
	public <T extends Enum<T>> T getEnum(String pKey, Class<T> pClass) {
		// Throws IllegalArgumentException if pKey names no PropertyID, or if the stored text names
		// no constant of pClass; the default "TAB" needs a constant TAB.
		return Enum.valueOf(pClass, getString(PropertyID.valueOf(pKey)));
	}

	public PropertyContainer getPropertyContainer() {
		return properties;
	}

	public @Nullable File getProjectFilePath() {
		return projectFile;
	}

	public @Nullable String getProjectFolderStr() {
		return projectFile == null ? null : projectFile.getParent();
	}

	public @Nullable String getProjectFileName() {
		return projectFile == null ? null : projectFile.getName();
	}

	/**
	 * @param pPath A path.
	 * @return The path relative to the project folder; unchanged for an unsaved project.
	 */
	public String toRelativePath(String pPath) {
		var folder = getProjectFolderStr();
		if (folder == null) {
			return pPath;
		}
		// A relative pPath is first resolved against the working directory. With folder /w/p,
		// "/w/p/docs/a.txt" gives "docs/a.txt" and "/w/b.txt" gives "../b.txt".
		return new File(folder).toPath().relativize(new File(pPath).getAbsoluteFile().toPath()).toString();
	}

	/**
	 * @param pKey A message key.
	 * @return The message in the user's language.
	 */
	public String translate(String pKey) {
		return MESSAGES.getString(pKey);
	}
}
