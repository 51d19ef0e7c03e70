/*
 * Receives the widget's broadcasts and turns them into work for UpdateWidgetService and the
 * location poller. Standard updates, manual refresh taps, connectivity changes and the
 * location-and-temperature broadcast each start the service for the widgets concerned. Widgets
 * with weather enabled also trigger a location request. Most paths skip a widget until its
 * "initialize" plus id preference is true. Removing a widget clears its preferences, and removing
 * the last one resets shared preferences and empties the cache directory.
 */
package fr.ixrotor.onlinux.vigiWidgetEurope;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.commonsware.cwac.locpoll.LocationPoller;

import java.io.File;
import java.util.Arrays;

public class VigiWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "VigiWidgetProvider";
    private static final Boolean DEBUG = DebugFlags.DEBUG;

    /**
     * Sends one broadcast asking LocationPoller for a fix, and does nothing without fine location
     * permission. The first enabled provider is used, in the order GPS, network, passive.
     * LocationReceiver is named in the intent stored under the EXTRA_INTENT key.
     */
    static void requestLocationUpdate(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (DEBUG) Log.i(TAG, "requestUpdateLocationWithPoller start. Timeout is 30000ms");
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            try {

                Intent i = new Intent(context, LocationPoller.class);
                Bundle bundle = new Bundle();
                com.commonsware.cwac.locpoll.b pi = new com.commonsware.cwac.locpoll.b(bundle);


                Intent serviceIntent = new Intent(context, LocationReceiver.class);

                pi.a.putParcelable("com.commonsware.cwac.locpoll.EXTRA_INTENT", serviceIntent);


                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    pi.a(new String[]{LocationManager.GPS_PROVIDER});

                    if (DEBUG) Log.i(TAG, "gps is enabled");
                } else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    pi.a(new String[]{LocationManager.NETWORK_PROVIDER});

                    if (DEBUG) Log.i(TAG, "network is enabled");
                } else {
                    pi.a(new String[]{LocationManager.PASSIVE_PROVIDER});

                    if (DEBUG) Log.i(TAG, "jump directly to PASSIVE_PROVIDER");
                }




                // 1000 * 30 gives the 30000 ms timeout named in the log above.
                pi.a.putLong("com.commonsware.cwac.locpoll.EXTRA_TIMEOUT", 1000 * 30);


                // The extras are attached only after the bundle has been filled above.
                i.putExtras(bundle);
                i.setAction("fr.ixrotor.onlinux.vigiWidgetEurope.UPDATE_LOCATION");


                if (DEBUG) Log.d(TAG, "requestUpdateLocationWithPoller: " + AppUtils.bundleToString(bundle));
                context.sendBroadcast(i);
            }
            catch (NullPointerException npe)
            {
                Log.d(TAG, "updateLocation NullPointerException" + npe);
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if (DEBUG) Log.i(TAG, "--------------- onDeleted");

        super.onDeleted(context, appWidgetIds);

        // Clears the stored settings of each removed widget through ConfigurationActivity.
        for (int appWidgetId : appWidgetIds) {
            if (DEBUG) Log.i(TAG, "--------------- onDelete deletePref() for " + appWidgetId);
            ConfigurationActivity.clearWidgetPreferences(context, appWidgetId);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDisabled(Context context) {
        if (DEBUG) Log.d(TAG, "--------------- onDisabled");

        super.onDisabled(context);

        // Runs once the last widget is gone. Shared preferences are reset, each entry listed in
        // the cache directory is deleted, and pruneCacheFolder is then run on that directory with
        // an age of 0 days.
        ConfigurationActivity.resetPreferences(context);

        File dir = context.getCacheDir();
        if (dir != null && dir.isDirectory()) {

            File[] files = dir.listFiles();
            if (files != null) for (int i = 0; i < files.length; i++) files[i].delete();
        }

        int days = 0;
        Log.i("WebView", String.format("Starting cache prune, deleting files older than %d days",
                days));
        int numDeleted = AppUtils.pruneCacheFolder(context.getCacheDir(), days);
        Log.i("WebView", String.format("Cache pruning completed, %d files deleted",
                numDeleted));
    }

    @Override
    public void onEnabled(Context context) {
        if (DEBUG) Log.d(TAG, "--------------- onEnabled");
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {


        // The ids of all placed widgets are read before dispatch, so the connectivity and location
        // branches act on every one of them.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final ComponentName thisWidget = new ComponentName(context.getPackageName(), VigiWidgetProvider.class.getName());
        final int widgetIds[] = appWidgetManager.getAppWidgetIds(thisWidget);

        String action = intent.getAction();
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onDeleted,
        // onEnabled and onDisabled, so the APPWIDGET_UPDATE branch below only logs.
        super.onReceive(context, intent);

        Boolean networkUp = AppUtils.isNetworkAvailable(context);
        if (DEBUG) {
            Log.i(TAG, "--------------- onReceive: " + action + " haveInternet: " + networkUp);
            AppUtils.logIntent(intent);
        }
        // Branches are tested in order. A manual refresh (UPDATE_ONCE) without network only shows
        // a toast; with network it starts the service for the tapped widget alone.
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
            Log.d(TAG, "onReceive: do nothing for action: " + AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        } else if (action.equals("fr.ixrotor.onlinux.vigiWidgetEurope.UPDATE_ONCE") && (!networkUp)) {
            Toast.makeText(context, context.getString(R.string.no_data), Toast.LENGTH_LONG).show();
        } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            Log.d(TAG, "--------------- onReceive: APPWIDGET_UPDATE.");
        } else if (networkUp && action.equals("fr.ixrotor.onlinux.vigiWidgetEurope.UPDATE_ONCE")) {
            int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (widgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
                try {
                    Intent i = new Intent(context, UpdateWidgetService.class);
                    i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
                    context.startService(i);
                    // A location request follows only when the tapped widget has weather enabled.
                    boolean geoEnable = ConfigurationActivity.isMeteoEnabled(context, widgetID);
                    if (geoEnable) {
                        requestLocationUpdate(context);
                    }
                }
                catch(NullPointerException npe) {Log.d(TAG,"UpdateOne: NullPointerException");}
            }
            Log.d(TAG, "--------------- onReceive: ACTION_UPDATE_ONCE.");
        } else if (action.equals("fr.ixrotor.onlinux.vigiWidget.UPDATE_LOCATION_AND_TEMP")) {
            // Refreshes every initialized widget with the location flag set; no new location
            // request is made here.
            updateMeteoWidgets(context,appWidgetManager,widgetIds);
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();

            // The "internet" preference remembers the last state seen, so widgets refresh only
            // when the device goes from offline to online. If two connectivity broadcasts arrive
            // while online, the first sets the flag and refreshes, and the second finds it true
            // and does nothing.
            if (!networkUp) {
                editor.putBoolean("internet", false).apply();
                if (DEBUG) Log.i(TAG, "set Internet to false");
            } else {
                if (!sharedPref.getBoolean("internet", false)) {
                    // commit writes synchronously, so the flag is stored before the refresh
                    // starts.
                    editor.putBoolean("internet", true).commit();
                    onUpdate(context, appWidgetManager, widgetIds);
                    requestLocationUpdate(context);
                    if (DEBUG) {
                        Log.i(TAG, "send APPWIDGET_UPDATE and set Internet to true");
                    }
                }
            }
        }
    }

    /**
     * Starts the service for each initialized widget. UPDATE_LOCATION_AND_TEMP is set both as a
     * boolean extra, which UpdateWidgetService reads to hide the locate button, and as the
     * "action" string it logs.
     */
    private static void updateMeteoWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        Log.d(TAG, "onUpdateMeteo() called with: " +
                "context = [" + context + "], " +
                "appWidgetManager = [" + appWidgetManager + "], " +
                "appWidgetIds = [" + appWidgetIds + "]");
        if(appWidgetIds != null)
        {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            if (DEBUG) Log.i(TAG, "--------------- UpdateAll N=" + appWidgetIds.length + " appWidgetIds:" + Arrays.toString(appWidgetIds));
            for (int widgetId : appWidgetIds) {
                if (sharedPref.getBoolean("initialize"+widgetId, false)) {


                    Intent mIntent = new Intent(context, UpdateWidgetService.class);
                    mIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    mIntent.putExtra("fr.ixrotor.onlinux.vigiWidget.UPDATE_LOCATION_AND_TEMP", true);
                    mIntent.putExtra("action", "fr.ixrotor.onlinux.vigiWidget.UPDATE_LOCATION_AND_TEMP");
                    if (DEBUG) Log.i(TAG, "------------------- onUpdate startService for " + widgetId);
                    context.startService(mIntent);
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Records whether any started widget has weather enabled, so each call makes at most one
        // location request however many widgets want one.
        boolean LocUpdateRequested=false;
        if(appWidgetIds != null)
        {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            if (DEBUG) Log.i(TAG, "--------------- UpdateAll N=" + appWidgetIds.length + " appWidgetIds:" + Arrays.toString(appWidgetIds));
            for (int widgetId : appWidgetIds) {
                if (sharedPref.getBoolean("initialize"+widgetId, false)) {

                    Intent mIntent = new Intent(context, UpdateWidgetService.class);
                    mIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    if (DEBUG) Log.i(TAG, "------------------- onUpdate startService for " + widgetId);
                    context.startService(mIntent);
                    if (ConfigurationActivity.isMeteoEnabled(context, widgetId)) LocUpdateRequested=true;
                }
            }
            if(LocUpdateRequested)
            {
                Log.d(TAG, "--------------- onUpdate: Launch requestUpdateLocationWithPoller.");
                requestLocationUpdate(context);
            }
        }
    }
}
