package com.lanreren.reader.common.api;

/**
 * Marks a class that projects a {@link DocSlice} into a value of type T through its static {@code of} methods.
 *
 * @param <T> The projected type.
 */
public interface DocSliceProjection<T> {
}
