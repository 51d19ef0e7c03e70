/*
 * Drives one widget from binding to its first draw inside Robolectric and prints each stage to
 * standard output. The shadowed AppWidgetManager and application hold the shared state: the
 * manager records the bound id and the views pushed for it, and the application queues the service
 * that the configure screen starts. The steps must run in this order, because the configure click
 * needs the bound id, the service needs the queued intent, and the printed views exist only after
 * the service has run.
 */
package fr.ixrotor.onlinux.vigiWidgetEurope;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import standin.WebStandIn;

/**
 * The app's start, as a launcher places the widget: not a test (run it with -Dtest=StartWidget).
 * Binds a new widget id to VigiWidgetProvider, opens the configure activity that the provider info
 * names, presses "make widget", runs the UpdateWidgetService this starts, then prints the placed
 * widget and saves its map image to target/widget.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWidget {

    /** The configure activity of the provider info that the receiver's meta-data points at. */
    private static ComponentName configureActivity(Application app, ComponentName provider) throws Exception {
        // The receiver's META_DATA_APPWIDGET_PROVIDER entry holds the resource id of the provider
        // info XML, read as an int.
        int infoId = app.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA)
                .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        XmlResourceParser parser = app.getResources().getXml(infoId);
        // Skips the document start so that the parser rests on the first element, which carries
        // the configure attribute.
        while (parser.next() != XmlPullParser.START_TAG) {
        }
        // The attribute sits in the android namespace, so it is looked up by that URI and not by a
        // prefix.
        String configure = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        return new ComponentName(app.getPackageName(), configure);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WebStandIn.start(app.getResources().getStringArray(R.array.listValues));
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, VigiWidgetProvider.class);
        info.configure = configureActivity(app, info.provider);
        // Registering the provider and allowing binding let bindAppWidgetIdIfAllowed below succeed
        // without a prompt.
        shadowOf(manager).addInstalledProvider(info);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        AppWidgetHost host = new AppWidgetHost(app, 1);
        // Fixes the id that the host allocates, so the widget is always id 1.
        shadowOf(host).setAppWidgetIdToAllocate(1);
        int widgetId = host.allocateAppWidgetId();
        manager.bindAppWidgetIdIfAllowed(widgetId, info.provider);
        System.out.println("Widget " + widgetId + " bound to " + info.provider.getClassName());

        // The intent carries the widget id as a launcher's would, and the configure screen reads
        // it to key its stored choices.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(info.configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The class name from the XML is loaded by reflection, hence the unchecked cast. setup
        // runs the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(info.configure.getClassName()), configure).setup().get();
        activity.findViewById(R.id.bMakeWidget).performClick();
        System.out.println(info.configure.getShortClassName() + " result: "
                + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "OK" : "CANCELED"));

        // The click only queued the UpdateWidgetService intent. Here the service is built and its
        // onHandleIntent is called on this thread, so the update finishes before the views are
        // read.
        Intent update = shadowOf(app).getNextStartedService();
        Robolectric.buildService(UpdateWidgetService.class, update).create().get().onHandleIntent(update);

        // The shadow manager keeps the view inflated from the last RemoteViews applied to this id.
        View widget = shadowOf(manager).getViewFor(widgetId);
        for (int id : new int[]{R.id.Iso, R.id.Date, R.id.location}) {
            System.out.println(app.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) widget.findViewById(id)).getText());
        }
        BitmapDrawable image = (BitmapDrawable) ((ImageView) widget.findViewById(R.id.ImageView01)).getDrawable();
        // A null drawable means no map image was set, so "none" is printed and saving is skipped.
        System.out.println("image: " + (image == null ? "none" : image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight()));
        if (image != null) {
            // The path is relative to the working directory. try-with-resources closes the stream
            // even if compress fails, and PNG ignores the quality value of 100.
            try (OutputStream out = new FileOutputStream("target/widget.png")) {
                image.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved target/widget.png");
        }
    }
}
