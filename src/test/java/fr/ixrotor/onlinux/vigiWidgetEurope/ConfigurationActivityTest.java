/*
 * Drives the configure screen for widget id 7 through its make-widget, cancel, permission and menu
 * paths. Each choice is stored under a key ending in the widget id, so the assertions read ISO7,
 * transparent7 and the like, while apikey is shared by all widgets. Results are observed through
 * shadows: the stored preferences, the started service and broadcasts, and the activity's result
 * code and finishing state.
 */
package fr.ixrotor.onlinux.vigiWidgetEurope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private ConfigurationActivity open() {
        // Id 7 is the suffix that every per-widget key below is checked with.
        Intent intent = new Intent(app, ConfigurationActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        return Robolectric.buildActivity(ConfigurationActivity.class, intent).setup().get();
    }

    @Test
    public void makeWidgetStoresTheChoicesStartsTheUpdateAndReturnsOk() {
        // Granting fine location before opening enables the weather switches; the permission test
        // shows they start disabled otherwise.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConfigurationActivity activity = open();
        String[] isoValues = app.getResources().getStringArray(R.array.listValues);
        ((Spinner) activity.findViewById(R.id.sSelectISO)).setSelection(Arrays.asList(isoValues).indexOf("FR"));
        // The spinner delivers its selection through a posted callback, so the looper runs it
        // before the click reads the choice.
        shadowOf(Looper.getMainLooper()).idle();
        // One click flips the transparency switch from its starting state, after which
        // transparent7 must read false.
        activity.findViewById(R.id.transparentswitch).performClick();
        ((Switch) activity.findViewById(R.id.sPickTime)).setChecked(true);
        ((EditText) activity.findViewById(R.id.apiKey)).setText("KEY");
        activity.findViewById(R.id.bMakeWidget).performClick();

        assertEquals("FR", prefs.getString("ISO7", null));
        assertFalse(prefs.getBoolean("transparent7", true));
        assertTrue(prefs.getBoolean("initialize7", false));
        assertEquals("KEY", prefs.getString("apikey", null));
        // meteo7 is stored as true although sMeteo was never touched in this test.
        assertTrue(prefs.getBoolean("meteo7", false));
        assertTrue(prefs.getBoolean("picktime7", false));
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(UpdateWidgetService.class.getName(), update.getComponent().getClassName());
        assertEquals(7, update.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Besides starting the update service, the click sends a location broadcast, which is the
        // first one recorded.
        assertEquals("fr.ixrotor.onlinux.vigiWidgetEurope.UPDATE_LOCATION",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent echoes the widget id, which a host needs before it keeps the widget.
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelLeavesTheResultCanceledAndStoresNothing() {
        ConfigurationActivity activity = open();
        activity.findViewById(R.id.bCancel).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Cancel stores nothing, so not even the initialize flag exists afterwards.
        assertFalse(prefs.contains("initialize7"));
    }

    @Test
    public void locationPermissionAnswerEnablesOrDisablesTheWeatherSwitches() {
        // These values are stored before opening, so the switches must show them once enabled
        // instead of resetting them.
        prefs.edit().putBoolean("meteo7", false).putBoolean("picktime7", true).apply();
        ConfigurationActivity activity = open();
        Switch meteo = activity.findViewById(R.id.sMeteo);
        Switch pickTime = activity.findViewById(R.id.sPickTime);
        // Without the location permission both weather switches start disabled.
        assertFalse(meteo.isEnabled() || pickTime.isEnabled());

        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Request code 1 with a grant enables both switches. A later denial disables them again,
        // so every answer is applied, not only the first.
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(meteo.isEnabled() && pickTime.isEnabled());
        assertFalse(meteo.isChecked());
        assertTrue(pickTime.isChecked());

        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(meteo.isEnabled() || pickTime.isEnabled());
    }

    @Test
    public void aboutMenuAndSignUpOpenTheirPages() {
        ConfigurationActivity activity = open();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // signUp takes the clicked view; null is passed because the method is called directly.
        activity.signUp(null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.getString(R.string.url_sign_up), view.getDataString());
    }
}
