package com.google.android.gms.c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.IOException;

import org.junit.Test;

public class ExtensionFieldsTest {

    /** A message with one varint field 1. */
    static final class Leaf extends ad implements Cloneable {
        final int value;

        Leaf(int value) {
            this.value = value;
        }

        @Override
        public void a(x output) throws IOException {
            output.a(1, 0);
            output.c(value);
        }

        @Override
        protected int b() {
            return 2;
        }
    }

    static final class Holder extends y<Holder> implements Cloneable {
    }

    private static z<Holder, Leaf> extension(int type, int tag, boolean repeated) {
        z<Holder, Leaf> extension = new z<>();
        extension.a = type;
        extension.c = tag;
        extension.d = repeated;
        return extension;
    }

    private static byte[] write(ad message) throws IOException {
        byte[] buffer = new byte[message.e()];
        message.a(new x(buffer));
        return buffer;
    }

    @Test
    public void groupAndMessageExtensionsWriteWhatTheirSizeSays() throws Exception {
        Holder holder = new Holder();
        holder.f = new aa(
                new ab(extension(10, 11, false), new Leaf(5)),
                new ab(extension(11, 18, false), new Leaf(7)),
                new ab(extension(11, 26, true), new Leaf[]{null, new Leaf(9)}));

        byte[] expected = {11, 8, 5, 12, 18, 2, 8, 7, 26, 2, 8, 9};
        assertEquals(expected.length, holder.e());
        assertArrayEquals(expected, write(holder));

        Holder copy = (Holder) holder.clone();
        assertNotSame(holder.f, copy.f);
        assertNotSame(holder.f.a(0), copy.f.a(0));
        assertArrayEquals(expected, write(copy));
    }
}
