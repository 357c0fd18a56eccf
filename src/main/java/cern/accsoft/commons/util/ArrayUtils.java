package cern.accsoft.commons.util;

import java.util.Collection;

/**
 * Conversions of collections into arrays.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * @return the strings of the collection, in its iteration order
     */
    public static String[] toStringArray(Collection<String> values) {
        // The zero-length array only gives the type and toArray sizes the result, so an empty
        // collection gives an empty array.
        return values.toArray(new String[0]);
    }

    /**
     * @return the values of the collection as primitives, in its iteration order
     */
    public static long[] toLongArray(Collection<Long> values) {
        // A null element fails on unboxing with a NullPointerException.
        return values.stream().mapToLong(Long::longValue).toArray();
    }
}
