/*
 * Static helpers the other components call to log intents with their extras, read the app version
 * and SDK level, check connectivity, size widget bitmaps and prune a cache of old files. Each
 * method stands alone and holds no state, and the private constructor keeps the class from being
 * instantiated.
 */
package fr.ixrotor.onlinux.vigiWidgetEurope;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;

/**
 * Helpers shared by the widget's components.
 */
final class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();

    private AppUtils() {
    }

    /**
     * Appends a space, the key, '=' and the value for each extra, then closes with ' ]'. A bundle
     * holding a=1 prints as 'Bundle[ a=1 ]' and an empty one as 'Bundle[ ]'. Key order follows
     * keySet.
     */
    static String bundleToString(Bundle bundle) {
        if (bundle == null)
            return "Bundle[null]";
        StringBuilder sb = new StringBuilder("Bundle[");
        for (String key : bundle.keySet()) {
            sb.append(' ').append(key).append('=').append(bundle.get(key));
        }
        return sb.append(" ]").toString();
    }

    static void logIntent(Intent intent) {
        // The extras may be null, which bundleToString prints as Bundle[null]; the intent itself
        // must not be null.
        Log.i(TAG, intent + " " + bundleToString(intent.getExtras()));
    }

    /**
     * The manifest's versionName, or "" when the package cannot be read.
     */
    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersionName: " + e);
            return "";
        }
    }

    static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * True when there is an active network and it is connected.
     */
    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the lack of an active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Bytes of bitmap a widget's RemoteViews may hold: 1.5 times a full-screen ARGB_8888 bitmap.
     */
    static long getMaxWidgetBitmapMemory(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The product is computed as a double and truncated to long: a 1080x1920 screen gives 1.5
        // × 1080 × 1920 × 4 = 12,441,600 bytes.
        return (long) (1.5 * metrics.widthPixels * metrics.heightPixels * 4);
    }

    /**
     * Deletes the files in dir, and in its folders, last modified more than days days ago, and
     * the folders left empty. Returns how many files were deleted.
     */
    static int pruneCacheFolder(File dir, int days) {
        int deleted = 0;
        // listFiles gives null for a null dir, for a path that is not a folder, or for one it
        // cannot read, so each of these deletes nothing and returns 0.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null)
            return 0;
        // DAY_IN_MILLIS is a long, so the product is a long and cannot overflow int. With days 7
        // the limit is 604,800,000 ms before now; with days 0 every file not modified after this
        // instant qualifies.
        long limit = System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS;
        for (File file : files) {
            if (file.isDirectory()) {
                // Recursing first empties the subfolder so that the delete below can succeed. A
                // folder that still holds newer files fails to delete and stays, and removed
                // folders are not counted.
                deleted += pruneCacheFolder(file, days);
                file.delete();
            } else if (file.lastModified() <= limit && file.delete()) {
                deleted++;
            }
        }
        return deleted;
    }
}
