package com.fennetro.quran.FaresAbbad;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not.
     */
    public static boolean equal(final Object a, final Object b) {
        // a == b also covers two nulls, so equals is only called on a non-null a.
        return a == b || (a != null && a.equals(b));
    }
}
