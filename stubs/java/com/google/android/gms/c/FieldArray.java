/*
 * Replacement for protobuf-nano's FieldArray: the extension fields an extendable message (y)
 * holds, in the order they are written.
 */
package com.google.android.gms.c;

final class FieldArray {
    private final FieldData[] data;

    FieldArray(FieldData... data) {
        this.data = data;
    }

    int size() {
        return data.length;
    }

    FieldData dataAt(int index) {
        return data[index];
    }

    /** A copy holding copies of every field, for a cloned message. */
    FieldArray copy() throws CloneNotSupportedException {
        FieldData[] copy = new FieldData[data.length];
        for (int i = 0; i < data.length; i++) {
            copy[i] = data[i].copy();
        }
        return new FieldArray(copy);
    }
}
