/*
 * Replacement for protobuf-nano's InternalNano.cloneUnknownFieldData: a cloned message gets its
 * own copy of the extension fields.
 */
package com.google.android.gms.c;

final class ac {
    private ac() {
    }

    static void a(y original, y copy) throws CloneNotSupportedException {
        if (original.f != null)
            copy.f = original.f.b();
    }
}
