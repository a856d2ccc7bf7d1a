package com.lorrirel.datasync.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class CollectionUtils {

	/**
	 * @return the collection's first element in its iteration order, or null when it is empty
	 */
	public static <T> T anyObject(final Collection<T> collection) {
		return collection.isEmpty() ? null : collection.iterator().next();
	}

	/**
	 * @return a new list with f applied to each element, in order
	 */
	public static <T, R> List<R> map(final List<T> list, final Function<? super T, ? extends R> f) {
		final List<R> result = new ArrayList<>(list.size());
		for (T item : list) {
			result.add(f.apply(item));
		}
		return result;
	}
}
