/*
 * Replacement for protobuf-nano's FieldArray: the extension fields an extendable message (y)
 * holds, in the order they are written.
 */
package com.google.android.gms.c;

final class aa {
    private final ab[] data;

    aa(ab... data) {
        this.data = data;
    }

    int a() {
        return data.length;
    }

    ab a(int index) {
        return data[index];
    }

    /** A copy holding copies of every field, for a cloned message. */
    aa b() throws CloneNotSupportedException {
        ab[] copy = new ab[data.length];
        for (int i = 0; i < data.length; i++) {
            copy[i] = data[i].b();
        }
        return new aa(copy);
    }
}
