/*
 * Stand-in for the App Indexing client library's Action (a Google service, not rebuilt here):
 * only the builder that ConfigurationActivity calls. It holds the values it is given.
 */
package com.google.android.gms.a;

public final class a {
    final String type;
    final d object;
    final String status;

    private a(String type, d object, String status) {
        this.type = type;
        this.object = object;
        this.status = status;
    }

    @Override
    public String toString() {
        return type + " " + object + " " + status;
    }

    /** Builder of an action of the given type. */
    public static final class a_2 {
        private final String type;
        private d object;
        private String status;

        public a_2(String type) {
            this.type = type;
        }

        public a_2 a(d object) {
            this.object = object;
            return this;
        }

        public a_2 a(String status) {
            this.status = status;
            return this;
        }

        public a a() {
            return new a(type, object, status);
        }
    }
}
