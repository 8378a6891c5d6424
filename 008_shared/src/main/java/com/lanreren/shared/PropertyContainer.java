/*
 * Stores setting values as strings keyed by storage key, preloaded with every PropertyID default.
 * Only code in this package can create a container or change its values.
 */
package com.lanreren.shared;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The stored values of a project, keyed by {@link PropertyID#getStorageKey()}, preloaded with the defaults.
 */
@NullMarked
public class PropertyContainer {
	private final Map<String, String> values = new HashMap<>();

	PropertyContainer() {
		for (var id : PropertyID.values()) {
			values.put(id.getStorageKey(), id.getDefault());
		}
	}

	/**
	 * @param pKey The storage key.
	 * @param pDefault The value when nothing is stored.
	 * @return The stored value or pDefault.
	 */
	public @Nullable String getString(String pKey, @Nullable String pDefault) {
		return values.getOrDefault(pKey, pDefault);
	}

	/**
	 * @param pKey The storage key.
	 * @return The stored value as an integer.
	 */
	public int getInt(String pKey) {
		// Integer.decode accepts decimal, 0x, # and leading-zero octal forms, so "3381555" is read
		// as decimal. A missing key becomes "null" and throws NumberFormatException.
		return Integer.decode(String.valueOf(values.get(pKey)));
	}

	void set(String pKey, String pValue) {
		values.put(pKey, pValue);
	}
}
