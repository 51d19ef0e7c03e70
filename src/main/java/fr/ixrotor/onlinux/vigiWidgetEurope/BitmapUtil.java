/*
 * Makes an editable ARGB copy of a bitmap, turns a top-left strip, the one-pixel border and
 * certain colours transparent, and saves bitmaps as PNG files in the app's private storage.
 */
package fr.ixrotor.onlinux.vigiWidgetEurope;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.FileOutputStream;

public class BitmapUtil {

	private static final String logTag = BitmapUtil.class.getSimpleName();
	/**
	 * Controls only the timing and "saved" messages; the error message in saveBitmap is logged
	 * either way.
	 */
	private static Boolean loggingEnabled = false;
	
	public static Bitmap adjustBitmap(Bitmap map)
	{
		if (map == null)
			return null;
		long startTime = System.currentTimeMillis();
		// setPixel needs a mutable bitmap, so edits go to this copy and the caller's bitmap stays
		// unchanged.
		Bitmap adjustedMap = map.copy(Bitmap.Config.ARGB_8888, true);

		// Caps at the width, so a 200-pixel-wide map clears columns 1 to 199 and never indexes
		// past the edge.
		int maxTextPos = adjustedMap.getWidth()>330?330:adjustedMap.getWidth();
		int maxLegendPos = 20>adjustedMap.getHeight()?adjustedMap.getHeight():20;
		
		// Clearing the top-left area
		for (int x=1; x<maxTextPos; x++)
		{
			for (int y=0; y<maxLegendPos; y++)
			{
				adjustedMap.setPixel(x, y, Color.TRANSPARENT);
			}
		}
		
		for (int x=0; x<adjustedMap.getWidth(); x++)
		{
			for (int y=0; y<adjustedMap.getHeight(); y++)
			{
				// The colour is read once, so the second test sees the pixel's original value even
				// if the first test already cleared it.
				int pixelColor = adjustedMap.getPixel(x, y);
				
				// Clearing pixels whose blue component is between 203 and 206
				if (Color.blue(pixelColor)>202 && Color.blue(pixelColor)<207)
				{
					adjustedMap.setPixel(x, y, Color.TRANSPARENT);
				}
				
				// Clearing some specific colors
				if (pixelColor == Color.rgb(181, 203,231) ||
					Color.blue(pixelColor) == 226 ||
					pixelColor == Color.rgb(206,207,206) ||
					x==0 || x==adjustedMap.getWidth()-1 || y==0 || y==adjustedMap.getHeight()-1) // image borders
				{
					// This also clears column 0, which the top-left loop starts after.
					adjustedMap.setPixel(x, y, Color.TRANSPARENT);
				}
			}
		}

		if (loggingEnabled)
			Log.i(logTag, "----------------- adjust step 1 [" + (System.currentTimeMillis()-startTime) + "ms]");
		
		return adjustedMap;
	}
	
	@SuppressLint("WorldReadableFiles")
	public static void saveBitmap(Context context, Bitmap mapRef, String bitmapName)
	{
		// An empty name skips saving; the name itself must not be null.
		if (mapRef != null && bitmapName.length()>0)
		{
			try (FileOutputStream fos = context.openFileOutput(bitmapName + ".png", Context.MODE_PRIVATE))
			{
				// PNG is lossless, so the quality value 75 has no effect.
				mapRef.compress(Bitmap.CompressFormat.PNG, 75, fos);
				
				fos.flush();
				if (loggingEnabled)
					Log.i(logTag, "----------------- bitmap " + bitmapName + ".png saved  in " + context.getFilesDir().getAbsolutePath());
			} 
			catch (Exception e) 
			{
				// Failures are only logged, so the caller cannot tell whether the file was
				// written.
				e.printStackTrace();
				Log.i(logTag, "----------------- Error when saving bitmap");
			} 
		}
	}

}
