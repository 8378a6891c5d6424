package com.lanreren.report.common;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;

/**
 * Object that handles placeholders.
 *
 */
public class Placeholder {

    /** Name to be enclosed in {braces} as expression for the project name. */
    public final static String VAR_PROJECTNAME = "{projectname}";

    /** Name to be enclosed in {braces} as expression for the temporary directory. */
    public final static String VAR_TEMP = "{temp}";

    /** Name to be enclosed in {braces} as expression for the project directory. */
    public final static String VAR_PROJECTDIR = "{projectdir}";

    /** Name to be enclosed in {braces} as expression for a date string (yyyy-MM-dd). */
    public final static String VAR_DATE = "{date}";

    /** Name to be enclosed in {braces} as expression for a time string (HH-mm-ss). */
    public final static String VAR_TIME = "{time}";

    private final static String SUFFIX = "}";
    private final static String PREFIX = "{";
    /**
     * Names are stored without braces; a later value replaces an earlier one with the same name.
     */
    private HashMap<String, String> values = new HashMap<>();

    /**
     * Add a set of variables.
     * @param pMap Map with name/value pairs.
     * @return This.
     */
    public Placeholder addVariable (Map<String, String> pMap) {
        // Existing names are overwritten by the map's values.
        values.putAll(pMap);
        return this;
    }

    /**
     * Add a new variable.
     * @param pName The name
     * @param pValue The value
     */
    public void addVariable (String pName, String pValue) {
        values.put(pName, pValue);
    }

    /**
     * Get a map preloaded with the default placeholder values.
     * @param pCoverProjectPath The path to the project.
     * @param pCoverProjectName The name of the project file.
     * @return The map with name/value pairs.
     */
    static public Map<String, String> getDefault (final Path pCoverProjectPath, final String pCoverProjectName) {
        var projectDir = pCoverProjectPath.toAbsolutePath().normalize();
        assert projectDir != null;
        // Keys are the constants with braces stripped from both ends, e.g. "{date}" becomes
        // "date". The project name loses its extension, and the time uses hyphens rather than
        // colons so it fits in file names. Date and time are fixed when this map is built, not at
        // substitution.
        HashMap<String, String> map = new HashMap<>();

        // projectname name
        map.put(StringUtils.strip(VAR_PROJECTNAME, PREFIX + SUFFIX), FilenameUtils.removeExtension(pCoverProjectName));

        // temporary directory
        map.put(StringUtils.strip(VAR_TEMP, PREFIX + SUFFIX), Paths.get(System.getProperty("java.io.tmpdir")).toAbsolutePath().normalize().toString());

        // project directory
        map.put(StringUtils.strip(VAR_PROJECTDIR, PREFIX + SUFFIX), projectDir.toString());

        // date
        map.put(StringUtils.strip(VAR_DATE, PREFIX + SUFFIX), LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE));

        // time
        map.put(StringUtils.strip(VAR_TIME, PREFIX + SUFFIX), LocalTime.now().format(DateTimeFormatter.ofPattern("HH-mm-ss")));

        return map;
    }

    /**
     * Dump current map values.
     * @return Ascii dump of all placeholder/value pairs.
     */
    public String dump () {
        if (values == null) return "";

        StringBuilder sb = new StringBuilder();
        // HashMap order, so line order is unspecified.
        for (var key : values.keySet()) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(PREFIX).append(key).append(SUFFIX).append(" = ").append(values.get(key));
        }
        return sb.toString();
    }

    /**
     * Substitute all placeholders in a string.
     * @param pSource The string to search in.
     * @return The string with all placeholders replaced.
     */
    public String substitute (String pSource) {
        if (values == null) return pSource;

        // Placeholders with no value are left unchanged in the output.
        StringSubstitutor sub = new StringSubstitutor(values, PREFIX, SUFFIX);
        return sub.replace(pSource);
    }
}
