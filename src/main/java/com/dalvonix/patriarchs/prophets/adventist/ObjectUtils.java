/*
 * Null-safe equality: two nulls are equal, and null never equals a non-null value.
 */
package com.dalvonix.patriarchs.prophets.adventist;

/**
 * Null-safe object helpers.
 */
final class ObjectUtils {
    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
