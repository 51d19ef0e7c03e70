/*
 * Shows a stored map image for the country named by the "iso" extra in a zoomable WebView.
 */
package fr.ixrotor.onlinux.vigiWidgetEurope;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;

public class MapActivity extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Use extras to get the ISO country code
		Intent intent = getIntent();
		String iso = intent.getStringExtra("iso"); 
		// Without the extra, the "EU" image is used.
		if (iso == null) iso = "EU";
		setContentView(R.layout.map_layout);
		// The file is read from app-private storage, e.g. iso "DE" gives bitmapDE.png. If the file
		// is absent, the layout shows with nothing loaded.
		String fileName = "bitmap"+iso+".png";
		String path = getFilesDir().getAbsolutePath();
		File file = new File(path + "/" + fileName );
		
	    if(file.exists()) {        
	        WebView imgWebView = (WebView)findViewById(R.id.webview);
	        Log.i("MapActivity", file.getAbsolutePath());
	        imgWebView .getSettings().setBuiltInZoomControls(true);
	        imgWebView.loadUrl("file://"+file.getAbsolutePath()); 
	    }
	}
}
