/*
 * Replacement for protobuf-nano's MessageNano under the names that the first commit's y and z
 * call: a(x) writes the message, b() computes its size, e() gives it, c() clones it.
 */
package com.google.android.gms.c;

import java.io.IOException;

public abstract class ad {

    public void a(x output) throws IOException {
    }

    protected int b() {
        return 0;
    }

    public ad c() throws CloneNotSupportedException {
        return (ad) super.clone();
    }

    public int e() {
        return b();
    }
}
