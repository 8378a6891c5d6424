package com.lanreren.report.common;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jspecify.annotations.NonNull;

/**
 * Resource bundle short cut class used in Reports.
 */
public final class RepMes {
    private static final String BUNDLE_NAME = "reports"; //$NON-NLS-1$

    /**
     * Loaded once at class initialization; a missing bundle fails initialization of this class.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * Returns the resource bundle.
     *
     * @return the resource bundle.
     */
    public static ResourceBundle getBundle () {
        return RESOURCE_BUNDLE;
    }

    private RepMes () {
        // default constructor to prevent instantiation
    }

    /**
     * Returns the string from the resource bundle.
     *
     * @param pKey The key for the configured string.
     * @return The value of the key or "!" + pKey + "!", if the key doesn't exists.
     */
    public static @NonNull String getString (String pKey) {
        try {
            return RESOURCE_BUNDLE.getString(pKey);
        } catch (MissingResourceException e) {
            // A missing key shows up in the output as "!key!" instead of throwing.
            return '!' + pKey + '!';
        }
    }
}
