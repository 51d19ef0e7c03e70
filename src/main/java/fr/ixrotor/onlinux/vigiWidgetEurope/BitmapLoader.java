/*
 * Downloads an image over HTTP and decodes it into a Bitmap, returning null on any failure so
 * callers only need a null check. fetchBitmap builds a new client with connect and read timeouts
 * on each call, buffers the whole response body, and decodes it only for a 200 status. The stream
 * is always closed through closeQuietly in the finally block.
 */
package fr.ixrotor.onlinux.vigiWidgetEurope;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BitmapLoader {
	private static final String TAG = BitmapLoader.class.getSimpleName();
	Boolean DEBUG = DebugFlags.DEBUG;

	/**
	 * Close errors are logged, not thrown, so a failing close inside the finally block cannot
	 * replace the method's result or exception.
	 */
	private static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) closeable.close();
		} catch (IOException e) {
			Log.e(TAG, "Could not close stream", e);
		}
	}

	public final Bitmap fetchBitmap(String address)
	{
		long start = System.currentTimeMillis();

		InputStream inputStream = null;
		try
		{
			HttpParams httpParameters = new BasicHttpParams();
			// Connecting may take up to 5000 ms and each socket read may wait up to 10000 ms; a
			// timeout ends in the catch below, and null is returned.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);

			HttpGet httpRequest = new HttpGet(address);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			int sc = httpResponse.getStatusLine().getStatusCode();

			// The body is read fully into memory here, before the status is checked, so the
			// decoder gets a complete stream.
			BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(httpResponse.getEntity());
			inputStream = bufferedHttpEntity.getContent();

			// Any status other than 200, such as 404 or 500, yields null even when a body arrived.
			if ((inputStream != null) && (sc == HttpURLConnection.HTTP_OK))
			{
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				options.inPurgeable = true;
				// decodeStream returns null when the body is not a decodable image, and that null
				// is passed back to the caller.
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);

				if (DEBUG) Log.i(TAG, address + " fetched in [" + (System.currentTimeMillis() - start) + "ms] status:" + sc);
				return bitmap;
			} else
			{
				Log.e(TAG, "getImage. Image stream is null for url:" + address + " status:" + sc);
				return null;
			}
		} catch (Exception e)
		{
			Log.e(TAG, "Could not load image: " + address, e);
		}
		finally
		{
			closeQuietly(inputStream);
		}
		// Reached only when an exception was caught above.
		return null;
	}

}
