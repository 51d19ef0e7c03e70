/*
 * Rebuilds one home-screen widget per intent on the IntentService worker thread. It shows a
 * progress bar, fills weather text from shared preferences, wires the click actions, downloads the
 * map image for the widget's country and pushes the result. All state comes from the intent's
 * widget id and the default shared preferences, where per-widget keys end with that id. Each path
 * that gets past the id check pushes the view twice: first to show the spinner before the slow
 * download, then with the final content.
 */
package fr.ixrotor.onlinux.vigiWidgetEurope;

import android.Manifest;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateWidgetService extends IntentService {
    private static final String TAG = UpdateWidgetService.class.getSimpleName();

    private static Boolean DEBUG = DebugFlags.DEBUG;
    /**
     * Formats the push time as day/month and 24-hour time, shown with the image.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM HH:mm:ss");

    public UpdateWidgetService() {
        super("UpdateWidgetService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.getApplicationContext());
        // A missing extra yields INVALID_APPWIDGET_ID, so such an intent does nothing.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        String action = intent.getStringExtra("action");
        Log.d(TAG, "onHandleIntent: action is " + action);

        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            Bitmap bitmap = null;
            try {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                Boolean networkUp = AppUtils.isNetworkAvailable(this);

                // Converted to kB only for logging; the scaling test below compares the byte
                // estimate against the unconverted value.
                int maxBitmapMemKb = (int) (AppUtils.getMaxWidgetBitmapMemory(getApplicationContext()) / 1024);
                Context applicationContext = getApplicationContext();
                if (DEBUG) {
                    Log.i(TAG, "Received update for id:" + widgetId + " maxWidgetBitmapMem=" + maxBitmapMemKb + "kB");
                    Log.d(TAG, "updateAppWidget() called with: " +
                            "appWidgetManager = [" + appWidgetManager + "], " +
                            "mIntent = [" + intent + "]");
                }

                RemoteViews views = new RemoteViews(this.getPackageName(),
                        R.layout.vigiwidget_layout_medium);

                // The first push below swaps the refresh button for a spinner so the user sees
                // progress during the download; both later pushes restore the button.
                views.setViewVisibility(R.id.Refresh, View.INVISIBLE);
                views.setViewVisibility(R.id.progressBar2, View.VISIBLE);

                appWidgetManager.updateAppWidget(widgetId, views);

                // Weather rows are filled only when fine location permission is granted and this
                // widget has weather enabled; otherwise the whole weather block is hidden.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ConfigurationActivity.isMeteoEnabled(applicationContext, widgetId)) {
                    try {
                        Log.d(TAG, "updateAppWidget: update meteo data");
                        views.setViewVisibility(R.id.linearLayout1, View.VISIBLE);
                        views.setViewVisibility(R.id.Locate, View.VISIBLE);

                        views.setTextViewText(R.id.weatherView, sharedPref.getString("weather", ""));
                        views.setTextViewText(R.id.location, sharedPref.getString("cityName", "Recherche ville..."));
                        views.setTextViewText(R.id.sunriseView, sharedPref.getString("sunrise", ""));
                        views.setTextViewText(R.id.sunsetView, sharedPref.getString("sunset", ""));

                        if (ConfigurationActivity.isPickTimeEnabled(applicationContext, widgetId)) {
                            views.setTextViewText(R.id.lastupdateView, sharedPref.getString("lastupdate", ""));
                        } else {
                            views.setTextViewText(R.id.lastupdateView, "");
                        }

                        // Each reading uses an out-of-range default to mark "nothing stored" and
                        // is written only for a real value. A stored locTemp of 21 shows "21°C",
                        // while no stored value gives 99 and leaves the view as it was. Humidity
                        // must be below 101, so only values up to 100 percent are shown.
                        if (sharedPref.getInt("locTemp", 99) < 99)
                            views.setTextViewText(R.id.tempView, Integer.toString(sharedPref.getInt("locTemp", 99)) + "°C");
                        if (sharedPref.getInt("pressure", 9999) < 9999)
                            views.setTextViewText(R.id.pressureView, Integer.toString(sharedPref.getInt("pressure", 9999)) + " hPa");
                        if (sharedPref.getInt("humidity", 999) < 101)
                            views.setTextViewText(R.id.humidityView, Integer.toString(sharedPref.getInt("humidity", 999)) + "%");
                        // %.0f rounds the speed, so a stored 12.6 with direction "N" shows "N 13
                        // km/h".
                        if (sharedPref.getFloat("windSpeed", 999) < 999)
                            views.setTextViewText(R.id.windView, sharedPref.getString("windDir", "") + " " + String.format("%.0f km/h", sharedPref.getFloat("windSpeed", 999)));

                        // Intents from the location flow carry this flag; for those the locate
                        // button is hidden.
                        if (intent.getBooleanExtra("fr.ixrotor.onlinux.vigiWidget.UPDATE_LOCATION_AND_TEMP", false)) {
                            if (DEBUG) Log.i(TAG, "Update requested by LocationService");
                            views.setViewVisibility(R.id.Locate, View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        if (DEBUG) Log.e(TAG, "updateAppWidget: Display meteo data ", e);
                    }
                } else {
                    views.setViewVisibility(R.id.linearLayout1, View.INVISIBLE);
                }

                // Each widget stores its own country under "ISO" plus its id, for example the key
                // "ISO12" for widget 12; when none is stored, "EU" is used.
                String countryID = sharedPref.getString("ISO" + widgetId, "EU");

                views.setTextViewText(R.id.Iso, countryID);

                // This runs after the weather block, so the location text ends as the stored city,
                // or "Locating..." when none is stored, whether or not weather is shown.
                views.setTextViewText(R.id.location, (sharedPref.getString("cityName", "Locating...")));
                // The image address is the urlImage string resource with the country code filled
                // in.
                String url = getString(R.string.urlImage, countryID);

                //intent ACTION_UPDATE_ONCE pour le click sur le BT View
                Intent activeIntent = new Intent(this.getApplicationContext(), VigiWidgetProvider.class);
                activeIntent.setAction("fr.ixrotor.onlinux.vigiWidgetEurope.UPDATE_ONCE");
                activeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // Using widgetId as the request code gives each widget its own PendingIntent. With
                // a shared code, equal intents would share one PendingIntent, and
                // FLAG_UPDATE_CURRENT would leave every widget holding the last widget's id.
                PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(getApplicationContext(), widgetId, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.Refresh, pendingUpdateIntent);

                // Launch configuration activity on clicking on ISO, settings ou BT Conf
                Intent configIntent = new Intent(this, ConfigurationActivity.class);
                configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // The configuration and menu PendingIntents share the request code widgetId but
                // target different activities, so they stay separate.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, widgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.Iso, pendingIntent);
                views.setOnClickPendingIntent(R.id.settings, pendingIntent);

                // Launch MenuActivity on clicking on the image
                Intent menuIntent = new Intent(this, MenuActivity.class);
                menuIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                pendingIntent = PendingIntent.getActivity(this, widgetId, menuIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.ImageView01, pendingIntent);

                // Without network no download is tried, and the view is still pushed below with
                // the spinner cleared.
                if (networkUp) {
                    long start = System.currentTimeMillis();
                    BitmapLoader bitmapLoader = new BitmapLoader();
                    bitmap = bitmapLoader.fetchBitmap(url);

                    if (bitmap != null) {
                        // The image is saved under "bitmap" plus the country code before any
                        // scaling or adjustment, so the saved copy is full size.
                        BitmapUtil.saveBitmap(this, bitmap, "bitmap" + countryID);

                        // Memory is estimated at 4 bytes per pixel: an 800x600 image gives
                        // 1,920,000 bytes, about 1875 kB.
                        int bitmapMem = (bitmap.getWidth() * bitmap.getHeight() * 4);
                        if (DEBUG)
                            Log.i(TAG, "bitmapMem: " + bitmapMem / 1024 + " Kb, MaxMemBitmap:" + maxBitmapMemKb + " Kb");

                        // Before Ice Cream Sandwich, or when the estimate exceeds the widget
                        // bitmap limit, the image is halved in each direction, which quarters its
                        // memory: 800x600 becomes 400x300, about 469 kB.
                        if ((bitmap != null) && ((AppUtils.getSdkVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) || (bitmapMem > AppUtils.getMaxWidgetBitmapMemory(getApplicationContext())))) {
                            if (DEBUG) Log.i(TAG, "scale bitmap factor 0.5");
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            float scaleWidth = 0.5f;
                            float scaleHeight = 0.5f;
                            Matrix matrix = new Matrix();
                            matrix.postScale(scaleWidth, scaleHeight);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                        }

                        // The transparent setting defaults to true, so the image goes through
                        // BitmapUtil.adjustBitmap unless the setting is turned off for this
                        // widget.
                        if (sharedPref.getBoolean("transparent" + widgetId, true) && (bitmap != null)) {
                            bitmap = BitmapUtil.adjustBitmap(bitmap);
                            if (DEBUG)
                                Log.i(TAG, "adjust(bitmap) complete, size:" + bitmap.getWidth() + "x" + bitmap.getHeight() + " [" + (System.currentTimeMillis() - start) + "ms] ");
                        }
                    } else {
                        // After a failed download the spinner is cleared and the refresh button
                        // restored before an early return, so the user can retry; no image or date
                        // is set.
                        Log.e(TAG, "Could not load bitmap, wait until next run...");
                        if (DEBUG) views.setViewVisibility(R.id.layout, View.VISIBLE);
                        views.setViewVisibility(R.id.Refresh, View.VISIBLE);
                        // The spinner is hidden only on versions above Froyo.
                        if (AppUtils.getSdkVersion() > Build.VERSION_CODES.FROYO) views.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                        appWidgetManager.updateAppWidget(widgetId, views);
                        return;
                    }

                    if (bitmap != null) {
                        views.setImageViewBitmap(R.id.ImageView01, bitmap);
                        views.setTextViewText(R.id.Date, (DATE_FORMAT.format(new Date())));
                    }

                    if (DEBUG) {
                        int allocatedMem = (int) (Debug.getNativeHeapAllocatedSize() / 1024);
                        int freeMem = (int) (Debug.getNativeHeapFreeSize() / 1024);
                        Log.i(TAG, "maxWidgetBinaryMemory=" + maxBitmapMemKb + "kB");

                        // Recomputed after any scaling, so this logs the size actually pushed.
                        int bitmapMem = (bitmap.getWidth() * bitmap.getHeight() * 4);

                        String memTxt = " - MemUsed: %d kB, Free: %dkB, Bitmap: %dkB";
                        String tmp = String.format(memTxt, allocatedMem, freeMem, bitmapMem / 1024);
                        getResources().getText(R.string.source);

                        Log.i(TAG, tmp);
                        Log.i(TAG, "Push new image, [" + (System.currentTimeMillis() - start) + "ms] ");
                    }
                }
                if (DEBUG) views.setViewVisibility(R.id.layout, View.VISIBLE);
                views.setViewVisibility(R.id.Refresh, View.VISIBLE);
                if (AppUtils.getSdkVersion() > Build.VERSION_CODES.FROYO) views.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                appWidgetManager.updateAppWidget(widgetId, views);

                // Recycled only after the final push, which frees its pixel memory at once instead
                // of waiting for garbage collection.
                if (bitmap != null) bitmap.recycle();
            } catch (NullPointerException e) {
                Log.e(TAG, "onHandleIntent: onHandleIntent widgetId:" + widgetId);
            }
        }
    }
}
