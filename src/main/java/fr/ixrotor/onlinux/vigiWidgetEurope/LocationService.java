/*
 * Handles one widget location update on the IntentService worker thread. It picks a location from
 * the request extras, the last known network fix or stored coordinates, and saves it. It then
 * downloads current conditions for that point from openweathermap.org as XML and resolves a city
 * name through the platform Geocoder, falling back to the Google geocoding web API. parseXml fills
 * the instance fields, and onHandleIntent copies them to the default shared preferences only when
 * fetchWeatherXml reports success. A completed update ends with a broadcast to VigiWidgetProvider
 * so the widget redraws from those preferences.
 */
package fr.ixrotor.onlinux.vigiWidgetEurope;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LocationService extends IntentService {

	/**
	 * Weather values written by parseXml and read afterwards by onHandleIntent. A tag absent from
	 * the answer leaves its field with its earlier or default value.
	 */
	private int temperature;
	private int humidity;
	private int pressure;
	/**
	 * Wind speed in km/h after the conversion in parseXml. It is boxed, so it stays null until a
	 * speed tag is seen.
	 */
	private Float windSpeed;
	private String windDirection;
	private Date sunrise, sunset, lastUpdate;
	private String cityName, weather;
	/**
	 * timeFormat and dateTimeFormat use the device default zone, so the UTC times parsed by
	 * xmlDateFormat are shown in local time.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM HH:mm");
	private final SimpleDateFormat xmlDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private final TimeZone utcZone = TimeZone.getTimeZone("UTC");
	private Boolean debugEnabled = DebugFlags.DEBUG;
	private static final String TAG = "---"+LocationService.class.getSimpleName();

	public LocationService() {
		super("LocationService");
	}

	// Parses the openweathermap.org XML answer with a pull parser
	private Boolean parseXml(XmlPullParser parser) {
		// The pattern has no zone field, so the zone set here decides how the rise, set and
		// lastupdate values are read: they are taken as UTC.
		xmlDateFormat.setTimeZone(utcZone);
		try {
			// Walks events until END_DOCUMENT. Only start tags matter, and each known tag is read
			// from its attributes, not its text.
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.TEXT:
					parser.getText();
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();

					// The request uses units=metric, so speed arrives in m/s; multiplying by 3.6
					// gives km/h, e.g. 5 m/s becomes 18.0.
					if (tagName.equalsIgnoreCase("speed")) {
						// m/s to km/h
						windSpeed = Float.parseFloat(parser.getAttributeValue(null, "value")) * 3.6F;
					} else if (tagName.equalsIgnoreCase("direction")) {
						windDirection = parser.getAttributeValue(null, "code");
					} else if (tagName.equalsIgnoreCase("temperature")) {
						// The cast truncates toward zero: 12.7 becomes 12 and -3.6 becomes -3.
						// Pressure below is truncated the same way.
						temperature = (int) Float.parseFloat(parser.getAttributeValue(null, "value"));
					} else if (tagName.equalsIgnoreCase("sun")) {
						// An absent or unparsable rise or set attribute throws, and the whole
						// parse returns false.
						sunrise = xmlDateFormat.parse(parser.getAttributeValue(null, "rise"));
						sunset = xmlDateFormat.parse(parser.getAttributeValue(null, "set"));
					} else if (tagName.equalsIgnoreCase("city")) {
						cityName = parser.getAttributeValue(null, "name");
						if (debugEnabled)
							Log.d(TAG, "parseXMLAndStoreIt() returns cityName: " + cityName);
					} else if (tagName.equalsIgnoreCase("humidity")) {
						// Humidity is parsed as an integer, so a fractional value such as "81.5"
						// throws and fails the parse.
						humidity = Integer.parseInt(parser.getAttributeValue(null, "value"));
					} else if (tagName.equalsIgnoreCase("pressure")) {
						pressure = (int) Float.parseFloat(parser.getAttributeValue(null, "value"));
					} else if (tagName.equalsIgnoreCase("weather")) {
						weather = parser.getAttributeValue(null, "value");
						// Two French descriptions are rewritten to other French wordings; any
						// other description is kept as received.
						if ("ensoleillé".equals(weather))
							weather = "ciel dégagé";
						if ("partiellement ensoleillé".equals(weather))
							weather = "nuages épars";
					} else if (tagName.equalsIgnoreCase("lastupdate")) {
						lastUpdate = xmlDateFormat.parse(parser.getAttributeValue(null, "value"));
					}
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			// Any failure aborts the walk, and fields set before it keep their new values.
			Log.e(TAG, " Is it <org.xmlpull.v1.XmlPullParserException>? " + e);
			return false;
		}
		return true;
	}

	// Reverse geocoding through the Google Maps web API, returns the city only
	private String fetchCityFromGoogle(double latitude, double longitude) {
		// Null means no network or an exception. An answer whose status is not OK gives the empty
		// string set below.
		String result = null;
		HttpGet httpGet;
		HttpClient client;
		JSONObject resJson;
		if (!AppUtils.isNetworkAvailable(this)) {
			return null; // not connected
		} else {
			String locale = Locale.getDefault().getCountry();
			// Locale.ENGLISH keeps a dot as the decimal separator, and %f writes six decimals,
			// e.g. 43.6 becomes 43.600000. The language parameter receives the device country
			// code.
			String url = String.format(Locale.ENGLISH, "http://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language=" + locale, latitude, longitude);
			Log.d(TAG, "url:" + url);
			httpGet = new HttpGet(url);
			httpGet.setHeader("Accept-Charset", "utf-8");
			client = new DefaultHttpClient();

			StringBuilder sb = new StringBuilder();
			InputStream is = null;
			BufferedReader reader;
			try {
				HttpResponse response = client.execute(httpGet);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
				reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				resJson = new JSONObject(sb.toString());

				JSONArray array;
				JSONObject jObj;
				String longName;
				String type;
				result = "";
				String city = "";
				/**
				 * Address Components that can be parsed from JSON response
				 * street_number route locality sublocality
				 * administrative_area_level_1 administrative_area_level_2
				 * country postal_code
				 */
				if ("OK".equalsIgnoreCase(resJson.getString("status"))) {
					array = resJson.getJSONArray("results");
					// Only the first result's address components are examined.
					array = array.getJSONObject(0).getJSONArray("address_components");

					for (int i = 0; i < array.length(); i++) {
						jObj = array.getJSONObject(i);
						longName = jObj.getString("long_name");
						// Each component is classified by the first entry of its types array.
						type = jObj.getJSONArray("types").getString(0);

						if (TextUtils.isEmpty(longName) && longName.equals(null) && longName.length() <= 0 && longName.equals(""))
							continue;
						else if (type.equalsIgnoreCase("street_number")) {
							result = longName + " ";
						} else if (type.equalsIgnoreCase("route")) {
							result += longName;
						} else if (type.equalsIgnoreCase("sublocality")) {
						} else if (type.equalsIgnoreCase("locality")) {
							city = longName;
						} else if (type.equalsIgnoreCase("administrative_area_level_2")) {
						} else if (type.equalsIgnoreCase("administrative_area_level_1")) {
						} else if (type.equalsIgnoreCase("country")) {
						} else if (type.equalsIgnoreCase("postal_code")) {
						}
					}
					// The street assembled above is discarded. The locality name is returned, or
					// the empty string when no component has type locality.
					result = city; // return city only for widget
				} // "if status is ok"
			} catch (Exception e) {
				Log.e(TAG, "maps.googleapis.com error" + e);
				result = null;
			} finally {
				// Closes the connection and with it the response stream.
				client.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	/**
	 * Returns "UNKNOWN" when loc is null or neither lookup yields a locality.
	 */
	private String getCity(Location loc) {
		String result = "UNKNOWN";
		if (debugEnabled)
			Log.d(TAG,"getCity() " + loc);
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		if (loc != null) {
			try {
				List<Address> addr=geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
				if (addr.isEmpty()) {
					result = "UNKNOWN";
				} else {
					if (null == addr.get(0).getLocality()) {
						result = "UNKNOWN";
					} else {
						result = addr.get(0).getLocality();
					}
					if (debugEnabled)
						Log.d(TAG,"geocoder.getFromLocation " + addr);
				}
			} catch (Exception e) {
				// A Geocoder failure leaves result as "UNKNOWN", which triggers the fallback
				// below.
				Log.w(TAG,"Geocoder: Can not download cityName. Trying Google Map method...");
			}
			// Backup google map method
			if (result.equals("UNKNOWN")) {
				try {
					String city = fetchCityFromGoogle(loc.getLatitude(), loc.getLongitude());

					// Null (no network or an error) and the empty string (no locality) both keep
					// "UNKNOWN".
					if ((city != null) && (city.length() > 0)) {
						if (debugEnabled)
							Log.d(TAG,"getCity() GoogleMap Method " + city + " city.length()=" + city.length());
						result = city;
					}
				} catch (Exception e) {
					Log.w(TAG,"Google Map method : Cannot get cityName. " +e);
				}
			}
		} else {
			result = "UNKNOWN";
		}
		if (DebugFlags.DEBUG)
			Log.d(TAG,"getCity() returns cityName: " + result);
		return (result);
	}

	/**
	 * Returns true only when the request got HTTP 200 and parseXml read the whole document; only
	 * then do the instance fields hold the new values.
	 */
	private Boolean fetchWeatherXml(Location loc) {
		if (!AppUtils.isNetworkAvailable(this)) {
			return false; // not connected
		}

		String appid = ConfigurationActivity.getApiKey(this);
		// Without a configured key the request is abandoned unless debugging is on.
		if (appid.length() <= 0) {
			Log.e(TAG, "fetchOpenWeatherMapXML error: no api key");
			if (debugEnabled)
				appid = "YOUR_OPENWEATHERMAP_API_KEY"; // replace with your own key for testing
			else
				return false;
			Log.d(TAG, "fetchOpenWeatherMapXML: set apikey for debug purpose");
		}
		// Coordinates are appended with Double.toString. units=metric gives Celsius and m/s, and
		// mode=xml gives the format parseXml expects.
		String url = "http://api.openweathermap.org/data/2.5/weather?lat=" + loc.getLatitude() + "&lon=" + loc.getLongitude() + "&mode=xml&units=metric&lang=en&APPID=" + appid;
		if (debugEnabled)
			Log.d(TAG, "fetchOpenWeatherMapXML()" + url.replace(appid, "***"));

		InputStream is = null;
		HttpURLConnection conn = null;

		try {
			URL httpUrl = new URL(url);
			conn = (HttpURLConnection) httpUrl.openConnection();
			// Reads time out after 10 s and connection attempts after 15 s; a timeout ends in the
			// catch and returns false.
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();
			// Any status other than 200 becomes an IOException so that it reaches the common
			// catch.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				throw new IOException("ResponseCode expected 200, code returned " + conn.getResponseCode());
			}
			is = conn.getInputStream();
			// parse xml
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			// With namespace processing off, getName returns tag names as written, which the
			// equalsIgnoreCase tests rely on.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect it from the stream.
			parser.setInput(is, null);
			if (!parseXml(parser)) {
				is.close();
				return false; // parsing error
			}
			is.close();
		} catch (Exception e) {
			Log.e(TAG, "fetchOpenWeatherMapXML error: " + e);
			return false;
		}
		return true;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;
		if (intent != null)
			action = intent.getAction();
		Location loc = null;

		try {
			// Only this action is handled; a null intent or any other action does nothing.
			if (intent != null && "fr.ixrotor.onlinux.vigiWidgetEurope.UPDATE_WIDGET_LOCATION".equals(action)) {
				if (debugEnabled)
					Log.d(TAG, "LocationService has received " + action);
				double lat = 0, lon = 0;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				Bundle b = intent.getExtras();

				// Without extras, the service falls back to the last known network fix and then to
				// the stored coordinates, so this path always has a location.
				if (b == null) {
					LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					loc = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (loc == null) {
						Log.d(TAG, " loc is null, get location from preferences...");
						// These defaults apply only when no coordinates were ever stored.
						lon = prefs.getFloat("lon", 1.4f); // In any case
						lat = prefs.getFloat("lat", 43.6f); // a location is needed
						Log.d(TAG, "lat:" + (float) lat + " lon:" + (float) lon);
						loc = new Location("");
						loc.setLatitude(lat);
						loc.setLongitude(lon);
					}
					if (debugEnabled)
						Log.d(TAG, "updateCity with last known location @" + xmlDateFormat.format(loc.getTime()));
				} else {
					if (debugEnabled)
						Log.d(TAG, "updateCity " + AppUtils.bundleToString(b));

					// Extras come from a location poll: the fresh fix is preferred, then the last
					// known one.
					loc = (Location) intent.getExtras().get("com.commonsware.cwac.locpoll.EXTRA_LOCATION");
					if (null == loc)
						loc = (Location) intent.getExtras().get("com.commonsware.cwac.locpoll.EXTRA_LASTKNOWN");
					// With neither, the poll is dropped: nothing is stored and no broadcast is
					// sent.
					if (null == loc) {
						// Skip this location poll
						Log.d(TAG, intent.getStringExtra("com.commonsware.cwac.locpoll.EXTRA_ERROR"));
						return;
					}
				}

				// The coordinates are stored as floats, losing some double precision. The
				// no-extras path reads this pair back.
				lat = loc.getLatitude();
				lon = loc.getLongitude();

				// ********** Save location in preferences ***********
				prefs.edit().putFloat("lat", (float) lat).apply();
				prefs.edit().putFloat("lon", (float) lon).commit();

				// ------------------------------------------------------------
				// Try to get temperature and weather from openweathermap.org

				if (fetchWeatherXml(loc)) {
					prefs.edit().putInt("locTemp", temperature).apply();
					prefs.edit().putInt("humidity", humidity).apply();
					prefs.edit().putInt("pressure", pressure).apply();
					// Times are formatted in the default zone, e.g. a UTC rise at 05:30 is stored
					// as 07:30 on a device at UTC+2.
					prefs.edit().putString("sunrise", timeFormat.format(sunrise)).apply();
					prefs.edit().putString("sunset", timeFormat.format(sunset)).apply();
					prefs.edit().putString("lastupdate", dateTimeFormat.format(lastUpdate)).apply();
					prefs.edit().putFloat("windSpeed", windSpeed.floatValue()).apply();
					prefs.edit().putString("windDir", windDirection).apply();
					prefs.edit().putString("weather", weather).apply();
					if (debugEnabled)
						Log.i(TAG, "CityName: " + cityName + " temp:" + temperature + " wind:" + windSpeed + " sunrise:" + timeFormat.format(sunrise) + " sunset:" + timeFormat.format(sunset) + " lastupdate:" + timeFormat.format(lastUpdate) + " " + weather);
				}

				// ------------------------------------------------------------------------
				// Find city name from location

				Log.i(TAG, "Before getCity() CityName: " + cityName);
				// The geocoded name replaces the one from the XML city tag. On "UNKNOWN", cityName
				// keeps the XML name or an earlier value, possibly null.
				String s = getCity(loc);
				if (!s.equals("UNKNOWN")) {
					Log.i(TAG, "CityNameGeoLoc: " + s + " cityName from fetchOpenWeatherMapXML: " + cityName);
					cityName = s; // This one has priority
				}

				if (cityName != null && !cityName.equals("UNKNOWN")) { // if a valid name found
					prefs.edit().putString("cityName", cityName).apply();
				}
				// ---------------------------------------------------------------
				Intent i = new Intent(this, VigiWidgetProvider.class);
				// VigiWidgetProvider redraws from the preferences just written; the broadcast is
				// sent even when the weather fetch failed.
				i.setAction("fr.ixrotor.onlinux.vigiWidget.UPDATE_LOCATION_AND_TEMP"); // update widget immediately
				sendBroadcast(i);
			}
		} catch (NullPointerException e) {
			// A NullPointerException anywhere above ends the update here, without the broadcast.
			Log.e(TAG, "onHandleIntent Exception" + e);
		}
	}
}
