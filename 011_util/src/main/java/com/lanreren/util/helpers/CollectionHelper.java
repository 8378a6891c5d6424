/*
 * Counts, tests, copies and collects the elements of any Iterable by walking its iterator, for
 * sources that offer no size or toArray. Each call asks for a fresh iterator, so a source that can
 * be iterated only once is used up by the first call.
 */
package com.lanreren.util.helpers;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;

import org.jspecify.annotations.NullMarked;

/**
 * Helpers for iterables that may not be collections.
 */
@NullMarked
public final class CollectionHelper {
	private CollectionHelper() {
	}

	/**
	 * @param pIterable The elements.
	 * @return The number of elements.
	 */
	public static int count(Iterable<?> pIterable) {
		int lCount = 0;
		// Calls next only to advance, so counting takes time linear in the number of elements.
		for (var lIterator = pIterable.iterator(); lIterator.hasNext(); lIterator.next()) {
			lCount++;
		}
		return lCount;
	}

	/**
	 * @param pIterable The elements.
	 * @return True when there is no element.
	 */
	public static boolean isEmpty(Iterable<?> pIterable) {
		return !pIterable.iterator().hasNext();
	}

	/**
	 * @param <T> The element type.
	 * @param pIterable The elements.
	 * @param pType The component type of the array.
	 * @return A new array of the elements in iteration order.
	 */
	public static <T> T[] toArray(Iterable<? extends T> pIterable, Class<T> pType) {
		ArrayList<T> lList = new ArrayList<>();
		addAll(lList, pIterable);
		@SuppressWarnings("unchecked")
		T[] lArray = (T[]) Array.newInstance(pType, lList.size());
		return lList.toArray(lArray);
	}

	/**
	 * Adds all the elements to a collection.
	 *
	 * @param <T> The element type.
	 * @param pTarget The collection that receives the elements.
	 * @param pIterable The elements.
	 */
	public static <T> void addAll(Collection<T> pTarget, Iterable<? extends T> pIterable) {
		for (T lElement : pIterable) {
			pTarget.add(lElement);
		}
	}
}
