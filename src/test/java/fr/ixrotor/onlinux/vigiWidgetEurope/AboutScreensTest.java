/*
 * Runs each about screen through setup, then checks its app-name text and that pressing ok
 * finishes it. Both screens share the one helper.
 */
package fr.ixrotor.onlinux.vigiWidgetEurope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutScreensTest {

    private static void showsTitleWithVersionAndOkCloses(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // The title resource is formatted with the version name, which the test expects to be 1.0.
        assertEquals(activity.getString(R.string.titre, "1.0"),
                ((TextView) activity.findViewById(R.id.appName)).getText().toString());
        activity.findViewById(R.id.ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void splashShowsTitleWithVersionAndOkCloses() {
        showsTitleWithVersionAndOkCloses(SplashActivity.class);
    }

    @Test
    public void webIntroShowsTitleWithVersionAndOkCloses() {
        showsTitleWithVersionAndOkCloses(WebIntroActivity.class);
    }
}
