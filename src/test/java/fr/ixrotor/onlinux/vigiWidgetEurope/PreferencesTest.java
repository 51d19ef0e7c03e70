/*
 * Drives the settings screen for widget id 4: the country list's summary, the broadcast sent when
 * the screen closes after a change, and the refresh-rate slider dialog. The controller field is
 * built anew for each test. The slider helpers open the dialog from the preference screen, set a
 * progress, press a button and let the main looper finish the dialog's work.
 */
package fr.ixrotor.onlinux.vigiWidgetEurope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Built for each test instance, so every test starts its own activity for widget id 4.
     */
    private final ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class,
            new Intent(app, Preferences.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 4));

    @Test
    public void aChosenCountryShowsInTheSummaryAndClosingRefreshesTheWidget() {
        Preferences settings = controller.setup().get();
        ListPreference country = (ListPreference) settings.findPreference("country");
        country.setValue("DE");
        // The summary shows the country's name, Germany, and not its code DE.
        assertEquals(app.getString(R.string.country_summary, "Germany"), country.getSummary().toString());
        // Running pause, stop and destroy is what triggers the refresh, so the broadcast is read
        // only afterwards.
        controller.pause().stop().destroy();

        Intent refresh = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("fr.ixrotor.onlinux.vigiWidgetEurope.UPDATE_ONCE", refresh.getAction());
        // The refresh is an explicit broadcast to the provider, carrying the UPDATE_ONCE action
        // and widget 4.
        assertEquals(VigiWidgetProvider.class.getName(), refresh.getComponent().getClassName());
        assertEquals(4, refresh.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void closingWithoutAChangeBroadcastsNothing() {
        controller.setup().pause().stop().destroy();
        // Without a changed preference, closing sends no broadcast at all.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    /** Opens the refresh-rate slider dialog. */
    private static AlertDialog slider(Preferences settings) {
        // Clicks item 0 of the screen's list, which the test expects to be the refresh-rate
        // slider, and returns that slider's dialog.
        settings.getPreferenceScreen().onItemClick(null, null, 0, 0);
        return (AlertDialog) ((SeekBarPreference) settings.findPreference("refreshRate")).getDialog();
    }

    /** Moves the slider to progress and presses button. */
    private static void slide(Preferences settings, int progress, int button) {
        AlertDialog dialog = slider(settings);
        ((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(progress);
        dialog.getButton(button).performClick();
        // Lets the dialog's button handling and any posted preference updates finish before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theSliderStartsAtTheStoredValueAndStoresOnOkOnly() {
        prefs.edit().putInt("refreshRate", 30).apply();
        Preferences settings = controller.setup().get();
        AlertDialog dialog = slider(settings);
        assertEquals("15", text(dialog, R.id.min_value));
        assertEquals("240", text(dialog, R.id.max_value));
        assertEquals("30", text(dialog, R.id.current_value));
        // The bar's progress is offset from the minimum: 30 - 15 = 15.
        assertEquals(15, ((SeekBar) dialog.findViewById(R.id.seek_bar)).getProgress());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // Cancel discards the slider position, so 30 stays stored.
        slide(settings, 100, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(30, prefs.getInt("refreshRate", 0));
        // On OK, progress 45 plus the minimum 15 stores 60.
        slide(settings, 45, DialogInterface.BUTTON_POSITIVE);
        assertEquals(60, prefs.getInt("refreshRate", 0));
        // The summary template has its %d replaced by the stored rate.
        assertEquals(app.getString(R.string.refresh_rate_summary).replace("%d", "60"), settings.findPreference("refreshRate").getSummary().toString());
    }
}
