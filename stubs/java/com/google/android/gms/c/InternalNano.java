/*
 * Replacement for protobuf-nano's InternalNano.cloneUnknownFieldData: a cloned message gets its
 * own copy of the extension fields.
 */
package com.google.android.gms.c;

final class InternalNano {
    private InternalNano() {
    }

    static void cloneUnknownFieldData(y original, y copy) throws CloneNotSupportedException {
        if (original.unknownFieldData != null)
            copy.unknownFieldData = original.unknownFieldData.copy();
    }
}
