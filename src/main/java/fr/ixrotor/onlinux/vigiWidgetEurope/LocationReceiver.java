/*
 * Relays every received broadcast to LocationService as a start request with the widget location
 * update action, copying the broadcast's extras onto it.
 */
package fr.ixrotor.onlinux.vigiWidgetEurope;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocationReceiver  extends BroadcastReceiver {
    /**
     * Always true here, so each broadcast's extras are logged.
     */
    private Boolean debug = true;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (debug)
            Log.d("LocationReceiver", AppUtils.bundleToString(intent.getExtras()));
        Intent locationIntent = new Intent(context, LocationService.class);
        locationIntent.setAction("fr.ixrotor.onlinux.vigiWidgetEurope.UPDATE_WIDGET_LOCATION");
        // The received extras, if any, are forwarded unchanged to LocationService under the update action.
        if (intent.getExtras() != null)
            locationIntent.putExtras(intent.getExtras());
        context.startService(locationIntent);
    }
}
