/*
 * Checks, under Robolectric, what the widget update service draws for one placed widget. Before
 * each test, placeWidget starts the local map and weather server with the app's known country
 * codes and marks the widget as initialized for FR. A test may then change that widget's
 * preferences before draw() runs the service once and reads back the view the widget manager now
 * holds. The map assertions depend on the picture the server builds: a legend band at the top
 * left, a few rows of colours that the transparency pass clears, and one country colour everywhere
 * else. The last test calls BitmapUtil.adjustBitmap directly on a hand-made bitmap.
 */
package fr.ixrotor.onlinux.vigiWidgetEurope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdateWidgetServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * Id of the widget created fresh before each test; every per-widget preference key is this id
     * appended to a name.
     */
    private int widgetId;

    @Before
    public void placeWidget() throws Exception {
        // Maps are served only for codes in this array, so a code outside it, such as XX, gets a
        // 404.
        WebStandIn.start(app.getResources().getStringArray(R.array.listValues));
        widgetId = shadowOf(manager).createWidget(VigiWidgetProvider.class, R.layout.vigiwidget_layout_medium);
        // Without the initialize flag the widget counts as unconfigured; ISO picks which map the
        // service fetches.
        prefs.edit().putBoolean("initialize" + widgetId, true).putString("ISO" + widgetId, "FR").apply();
    }

    /** Runs the service for the widget and gives back the widget's view. */
    private View draw(Intent intent) {
        // The service finds its widget only through this extra.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // onHandleIntent is called directly, so the update has finished before any assertion runs;
        // create() comes first so the service is set up before it handles the intent.
        Robolectric.buildService(UpdateWidgetService.class, intent).create().get().onHandleIntent(intent);
        // The view built from the last RemoteViews the service sent for this widget.
        return shadowOf(manager).getViewFor(widgetId);
    }

    private static Bitmap image(View widget) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) widget.findViewById(R.id.ImageView01)).getDrawable();
        // Null when the service set no image, as after a failed fetch.
        return drawable == null ? null : drawable.getBitmap();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void drawsTheFetchedMapTransparentSavesItAndWiresTheClicks() {
        View widget = draw(new Intent());

        Bitmap map = image(widget);
        assertEquals(WebStandIn.MAP_WIDTH, map.getWidth());
        // Pixel (5,5) lies in the served map's legend band, where x is below 150 and y is below
        // 20. With no transparent preference set, the test expects it cleared.
        assertEquals(Color.TRANSPARENT, map.getPixel(5, 5));
        // Pixel (200,200) is plain country colour. The served PNG has no alpha channel, so the
        // pixel comes back with full alpha added.
        assertEquals(0xFF000000 | WebStandIn.mapColour("FR"), map.getPixel(200, 200));
        // The fetched map is also written to the files folder, under a name made from the widget's
        // ISO code.
        assertTrue(new File(app.getFilesDir(), "bitmapFR.png").length() > 0);
        assertEquals("FR", text(widget, R.id.Iso));
        assertTrue(text(widget, R.id.Date).length() > 0);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.Refresh).getVisibility());
        // Once drawing is done the progress bar is hidden, and the weather block stays hidden
        // because picktime is not set.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.progressBar2).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.linearLayout1).getVisibility());

        widget.findViewById(R.id.Refresh).performClick();
        // The Refresh click sends a broadcast, the first one recorded, which carries this widget's
        // id.
        Intent refresh = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("fr.ixrotor.onlinux.vigiWidgetEurope.UPDATE_ONCE", refresh.getAction());
        assertEquals(widgetId, refresh.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        widget.findViewById(R.id.settings).performClick();
        // Settings opens the configuration screen; the map opens the menu screen, passing the
        // widget id.
        assertEquals(ConfigurationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widget.findViewById(R.id.ImageView01).performClick();
        Intent menu = shadowOf(app).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals(widgetId, menu.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void keepsThePixelsWhenNotTransparent() {
        prefs.edit().putBoolean("transparent" + widgetId, false).apply();
        // With transparency off, the legend pixel keeps its served colour, with alpha added.
        assertEquals(0xFF000000 | WebStandIn.LEGEND_COLOUR, image(draw(new Intent())).getPixel(5, 5));
    }

    @Test
    @Config(qualifiers = "w100dp-h100dp")
    public void halvesAMapOverTheWidgetBitmapMemory() {
        // A 100dp by 100dp screen makes the full 400 by 300 map too large for the widget's bitmap
        // memory; the test expects a single halving, from 400 to 200 pixels wide.
        assertEquals(WebStandIn.MAP_WIDTH / 2, image(draw(new Intent())).getWidth());
    }

    @Test
    public void aFailedFetchShowsRefreshAndNoImage() {
        // XX is not among the known codes, so the map request fails with a 404.
        prefs.edit().putString("ISO" + widgetId, "XX").apply();
        View widget = draw(new Intent());

        assertNull(image(widget));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.Refresh).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.progressBar2).getVisibility());
    }

    @Test
    public void showsTheStoredWeatherWhenMeteoIsOnAndAllowed() {
        // The weather block needs both this permission and the picktime flag.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The weather values go straight into the shared preferences. The assertions below expect
        // them shown as stored, with units added, and the float wind speed 18f shown without
        // decimals.
        prefs.edit().putBoolean("picktime" + widgetId, true).putString("cityName", "Toulouse")
                .putString("weather", "light rain").putInt("locTemp", 12).putInt("humidity", 60)
                .putInt("pressure", 1013).putFloat("windSpeed", 18f).putString("windDir", "NW")
                .putString("sunrise", "08:10").putString("sunset", "17:20").putString("lastupdate", "15/12 10:00").apply();
        View widget = draw(new Intent());

        assertEquals(View.VISIBLE, widget.findViewById(R.id.linearLayout1).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.Locate).getVisibility());
        assertEquals("Toulouse", text(widget, R.id.location));
        assertEquals("light rain", text(widget, R.id.weatherView));
        assertEquals("12°C", text(widget, R.id.tempView));
        assertEquals("60%", text(widget, R.id.humidityView));
        assertEquals("1013 hPa", text(widget, R.id.pressureView));
        assertEquals("NW 18 km/h", text(widget, R.id.windView));
        assertEquals("08:10", text(widget, R.id.sunriseView));
        assertEquals("17:20", text(widget, R.id.sunsetView));
        assertEquals("15/12 10:00", text(widget, R.id.lastupdateView));
    }

    @Test
    public void adjustBitmapClearsTheBandTheListedColoursAndTheBorderOnly() {
        // Every pixel starts in this colour, so any pixel the pass keeps must still read green.
        int green = Color.rgb(64, 160, 64);
        Bitmap map = Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888);
        map.eraseColor(green);
        // Each kept colour sits one or a few channel values away from a cleared one (blue 231
        // against 230, 206 against 207), so the two lists pin down exactly which colours the pass
        // matches.
        int[] cleared = {Color.rgb(181, 203, 231), Color.rgb(1, 2, 226), Color.rgb(206, 207, 206), Color.rgb(9, 9, 203), Color.rgb(9, 9, 206)};
        int[] kept = {Color.rgb(181, 203, 230), Color.rgb(1, 2, 207), Color.rgb(206, 207, 207), Color.rgb(9, 9, 202)};
        // Row 30 falls outside the cleared block and the border, so only the colour decides the
        // fate of these pixels.
        for (int i = 0; i < cleared.length; i++) map.setPixel(10 + i, 30, cleared[i]);
        for (int i = 0; i < kept.length; i++) map.setPixel(20 + i, 30, kept[i]);

        Bitmap adjusted = BitmapUtil.adjustBitmap(map);
        for (int i = 0; i < cleared.length; i++) assertEquals(Color.TRANSPARENT, adjusted.getPixel(10 + i, 30));
        for (int i = 0; i < kept.length; i++) assertEquals(kept[i], adjusted.getPixel(20 + i, 30));
        // The cleared areas: the top-left block up to x 329 and y 19, the first and last columns,
        // and the bottom row.
        int[][] band = {{1, 0}, {329, 19}, {0, 25}, {399, 25}, {200, 39}};
        for (int[] p : band) assertEquals(Color.TRANSPARENT, adjusted.getPixel(p[0], p[1]));
        // Just outside each area: x 330 and y 20 beyond the block, column 1, and (398,38) just
        // inside the bottom-right corner.
        int[][] left = {{330, 5}, {200, 20}, {1, 25}, {398, 38}};
        for (int[] p : left) assertEquals(green, adjusted.getPixel(p[0], p[1]));
        // adjustBitmap returns a new bitmap; its input keeps its own pixels.
        assertEquals(green, map.getPixel(1, 0));
    }
}
