/*
 * Configuration screen for one home-screen widget. It reads the widget id from the launching
 * intent and loads that widget's settings from default shared preferences, each stored under a key
 * name with the widget id appended. It then lets the user choose a country code, transparency, the
 * weather and pick-time switches, and a shared API key. Confirming saves every setting, starts
 * UpdateWidgetService for the widget, may request location updates, and returns RESULT_OK with the
 * widget id. The static helpers read or clear the same keys for other classes, and an App Indexing
 * client is connected in onStart and disconnected in onStop.
 */
package fr.ixrotor.onlinux.vigiWidgetEurope;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.android.gms.common.internal.t;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConfigurationActivity extends Activity {
    private static final String TAG = ConfigurationActivity.class.getSimpleName();
    private com.google.android.gms.common.api.c apiClient;
    /**
     * Stays 0 when the intent has no extras, but becomes INVALID_APPWIDGET_ID when extras exist
     * without the id; every per-widget preference key appends this value.
     */
    private int widgetId = 0;
    /**
     * Saved as the country on confirm; it keeps "EU" unless the spinner listener replaces it.
     */
    private String isoCode = "EU";
    /**
     * The spinner position is used directly as an index here, so the array must list codes in the
     * spinner's item order.
     */
    private String[] isoValues;
    private final Boolean debug = DebugFlags.DEBUG;
    /**
     * Static and reassigned in each onCreate, so every instance writes through whichever editor
     * was created last.
     */
    private static SharedPreferences.Editor editor;
    private Switch transparentSwitch;
    private EditText apiKeyEditText;

    /**
     * Weather defaults to on; widget 7, for example, reads the key "meteo7".
     */
    static Boolean isMeteoEnabled (Context context, int widgetId) {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("meteo" + widgetId, true);
    }

    /**
     * One key shared by all widgets, defaulting to an empty string.
     */
    static String getApiKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("apikey", "");
    }

    /**
     * Builds the App Indexing view action describing this page.
     */
    private static com.google.android.gms.a.a buildStructuredData() {
        // Describes the page with a name and a URL for the App Indexing view action.
        com.google.android.gms.a.d thing =
                new com.google.android.gms.a.d.a()
                        .b("Configuration Page")
                        .a(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                        .b();

        String action = "http://schema.org/ViewAction";
        return new com.google.android.gms.a.a.a_2(action)
                .a(thing)
                .a("http://schema.org/CompletedActionStatus")
                .a();
    }

    /**
     * Pick-time defaults to off, unlike the weather setting.
     */
    static Boolean isPickTimeEnabled(Context context, int widgetId) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("picktime" + widgetId, false);
    }

    static void resetPreferences(Context context) {
        // The key is read before clear() so that it can be written back once every other setting
        // is gone.
        String apiKeyNotErased = getApiKey(context);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.clear();
        editor.apply();
        editor.putString("apikey", apiKeyNotErased).apply();
    }

    /**
     * Removes the six per-widget keys and leaves the shared API key, which other widgets still
     * use.
     */
    static void clearWidgetPreferences(Context context, int widgetId) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("initialize" + widgetId);
        editor.remove("ISO" + widgetId);
        editor.remove("transparent" + widgetId);
        editor.remove("notification" + widgetId);
        editor.remove("meteo" + widgetId);
        editor.remove("picktime" + widgetId);
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debug)
            Log.i(TAG, "in onCreate");
        setContentView(R.layout.config);
        Spinner spinner = (Spinner) findViewById(R.id.sSelectISO);
        Button makeWidgetButton = (Button) findViewById(R.id.bMakeWidget);
        Button cancelButton = (Button) findViewById(R.id.bCancel);
        transparentSwitch = (Switch) findViewById(R.id.transparentswitch);
        isoValues = getResources().getStringArray(R.array.listValues);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        editor = prefs.edit();
        /* Set the result to CANCELED.  This will cause the widget host to cancel
       out of the widget placement if they press the back button. */
        setResult(RESULT_CANCELED);
        if (DebugFlags.DEBUG) {
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            Log.i("printScreenInfo", "density :" + displayMetrics.density);
            Log.i("printScreenInfo", "D density :" + displayMetrics.densityDpi);
            Log.i("printScreenInfo", "width pix :" + displayMetrics.widthPixels);
            Log.i("printScreenInfo", "xdpi :" + displayMetrics.xdpi);
            Log.i("printScreenInfo", "ydpi :" + displayMetrics.ydpi);
            Log.i(TAG, "Running API level " + Integer.toString(AppUtils.getSdkVersion()));
        }
        // Find the widget id from the intent.
        Intent intent = getIntent();
        if (debug)
            AppUtils.logIntent(intent);
        // Only extras carry the id; without them widgetId keeps its initial 0.
        Bundle extras = intent.getExtras();
        if (extras != null)
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

        // Transparency defaults to on; the switch state is read only when the widget is confirmed.
        transparentSwitch.setChecked(prefs.getBoolean("transparent" + widgetId, true));
        transparentSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch trSwitch = (Switch) v;
                if (debug)
                    Log.i(TAG, "Transparent:" + trSwitch.isChecked());
            }
        });

        Switch meteoSwitch;
        Switch pickTimeSwitch;
        meteoSwitch = (Switch) findViewById(R.id.sMeteo);
        pickTimeSwitch = (Switch) findViewById(R.id.sPickTime);
        // Both location-dependent switches stay disabled until the permission is known to be
        // granted.
        int permissionCheck = android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the value onRequestPermissionsResult matches; the answer arrives
            // there later.
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "onCreate: " + android.Manifest.permission.ACCESS_FINE_LOCATION + " refused");
            meteoSwitch.setEnabled(false);
            pickTimeSwitch.setEnabled(false);
        }
        else {
            Log.d(TAG, "onCreate: " + android.Manifest.permission.ACCESS_FINE_LOCATION + " granted");
            meteoSwitch.setChecked(isMeteoEnabled(this, widgetId));
            pickTimeSwitch.setChecked(isPickTimeEnabled(this, widgetId));
        }

        apiKeyEditText = (EditText) findViewById(R.id.apiKey);
        // Shows the shared key, so editing it here changes the key for every widget.
        apiKeyEditText.setText(getApiKey(this));


        // Find the previously set default country
        String countryISO = prefs.getString("ISO" + widgetId, "EU");
        // indexOf gives -1 when the stored code is missing from the array; for example, a stored
        // code at index 3 selects position 3.
        int selectedCountryId = -1;
        if (isoValues != null && isoValues.length > 0) {
            selectedCountryId = Arrays.asList(isoValues).indexOf(countryISO);
        }
        spinner.setSelection(selectedCountryId);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Updates the code saved on confirm; a selection that never fires leaves "EU".
                isoCode = isoValues[position];
                if (debug)
                    Log.i(TAG, "currentCountryId:" + position + " ISO:" + isoCode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Finishing here leaves the RESULT_CANCELED set earlier, so the host drops the widget.
        View.OnClickListener cancelListener = new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        };

        makeWidgetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every setting is applied separately through the static editor; the ISO,
                // transparent and initialize keys carry this widget's id.
                editor.putString("ISO" + widgetId, isoCode).apply();
                editor.putBoolean("transparent" + widgetId, transparentSwitch.isChecked()).apply();
                editor.putBoolean("initialize" + widgetId, true).apply();
                // Overwrites the shared key for all widgets with the current text.
                editor.putString("apikey", apiKeyEditText.getText().toString()).apply();
                // The switches are looked up again so their states are read at click time.
                Switch meteoSwitch = (Switch) findViewById(R.id.sMeteo);
                editor.putBoolean("meteo" + widgetId, meteoSwitch.isChecked()).apply();
                Switch pickTimeSwitch = (Switch) findViewById(R.id.sPickTime);
                editor.putBoolean("picktime" + widgetId, pickTimeSwitch.isChecked()).apply();
                // Start the service once to update the widget
                Intent updateIntent = new Intent(ConfigurationActivity.this, UpdateWidgetService.class);
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                if (debug)
                    Log.i(TAG, "--------------- onUpdate startService for " + widgetId);
                // The intent carries the widget id so the service knows which widget to refresh.
                ConfigurationActivity.this.startService(updateIntent);
                // apply() updates the in-memory preferences at once, so this read sees the weather
                // value just saved.
                if (isMeteoEnabled(ConfigurationActivity.this, widgetId))
                    VigiWidgetProvider.requestLocationUpdate(ConfigurationActivity.this);


                Intent resultValue;
                /* Make sure we pass back the original appWidgetId */
                resultValue = new Intent();
                // The host expects the same widget id back with RESULT_OK to keep the widget.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });
        cancelButton.setOnClickListener(cancelListener);

        // Build the API client used for App Indexing
        com.google.android.gms.common.api.c.a builder = new com.google.android.gms.common.api.c.a(this);
        com.google.android.gms.common.api.a<Object> api = com.google.android.gms.a.b.a_4;
        t.a(api, "Api must not be null");
        builder.c_3.put(api, null);
        api.a();
        List scopes = Collections.emptyList();
        // The scope list is empty, so these two calls add nothing.
        builder.b.addAll(scopes);
        builder.a.addAll(scopes);
        apiClient = builder.a();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the about item opens a screen, yet true is returned for every item.
        switch (item.getItemId()) {
            case R.id.action_about:
                Log.v(TAG, "menu option selected");
                Intent intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
                break;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Switch meteoSwitch = (Switch) findViewById(R.id.sMeteo);
        Switch pickTimeSwitch = (Switch) findViewById(R.id.sPickTime);
        switch (requestCode) {
            // Only one permission was requested, so grantResults[0] is its outcome; a cancelled
            // request gives an empty array and counts as denied.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    meteoSwitch.setEnabled(true);
                    pickTimeSwitch.setEnabled(true);

                    // Re-enabled switches take their stored values, weather defaulting to on and
                    // pick-time to off.
                    meteoSwitch.setChecked(isMeteoEnabled(ConfigurationActivity.this, widgetId));
                    pickTimeSwitch.setChecked(isPickTimeEnabled(ConfigurationActivity.this, widgetId));
                } else {
                    meteoSwitch.setEnabled(false);
                    pickTimeSwitch.setEnabled(false);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connect and report the page view to App Indexing
        apiClient.c();
        com.google.android.gms.a.b.c.a(apiClient, buildStructuredData());
    }

    @Override
    public void onStop() {
        super.onStop();

        // End the App Indexing view and disconnect
        com.google.android.gms.a.b.c.b(apiClient, buildStructuredData());
        apiClient.d();
    }

    /**
     * Opens the sign-up address from string resources in whatever app handles a VIEW intent.
     */
    public void signUp(View view) {
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.url_sign_up))));
    }


}
