/*
 * Replacement for the location poller library's receiver (the library is not served), over
 * LocationManager: it asks the first provider for one fix and sends the Intent given under
 * EXTRA_INTENT with the fix as EXTRA_LOCATION; when no fix comes within EXTRA_TIMEOUT ms, it sends
 * the provider's last known location as EXTRA_LASTKNOWN (maybe null) with an EXTRA_ERROR text.
 */
package com.commonsware.cwac.locpoll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LocationPoller extends BroadcastReceiver {
    public static final String EXTRA_INTENT = "com.commonsware.cwac.locpoll.EXTRA_INTENT";
    public static final String EXTRA_TIMEOUT = "com.commonsware.cwac.locpoll.EXTRA_TIMEOUT";
    public static final String EXTRA_LOCATION = "com.commonsware.cwac.locpoll.EXTRA_LOCATION";
    public static final String EXTRA_LASTKNOWN = "com.commonsware.cwac.locpoll.EXTRA_LASTKNOWN";
    public static final String EXTRA_ERROR = "com.commonsware.cwac.locpoll.EXTRA_ERROR";
    private static final String TAG = "LocationPoller";
    private static final long DEFAULT_TIMEOUT = 120000;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent toSend = intent.getParcelableExtra(EXTRA_INTENT);
        String[] providers = intent.getStringArrayExtra(b.EXTRA_PROVIDERS);
        if (toSend == null || providers == null || providers.length == 0) {
            Log.e(TAG, "No intent to send or no provider: nothing polled");
            return;
        }
        Poll poll = new Poll(context.getApplicationContext(), providers[0], toSend);
        // Unlike the library, which holds a wake lock and polls from its own service, this
        // receiver polls on the main looper with no wake lock, so the device may sleep before a
        // fix or the timeout arrives.
        poll.locationManager.requestLocationUpdates(poll.provider, 0, 0, poll, Looper.getMainLooper());
        poll.handler.postDelayed(poll, intent.getLongExtra(EXTRA_TIMEOUT, DEFAULT_TIMEOUT));
    }

    /** One poll: the first fix wins, else the timeout (run()) ends it. */
    private static final class Poll implements LocationListener, Runnable {
        private final Context context;
        private final String provider;
        private final Intent toSend;
        private final LocationManager locationManager;
        private final Handler handler = new Handler(Looper.getMainLooper());

        Poll(Context context, String provider, Intent toSend) {
            this.context = context;
            this.provider = provider;
            this.toSend = toSend;
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        @Override
        public void onLocationChanged(Location location) {
            stop();
            toSend.putExtra(EXTRA_LOCATION, location);
            context.sendBroadcast(toSend);
        }

        @Override
        public void run() {
            stop();
            toSend.putExtra(EXTRA_LASTKNOWN, locationManager.getLastKnownLocation(provider));
            toSend.putExtra(EXTRA_ERROR, "Timeout: no fix from " + provider);
            context.sendBroadcast(toSend);
        }

        private void stop() {
            handler.removeCallbacks(this);
            locationManager.removeUpdates(this);
        }
    }
}
