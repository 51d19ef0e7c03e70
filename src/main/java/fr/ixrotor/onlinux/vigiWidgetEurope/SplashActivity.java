/*
 * Shows the app title with its version name and closes when OK is pressed.
 */
package fr.ixrotor.onlinux.vigiWidgetEurope;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SplashActivity extends Activity {
	
	/**
	 * A single listener; finish ends this screen and returns to whatever started it.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public final void onClick(View view) {
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		((TextView) findViewById(R.id.appName)).setText(getString(R.string.titre, AppUtils.getVersionName(this)));
		((Button) findViewById(R.id.ok)).setOnClickListener(clickListener);
	}
}
