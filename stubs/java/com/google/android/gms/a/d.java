/*
 * Stand-in for the App Indexing client library's Thing (a Google service, not rebuilt here): the
 * page an action is about, with only the builder members that ConfigurationActivity calls.
 */
package com.google.android.gms.a;

import android.net.Uri;

public final class d {
    private final String name;
    private final Uri url;

    private d(String name, Uri url) {
        this.name = name;
        this.url = url;
    }

    @Override
    public String toString() {
        return name + " <" + url + ">";
    }

    public static final class a {
        private String name;
        private Uri url;

        public a b(String name) {
            this.name = name;
            return this;
        }

        public a a(Uri url) {
            this.url = url;
            return this;
        }

        public d b() {
            return new d(name, url);
        }
    }
}
