/*
 * Replacement for protobuf-nano's FieldData: one extension (z) and its value, sized and written
 * through the extension.
 */
package com.google.android.gms.c;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.lang.reflect.Array;

final class FieldData {
    private final z<?, ?> extension;
    private final Object value;

    FieldData(z<?, ?> extension, Object value) {
        this.extension = extension;
        this.value = value;
    }

    int computeSerializedSize() {
        return extension.computeSerializedSize(value);
    }

    void writeTo(CodedOutputByteBufferNano output) {
        extension.writeTo(value, output);
    }

    /** A copy whose messages (groups and messages, alone or in an array) are clones. */
    FieldData copy() throws CloneNotSupportedException {
        // protobuf-nano also copies null, scalar, string and primitive-array values; here any
        // value that is not a message fails.
        if (!value.getClass().isArray())
            return new FieldData(extension, ((MessageNano) value).clone());
        int length = Array.getLength(value);
        Object copy = Array.newInstance(value.getClass().getComponentType(), length);
        for (int i = 0; i < length; i++) {
            Object element = Array.get(value, i);
            Array.set(copy, i, element == null ? null : ((MessageNano) element).clone());
        }
        return new FieldData(extension, copy);
    }
}
