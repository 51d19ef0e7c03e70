/*
 * Checks the per-widget menu and the map screen. The menu is opened for widget id 3 with its
 * country stored under ISO3, and every button click must finish the menu and start one activity.
 * The map screen must load the country's saved image from the files folder, the Europe image when
 * no country is given, or nothing when the file is absent.
 */
package fr.ixrotor.onlinux.vigiWidgetEurope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuAndMapTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MenuActivity menu(String iso) {
        // ISO3 pairs with widget id 3 in the intent below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ISO3", iso).apply();
        Intent intent = new Intent(app, MenuActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3);
        return Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
    }

    /** Clicks a menu button; gives what it opened, after checking that the menu closed. */
    private static Intent click(MenuActivity menu, int button) {
        menu.findViewById(button).performClick();
        // The same finished menu is clicked again later; finishing does not destroy it here, so
        // its buttons still work.
        assertTrue(menu.isFinishing());
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void menuButtonsOpenTheWarningPagesTheMapAndAbout() {
        MenuActivity menu = menu("FR");
        // The warning page URL is the url string with the country code filled in.
        assertEquals(app.getString(R.string.url, "FR"), click(menu, R.id.Button01).getDataString());
        // For FR the second button shows the national service's host name and opens its root page.
        assertEquals("vigilance.meteofrance.fr", ((Button) menu.findViewById(R.id.Button02)).getText().toString());
        assertEquals("https://vigilance.meteofrance.fr/", click(menu, R.id.Button02).getDataString());
        Intent map = click(menu, R.id.Button03);
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("FR", map.getStringExtra("iso"));
        assertEquals(SplashActivity.class.getName(), click(menu, R.id.Button04).getComponent().getClassName());
    }

    @Test
    public void theNationalServiceButtonIsGoneForEuropeAndCountriesWithoutOne() {
        // Europe and a country without a national service both hide the button instead of leaving
        // it empty.
        assertEquals(View.GONE, menu("EU").findViewById(R.id.Button02).getVisibility());
        assertEquals(View.GONE, menu("DK").findViewById(R.id.Button02).getVisibility());
    }

    private String mapLoaded(Intent intent) {
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        // This is null when the web view has loaded nothing.
        return shadowOf((WebView) map.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void mapShowsTheSavedImageOfTheCountryOrEuropeAndNothingWithoutIt() throws Exception {
        assertNull(mapLoaded(new Intent().putExtra("iso", "FR")));
        File saved = new File(app.getFilesDir(), "bitmapFR.png");
        assertTrue(saved.createNewFile());
        // Once bitmapFR.png exists, the map loads it by a file URL built from its absolute path.
        assertEquals("file://" + saved.getAbsolutePath(), mapLoaded(new Intent().putExtra("iso", "FR")));
        File europe = new File(app.getFilesDir(), "bitmapEU.png");
        assertTrue(europe.createNewFile());
        // With no iso extra the map falls back to the Europe image, bitmapEU.png.
        assertEquals("file://" + europe.getAbsolutePath(), mapLoaded(new Intent()));
    }
}
