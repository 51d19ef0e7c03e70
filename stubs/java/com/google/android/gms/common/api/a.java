/*
 * Stand-in for Google Play services' Api (not rebuilt here): a named API a client is built with.
 */
package com.google.android.gms.common.api;

public final class a<O> {
    private final String name;

    public a(String name) {
        this.name = name;
    }

    public String a() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
