/*
 * Replacement for protobuf-nano's CodedOutputByteBufferNano under the names that the first
 * commit's y and z call, handing on to it for the encoding.
 */
package com.google.android.gms.c;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

public final class x {
    private final CodedOutputByteBufferNano output;

    public x(byte[] buffer) {
        output = CodedOutputByteBufferNano.newInstance(buffer);
    }

    /** Size of the tag of a field. */
    public static int b(int fieldNumber) {
        return CodedOutputByteBufferNano.computeTagSize(fieldNumber);
    }

    /** Size of a message field: tag, length and message. */
    public static int b(int fieldNumber, ad message) {
        int size = message.e();
        return b(fieldNumber) + CodedOutputByteBufferNano.computeRawVarint32Size(size) + size;
    }

    /** Writes a raw varint. */
    public void c(int value) throws a {
        try {
            output.writeRawVarint32(value);
        } catch (IOException e) {
            throw new a(e);
        }
    }

    /** Writes the tag of a field. */
    public void a(int fieldNumber, int wireType) throws a {
        try {
            output.writeTag(fieldNumber, wireType);
        } catch (IOException e) {
            throw new a(e);
        }
    }

    /** Writes a message without its tag: its length, then the message. */
    public void a(ad message) throws IOException {
        c(message.e());
        message.a(this);
    }

    /** The array has no room left for what is written. */
    public static class a extends IOException {
        a(IOException cause) {
            super(cause.getMessage(), cause);
        }
    }
}
