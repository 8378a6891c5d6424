/*
 * Reads and writes registry string values by running "reg" in a child process and parsing its text
 * output. Both public methods build arguments with command and execute them with run. run turns a
 * failed start, an error exit or an interruption into null.
 */
package com.lanreren.util.helpers;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Reads and writes string values of the Windows registry by running the "reg" command. Where
 * no "reg" command runs, nothing is read or written.
 */
@NullMarked
public final class WindowsRegistryHelper {
	/** The registry roots. */
	public enum RootKey {
		/**
		 * The names feed "HKEY_" + name(), so renaming a constant changes the key path given to
		 * reg.
		 */
		LOCAL_MACHINE, CURRENT_USER
	}

	/** A value line of "reg query": four spaces, name, four spaces, type, four spaces, data. */
	private static final Pattern VALUE_LINE = Pattern.compile(" {4}(.*?) {4}REG_\\w*SZ(?: {4}(.*))?");

	private WindowsRegistryHelper() {
	}

	/**
	 * @param pRoot The registry root.
	 * @param pKey The key below the root, e.g. "SOFTWARE\Classes\Excel.Application\CurVer".
	 * @param pValueName The value name; "" for the key's default value.
	 * @return The string value, or null when it is missing or no "reg" command runs.
	 */
	public static @Nullable String getStringValue(RootKey pRoot, String pKey, String pValueName) {
		String lOutput = run(command("query", pRoot, pKey, pValueName));
		if (lOutput != null) {
			// \R also splits on CRLF, so the Windows line ends leave no stray CR for the pattern.
			for (String lLine : lOutput.split("\\R")) {
				Matcher lMatcher = VALUE_LINE.matcher(lLine);
				// \w*SZ accepts REG_SZ, REG_EXPAND_SZ and REG_MULTI_SZ; the first matching line
				// wins.
				if (lMatcher.matches()) {
					// Empty data leaves group 2 unmatched and gives "", keeping empty apart from
					// missing.
					return Objects.toString(lMatcher.group(2), "");
				}
			}
		}
		return null;
	}

	/**
	 * Writes string (REG_SZ) values, creating the key when missing.
	 *
	 * @param pRoot The registry root.
	 * @param pKey The key below the root.
	 * @param pValues The data by value name; "" names the key's default value.
	 * @return True when every value was written; false at the first failure or when no "reg"
	 *         command runs.
	 */
	public static boolean setStringValues(RootKey pRoot, String pKey, Map<String, String> pValues) {
		// One reg call per entry, in map order; values written before a failed call stay written.
		for (Map.Entry<String, String> lEntry : pValues.entrySet()) {
			List<String> lCommand = command("add", pRoot, pKey, lEntry.getKey());
			// /f overwrites an existing value without a prompt.
			lCommand.addAll(List.of("/t", "REG_SZ", "/d", lEntry.getValue(), "/f"));
			if (run(lCommand) == null) {
				return false;
			}
		}
		return true;
	}

	/** Builds "reg {query|add} HKEY_root\key /v name", with "/ve" for the default value. */
	private static List<String> command(String pVerb, RootKey pRoot, String pKey, String pValueName) {
		List<String> lCommand = new ArrayList<>(List.of("reg", pVerb, "HKEY_" + pRoot.name() + "\\" + pKey));
		lCommand.addAll(pValueName.isEmpty() ? List.of("/ve") : List.of("/v", pValueName));
		return lCommand;
	}

	/** Runs a command; returns its output, or null when it cannot run or exits with an error. */
	private static @Nullable String run(List<String> pCommand) {
		try {
			// stdout is read fully before waitFor and stderr is discarded, so the child never
			// blocks on a full pipe.
			Process lProcess = new ProcessBuilder(pCommand).redirectError(Redirect.DISCARD).start();
			String lOutput = new String(lProcess.getInputStream().readAllBytes(), Charset.defaultCharset());
			return lProcess.waitFor() == 0 ? lOutput : null;
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the exception cleared.
			Thread.currentThread().interrupt();
			return null;
		}
	}
}
