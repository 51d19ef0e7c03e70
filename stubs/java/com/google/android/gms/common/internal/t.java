/*
 * Stand-in for Google Play services' Preconditions (not rebuilt here).
 */
package com.google.android.gms.common.internal;

public final class t {
    private t() {
    }

    public static <T> T a(T reference, Object message) {
        if (reference == null)
            throw new NullPointerException(String.valueOf(message));
        return reference;
    }
}
