/*
 * Holds the application's name, version, web site and licence text, set once in the constructor
 * and read through getters. It also turns a RuntimeError and its arguments into a thrown
 * exception.
 */
package com.lanreren.shared;

import org.jspecify.annotations.NullMarked;

/**
 * Name, version, URL and licence of the running application; raises its coded errors.
 */
@NullMarked
public class ApplicationInfo {
	/**
	 * All four values are final and non-null by default under the NullMarked scope.
	 */
	private final String name;
	private final String version;
	private final String url;
	private final String licence;

	/**
	 * Constructor.
	 *
	 * @param pName The application name.
	 * @param pVersion The application version.
	 * @param pUrl The application web site.
	 * @param pLicence The licence text.
	 */
	public ApplicationInfo(String pName, String pVersion, String pUrl, String pLicence) {
		name = pName;
		version = pVersion;
		url = pUrl;
		licence = pLicence;
	}

	public String getApplicationName() {
		return name;
	}

	public String getApplicationVersion() {
		return version;
	}

	public String getApplicationUrl() {
		return url;
	}

	public String getApplicationLicence() {
		return licence;
	}

	/**
	 * Raises a coded user error.
	 *
	 * @param pError The error.
	 * @param pArgs The values of the error message's placeholders.
	 * @throws Exception Always: the error's coded message.
	 */
	public void throwError(RuntimeError pError, String... pArgs) throws Exception {
		// Although it is declared to throw Exception, it always throws an unchecked
		// IllegalStateException carrying the text that pError.format builds from the arguments.
		throw new IllegalStateException(pError.format(pArgs));
	}
}
