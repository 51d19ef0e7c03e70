/*
 * Offers four actions for the country set on one widget: open the page formatted from
 * R.string.url, open the country's own site, show the stored map image in MapActivity, or open
 * SplashActivity. onCreate fills iso and the URL map that the click handlers read. Each handler
 * finishes the menu after starting its target.
 */
package fr.ixrotor.onlinux.vigiWidgetEurope;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class MenuActivity extends Activity {

	SharedPreferences prefs;
	HashMap<String, String> urlMap;
	HashMap<String, String> nameMap;
	String iso;
	private Boolean debugEnabled = DebugFlags.DEBUG;
	/**
	 * Stays 0 when the intent has no extras, so the country is then read from key "ISO0".
	 */
	int appWidgetId = 0;

	public void button1Click(View v) {

		String url = getString(R.string.url, iso);
		if (debugEnabled)
			Log.i("MenuActivity", "buttonClick " + iso + " " + url);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		finish();
	}

	public void button2Click(View v) {

		String url = urlMap.get(iso);
		if (url.equals("default")) // not normal map
			url = getString(R.string.url, iso);
		if (debugEnabled)
			Log.i("MenuActivity", "button2Click " + url);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		finish();
	}

	public void button3Click(View v) {
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("iso", iso);
		startActivity(intent);
		finish();
	}

	public void button4Click(View v) {
		startActivity(new Intent(this, SplashActivity.class));
		finish();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_layout);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		urlMap = new HashMap<String, String>();
		nameMap = new HashMap<String, String>();
		
		Intent i = getIntent();
		if (debugEnabled)
			AppUtils.logIntent(i);
		final Bundle extras = i.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// Set maps url's
		iso = prefs.getString("ISO"+appWidgetId, "FR");
		if (debugEnabled)
			Log.i("MenuActivity", "----------------- appWidgetId:" + appWidgetId + " ISO:" + iso);
		String[] menuValues = getResources().getStringArray(R.array.countryUrl);
		String[] listValues = getResources().getStringArray(R.array.listValues);
		String[] listArray = getResources().getStringArray(R.array.listArray);

		// listValues and listArray are paired by index.
		for (int x = 0; x < listValues.length; x++) {
			nameMap.put(listValues[x], listArray[x]);
		}
		for (int x = 0; x < menuValues.length; x++) {
			// Entries have the form "code|url". An entry without a pipe maps its code to
			// "default", meaning the country has no site of its own.
			String l[] = menuValues[x].split("\\|");
			if (l.length < 2) {
				urlMap.put(l[0], "default");
			} else {
				urlMap.put(l[0], l[1]);
			}
		}

		Button Button01 = (Button) findViewById(R.id.Button01);
		Button Button03 = (Button) findViewById(R.id.Button03);
		Button Button04 = (Button) findViewById(R.id.Button04);
		Button Button02 = (Button) findViewById(R.id.Button02);

		if (debugEnabled)
			Log.i("MenuActivity", "----------------- mUrl:" + urlMap.get(iso));
		// The second button is hidden for "EU" and for a country without its own site. Otherwise
		// it is labelled with that site's host name, or with the R.string.url page when the stored
		// address is malformed.
		if (urlMap.get(iso).equals("default") || iso.equals("EU")) {
			Button02.setVisibility(View.GONE);
		} else {
			String rootUrl = null;
			try {
				rootUrl = new URL(urlMap.get(iso)).getHost();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				rootUrl = getString(R.string.url, iso);
			}
			Button02.setText(rootUrl);
		}
	}
}
