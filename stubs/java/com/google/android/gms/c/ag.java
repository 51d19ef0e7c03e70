/*
 * Replacement for protobuf-nano's WireFormatNano, handing on to it.
 */
package com.google.android.gms.c;

import com.google.protobuf.nano.WireFormatNano;

final class ag {
    private ag() {
    }

    /** The field number of a tag. */
    static int a(int tag) {
        return WireFormatNano.getTagFieldNumber(tag);
    }
}
