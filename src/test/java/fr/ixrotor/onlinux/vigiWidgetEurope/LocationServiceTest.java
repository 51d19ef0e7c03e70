package fr.ixrotor.onlinux.vigiWidgetEurope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    /**
     * The same string serves as a broadcast action, checked in the no-location test, and as a
     * boolean extra on the update intent.
     */
    private static final String LOCATED = "fr.ixrotor.onlinux.vigiWidget.UPDATE_LOCATION_AND_TEMP";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** A platform Geocoder that finds Blagnac wherever it is asked. */
    @Implements(Geocoder.class)
    public static class BlagnacGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.FRANCE);
            address.setLocality("Blagnac");
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() throws Exception {
        // UTC fixes the formatted sunrise and sunset strings at 07:52 and 16:28 whatever the
        // host's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        WebStandIn.start(app.getResources().getStringArray(R.array.listValues));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // This key is the only preference stored before a test runs, which is why the no-location
        // test expects exactly one entry.
        prefs.edit().putString("apikey", "KEY").apply();
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** Runs the location service that the last poll started. */
    private void runStartedLocationService() {
        // The first idle lets the poll start its service. The second delivers anything the service
        // posted back to the main looper, such as broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(LocationService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String cityFoundAt(double latitude, double longitude) {
        // Skips polling: the fix goes straight into the extra the service reads, and the service
        // runs on this thread.
        Intent intent = new Intent("fr.ixrotor.onlinux.vigiWidgetEurope.UPDATE_WIDGET_LOCATION")
                .putExtra("com.commonsware.cwac.locpoll.EXTRA_LOCATION", at(latitude, longitude));
        Robolectric.buildService(LocationService.class, intent).create().get().onHandleIntent(intent);
        return prefs.getString("cityName", null);
    }

    @Test
    public void aFixStoresTheWeatherAndCityAndRedrawsTheMeteoWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(manager).createWidget(VigiWidgetProvider.class, R.layout.vigiwidget_layout_medium);
        // These flags are keyed by the created widget's id, so that widget is the one redrawn with
        // the located data.
        prefs.edit().putBoolean("initialize" + widgetId, true).putBoolean("picktime" + widgetId, true).apply();
        VigiWidgetProvider.requestLocationUpdate(app);
        shadowOf(Looper.getMainLooper()).idle();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The simulated fix reaches the listener that the poll registered, which then starts the
        // location service.
        shadowOf(locationManager).simulateLocation(at(43.61, 1.45));
        runStartedLocationService();

        assertEquals(43.61f, prefs.getFloat("lat", 0), 1e-4);
        assertEquals(1.45f, prefs.getFloat("lon", 0), 1e-4);
        assertEquals(12, prefs.getInt("locTemp", 0));
        assertEquals(81, prefs.getInt("humidity", 0));
        assertEquals(1018, prefs.getInt("pressure", 0));
        // 18 is the stored figure. parseXml multiplies the answer's speed by 3.6, as the last test
        // shows with 10 becoming 36.
        assertEquals(18f, prefs.getFloat("windSpeed", 0), 1e-3);
        assertEquals("WNW", prefs.getString("windDir", null));
        assertEquals("07:52", prefs.getString("sunrise", null));
        assertEquals("16:28", prefs.getString("sunset", null));
        // Only the shape is checked, two-digit day/month then hour:minute, because the value
        // depends on the current time.
        assertTrue(prefs.getString("lastupdate", "").matches("\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        assertEquals("scattered clouds", prefs.getString("weather", null));
        assertEquals("Toulouse", prefs.getString("cityName", null));

        Intent update = shadowOf(app).getNextStartedService();
        // The update that the service started carries the LOCATED extra set to true.
        assertTrue(update.getBooleanExtra(LOCATED, false));
        Robolectric.buildService(UpdateWidgetService.class, update).create().get().onHandleIntent(update);
        View widget = shadowOf(manager).getViewFor(widgetId);
        assertEquals("12°C", ((TextView) widget.findViewById(R.id.tempView)).getText().toString());
        assertEquals("Toulouse", ((TextView) widget.findViewById(R.id.location)).getText().toString());
        // After a located reading the Locate view is hidden.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.Locate).getVisibility());
    }

    @Test
    public void withoutAnApiKeyOnlyTheLocationIsStored() {
        // With an empty key only the coordinates are stored, and no weather or sun field appears.
        prefs.edit().putString("apikey", "").apply();
        cityFoundAt(48.85, 2.35);

        assertEquals(48.85f, prefs.getFloat("lat", 0), 1e-4);
        assertFalse(prefs.contains("locTemp") || prefs.contains("weather") || prefs.contains("sunrise"));
    }

    @Test
    public void aPollWithoutLocationChangesNothing() {
        VigiWidgetProvider.requestLocationUpdate(app);
        // Advances the main looper 31 seconds with no fix simulated; the service the poll then
        // starts finds no location.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        runStartedLocationService();

        // Only the apikey from setUp remains, and no broadcast with the LOCATED action was sent.
        assertEquals(1, prefs.getAll().size());
        for (Intent sent : shadowOf(app).getBroadcastIntents()) assertFalse(LOCATED.equals(sent.getAction()));
    }

    @Test
    public void aBroadcastWithoutExtrasFallsBackToTheStoredLocation() {
        // The intent has no extras, yet lat 43.6 and the city Toulouse are expected although this
        // test stored no location.
        new LocationReceiver().onReceive(app, new Intent());
        runStartedLocationService();

        assertEquals(43.6f, prefs.getFloat("lat", 0), 1e-4);
        assertEquals("Toulouse", prefs.getString("cityName", null));
    }

    @Test
    public void theCityComesFromTheGeocodingApiElseTheWeatherAnswer() {
        // Berlin is expected from the geocoding answer. For the point off the coast the test
        // expects Madrid, the name in the weather answer.
        assertEquals("Berlin", cityFoundAt(52.51, 13.40));
        assertEquals("Madrid", cityFoundAt(44.0, -9.0));
    }

    @Test
    @Config(shadows = BlagnacGeocoder.class)
    public void thePlatformGeocoderWinsForTheCity() {
        // With the platform geocoder shadowed, its Blagnac replaces the Toulouse that the other
        // sources give for the same point.
        assertEquals("Blagnac", cityFoundAt(43.61, 1.45));
    }

    /** Runs parseXml on an answer; gives its result and the field asked. */
    private static Object parse(String xml, String field, boolean[] parsed) throws Exception {
        // Each call builds a fresh service, so fields set by an earlier parse cannot leak into the
        // next.
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml));
        // parseXml and the fields are private, so they are reached by reflection. parsed is a
        // one-slot array that carries parseXml's boolean back to the caller.
        Method parseXml = LocationService.class.getDeclaredMethod("parseXml", XmlPullParser.class);
        parseXml.setAccessible(true);
        parsed[0] = (Boolean) parseXml.invoke(service, parser);
        Field value = LocationService.class.getDeclaredField(field);
        value.setAccessible(true);
        return value.get(service);
    }

    @Test
    public void parseXmlConvertsTheWindRelabelsTwoTextsAndFailsOnAMalformedValue() throws Exception {
        boolean[] parsed = new boolean[1];
        // A speed of 10 is stored as 36, the value times 3.6.
        assertEquals(36f, (Float) parse("<current><wind><speed value=\"10\"/></wind></current>", "windSpeed", parsed), 1e-3);
        assertTrue(parsed[0]);
        // Two source texts are mapped to other labels instead of being stored as given.
        assertEquals("ciel dégagé", parse("<current><weather value=\"ensoleillé\"/></current>", "weather", parsed));
        assertEquals("nuages épars", parse("<current><weather value=\"partiellement ensoleillé\"/></current>", "weather", parsed));
        // A humidity of 55.0 is not accepted and parseXml reports false; the returned field is not
        // checked.
        parse("<current><humidity value=\"55.0\"/></current>", "humidity", parsed);
        assertFalse(parsed[0]);
    }
}
