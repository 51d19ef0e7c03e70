/*
 * Replacement for the location poller library's parameter holder (the library is not served):
 * it wraps the Bundle that goes on the intent sent to LocationPoller.
 */
package com.commonsware.cwac.locpoll;

import android.os.Bundle;

public final class b {
    static final String EXTRA_PROVIDERS = "com.commonsware.cwac.locpoll.EXTRA_PROVIDERS";

    public final Bundle a;

    public b(Bundle bundle) {
        a = bundle;
    }

    /** The providers to ask, the first one first. */
    public void a(String[] providers) {
        a.putStringArray(EXTRA_PROVIDERS, providers);
    }
}
