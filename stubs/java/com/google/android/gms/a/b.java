/*
 * Stand-in for the App Indexing API entry point (a Google service, not rebuilt here): a_4 is the
 * API a client is built with, c starts and ends a page view. Nothing is sent anywhere: each call
 * is logged.
 */
package com.google.android.gms.a;

import android.util.Log;

public final class b {
    public static final com.google.android.gms.common.api.a<Object> a_4 =
            new com.google.android.gms.common.api.a<>("AppIndex.API");

    private b() {
    }

    public static final class c {
        private static final String TAG = "AppIndex";

        private c() {
        }

        /** Starts the view of a page. */
        public static void a(com.google.android.gms.common.api.c client, a action) {
            Log.i(TAG, "start " + action);
        }

        /** Ends the view of a page. */
        public static void b(com.google.android.gms.common.api.c client, a action) {
            Log.i(TAG, "end " + action);
        }
    }
}
