package com.mivorio.dev230101.app214383;

public final class EqualityUtils {

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean equal(Object a, Object b) {
        // When a is non-null, a.equals(b) decides, so a null b gives false.
        return a == null ? b == null : a.equals(b);
    }
}
