/*
 * Shows a splash screen whose title carries the installed version name, and closes when the OK
 * button is tapped.
 */
package fr.ixrotor.onlinux.vigiWidgetEurope;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class WebIntroActivity extends Activity {

    /**
     * A single listener that finishes the activity, returning to whatever started it.
     */
    private final View.OnClickListener finishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView appName = (TextView)findViewById(R.id.appName);
        String versionName = AppUtils.getVersionName(this);
        // The titre string resource takes the version name as its format argument.
        final String txt = getString(R.string.titre,versionName);
        appName.setText(txt);

        ((Button) findViewById(R.id.ok)).setOnClickListener(finishListener);

    }

}
