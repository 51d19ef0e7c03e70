/*
 * Drives the widget provider through broadcasts under Robolectric and checks which widgets it
 * updates and what it removes. Two widgets are placed before each test: one initialized for FR,
 * and one that only has a DE code, next to the global apikey preference. send() delivers an action
 * to the provider with both ids and then runs the main looper. The tests then read the started
 * services, toasts, preferences and cache files the provider left behind.
 */
package fr.ixrotor.onlinux.vigiWidgetEurope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VigiWidgetProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * placed has the initialize flag and unconfigured does not. The second widget shows that only
     * initialized widgets get updated, and that deleting one widget leaves the other's keys alone.
     */
    private int placed;
    private int unconfigured;

    @Before
    public void placeWidgets() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        placed = shadowOf(manager).createWidget(VigiWidgetProvider.class, R.layout.vigiwidget_layout_medium);
        unconfigured = shadowOf(manager).createWidget(VigiWidgetProvider.class, R.layout.vigiwidget_layout_medium);
        prefs.edit().putBoolean("initialize" + placed, true).putString("ISO" + placed, "FR")
                .putString("ISO" + unconfigured, "DE").putString("apikey", "KEY").apply();
    }

    private void send(String action, int widgetId) {
        // Both the single id and the full id list are set, so each action finds whichever one it
        // reads.
        app.sendBroadcast(new Intent(action).setClass(app, VigiWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{placed, unconfigured}));
        // sendBroadcast only queues the intent; idling the main looper runs onReceive before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asserts that the update service was started for the placed widget only. */
    private void assertUpdatedPlacedOnly() {
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(UpdateWidgetService.class.getName(), update.getComponent().getClassName());
        assertEquals(placed, update.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // No second service start is expected, because the unconfigured widget is skipped.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void updateStartsTheServiceForInitializedWidgetsOnly() {
        // The single id is 0 here, yet the placed widget is still expected to update.
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, 0);
        assertUpdatedPlacedOnly();
    }

    @Test
    public void refreshUpdatesItsWidgetOrSaysOffline() {
        send("fr.ixrotor.onlinux.vigiWidgetEurope.UPDATE_ONCE", placed);
        assertUpdatedPlacedOnly();

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the refresh starts no service and shows the no_data toast
        // instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        send("fr.ixrotor.onlinux.vigiWidgetEurope.UPDATE_ONCE", placed);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectivityBackRefreshesAllWidgets() {
        send(ConnectivityManager.CONNECTIVITY_ACTION, 0);
        assertUpdatedPlacedOnly();
        // Besides updating, the provider records that the connection is back.
        assertTrue(prefs.getBoolean("internet", false));
    }

    @Test
    public void deletingAWidgetRemovesItsKeysOnly() {
        send(AppWidgetManager.ACTION_APPWIDGET_DELETED, placed);
        // Both keys of the deleted widget are expected to be gone.
        assertFalse(prefs.contains("ISO" + placed) || prefs.contains("initialize" + placed));
        assertEquals("DE", prefs.getString("ISO" + unconfigured, null));
        assertEquals("KEY", prefs.getString("apikey", null));
    }

    @Test
    public void disablingTheLastWidgetKeepsTheApiKeyAndEmptiesTheCache() throws Exception {
        // A nested folder holding a file, next to a plain file, checks that the cache is emptied
        // all the way down.
        File folder = new File(app.getCacheDir(), "webview");
        folder.mkdirs();
        new FileOutputStream(new File(folder, "page")).close();
        new FileOutputStream(new File(app.getCacheDir(), "map")).close();
        send(AppWidgetManager.ACTION_APPWIDGET_DISABLED, 0);

        // Only apikey survives; the keys of both widgets are cleared when the last widget goes.
        assertEquals(1, prefs.getAll().size());
        assertEquals("KEY", prefs.getString("apikey", null));
        assertEquals(0, app.getCacheDir().list().length);
    }
}
