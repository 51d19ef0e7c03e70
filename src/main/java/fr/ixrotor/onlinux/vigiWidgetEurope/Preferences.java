/*
 * Settings screen for one widget, which watches preference changes while it is visible. When it is
 * destroyed after a change to refresh rate, country, transparency or debug, it broadcasts
 * UPDATE_ONCE with the widget id so VigiWidgetProvider redraws that widget. The country entry's
 * summary follows the chosen entry.
 */
package fr.ixrotor.onlinux.vigiWidgetEurope;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = PreferenceActivity.class.getSimpleName();
    private ListPreference countryPref;
    /**
     * Static; it is reset in each onCreate and read in onDestroy, so it covers one visit to the
     * screen.
     */
    public static boolean settingsChanged=false;
    int appWidgetId = 0; 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "----------------- onCreate");
        settingsChanged=false;
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        final Intent intent = getIntent();
        final Bundle extras = getIntent().getExtras();
        // getInt gives 0 when the bundle lacks the id.
        appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);	
        
        Log.i(TAG, "----------------- onCreate, intent:" + intent +" "+ extras );
        countryPref = (ListPreference) findPreference("country");
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "----------------- onDestroy. change="+settingsChanged);
		if (settingsChanged) {
			Intent intent0 = new Intent(this, VigiWidgetProvider.class);
			intent0.setAction("fr.ixrotor.onlinux.vigiWidgetEurope.UPDATE_ONCE");
			intent0.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			sendBroadcast(intent0);
		}
        super.onDestroy();
    }

    @Override 
    protected void onPause() {
        Log.i(TAG, "----------------- onPause ");
        // Unregistering here pairs with the registration in onResume. Finishing means that leaving
        // the screen ends it, which leads to onDestroy and its broadcast.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        finish();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "----------------- onResume");
        super.onResume();
        countryPref.setSummary(getString(R.string.country_summary, countryPref.getEntry()));
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Log.i(TAG, "----------------- onSharedPreferenceChanged "+key);
        if (key!= null) {
        // If any change in preferences, mark change has been done
    	if (key.equals("refreshRate") || key.equals("country") || key.equals("transparent") || key.equals("debug")) {
    		settingsChanged = true;
            Log.i(TAG, "----------------- force update for: "+key);
        }
    	if (key.equals("country")) {
            countryPref.setSummary(getString(R.string.country_summary, countryPref.getEntry()));
         }
        }
    }
}
