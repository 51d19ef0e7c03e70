/*
 * Checks that a Holder whose unknown field data carries a group extension, a message extension and
 * a repeated message extension writes exactly as many bytes as getSerializedSize reports, in the
 * expected wire layout. It also checks that clone copies that data instead of sharing it. Leaf is
 * a minimal message with a hard-coded size, and write serializes into a buffer of exactly the
 * reported size.
 */
package com.google.android.gms.c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.Extension;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

import org.junit.Test;

public class ExtensionFieldsTest {

    /** A message with one varint field 1. */
    static final class Leaf extends MessageNano implements Cloneable {
        final int value;

        Leaf(int value) {
            this.value = value;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Field 1 with wire type 0 gives the tag byte (1 << 3) | 0 = 8.
            output.writeTag(1, 0);
            output.writeRawVarint32(value);
        }

        @Override
        protected int computeSerializedSize() {
            // One tag byte plus one varint byte. This holds only for values 0 to 127, which covers
            // every value the test uses.
            return 2;
        }

        @Override
        public Leaf mergeFrom(CodedInputByteBufferNano input) {
            // Reading is never exercised, so the input is ignored.
            return this;
        }
    }

    static final class Holder extends y<Holder> implements Cloneable {
        @Override
        public Holder mergeFrom(CodedInputByteBufferNano input) {
            return this;
        }
    }

    private static z<Holder, Leaf> extension(int type, int tag, boolean repeated) {
        z<Holder, Leaf> extension = new z<>();
        extension.type = type;
        extension.tag = tag;
        extension.repeated = repeated;
        return extension;
    }

    private static byte[] write(MessageNano message) throws IOException {
        // The buffer has exactly the reported size. Writing more than that throws, and writing
        // less leaves trailing zeros that break the comparison.
        byte[] buffer = new byte[message.getSerializedSize()];
        message.writeTo(CodedOutputByteBufferNano.newInstance(buffer));
        return buffer;
    }

    @Test
    public void groupAndMessageExtensionsWriteWhatTheirSizeSays() throws Exception {
        Holder holder = new Holder();
        holder.unknownFieldData = new FieldArray(
                new FieldData(extension(Extension.TYPE_GROUP, 11, false), new Leaf(5)),
                new FieldData(extension(Extension.TYPE_MESSAGE, 18, false), new Leaf(7)),
                new FieldData(extension(Extension.TYPE_MESSAGE, 26, true), new Leaf[]{null, new Leaf(9)}));

        // Group field 1 gives start tag (1<<3)|3 = 11, Leaf bytes 8 5, then end tag (1<<3)|4 = 12.
        // Message field 2 gives tag (2<<3)|2 = 18, length 2, bytes 8 7. Repeated field 3 gives tag
        // 26, length 2, bytes 8 9, and the null element writes nothing.
        byte[] expected = {11, 8, 5, 12, 18, 2, 8, 7, 26, 2, 8, 9};
        assertEquals(expected.length, holder.getSerializedSize());
        assertArrayEquals(expected, write(holder));

        Holder copy = holder.clone();
        // Both the array and its first entry must be new objects in the copy, yet the copy must
        // write the same bytes.
        assertNotSame(holder.unknownFieldData, copy.unknownFieldData);
        assertNotSame(holder.unknownFieldData.dataAt(0), copy.unknownFieldData.dataAt(0));
        assertArrayEquals(expected, write(copy));
    }
}
