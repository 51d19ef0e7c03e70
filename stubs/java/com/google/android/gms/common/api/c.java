/*
 * Stand-in for Google Play services' GoogleApiClient (not rebuilt here): c() connects and d()
 * disconnects, which only logs, for the APIs its builder was given.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class c {
    private static final String TAG = "GoogleApiClient";
    private final Map<com.google.android.gms.common.api.a<?>, Object> apis;

    private c(Map<com.google.android.gms.common.api.a<?>, Object> apis) {
        this.apis = apis;
    }

    public void c() {
        Log.i(TAG, "connect " + apis.keySet());
    }

    public void d() {
        Log.i(TAG, "disconnect " + apis.keySet());
    }

    public static final class a {
        public final List<Object> a = new ArrayList<>();
        public final List<Object> b = new ArrayList<>();
        public final Map<com.google.android.gms.common.api.a<?>, Object> c_3 = new HashMap<>();

        public a(Context context) {
        }

        public c a() {
            return new c(new HashMap<>(c_3));
        }
    }
}
