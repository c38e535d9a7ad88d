/*
 * Runs one Robolectric method that starts webapi.WebApiServer and applies the optional account and
 * location properties. It then resolves an activity name, builds its intent and sets the activity
 * up. After advancing the main looper, it walks the decor view for visible texts and draws that
 * view into a 1080x1920 PNG.
 */
package com.peldedex.android.med;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldedex.android.med.util.AccountUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here; a driver, not a test (surefire runs it only when
 * named). It builds MainApplication from the manifest, starts the launcher activity (or the one named
 * by -Dactivity, with -Dextras=key=value,... and -Ddata=uri) with the account of -Daccount=name as
 * the active one and the device at -Dlocation=lat,lng, makes it visible, lets its loaders and tasks finish, prints the texts on the screen and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        webapi.WebApiServer.start();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // An unset or empty -Daccount leaves the active account as the app has it.
        if (!System.getProperty("account", "").isEmpty()) {
            AccountUtils.setActiveAccount(app, System.getProperty("account"));
        }
        if (!System.getProperty("location", "").isEmpty()) {
            // the device's last known location, which the app may read
            String[] latLng = System.getProperty("location").split(",");
            Location location = new Location(LocationManager.GPS_PROVIDER);
            // -Dlocation=52.5,13.4 gives latitude 52.5 and longitude 13.4. A value without a comma
            // throws, since latLng has one element.
            location.setLatitude(Double.parseDouble(latLng[0]));
            location.setLongitude(Double.parseDouble(latLng[1]));
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
            // The permission is granted too, since Android refuses fine location to an app that
            // lacks it.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            // setPackage keeps the launcher search to this app's own activities, and the first
            // match is the one started.
            intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
            if (launchers.isEmpty()) {
                System.out.println("the manifest names no launcher activity");
                return;
            }
            name = launchers.get(0).activityInfo.name;
        } else if (name.startsWith(".")) {
            // -Dactivity=.MainActivity becomes the package name followed by .MainActivity.
            name = app.getPackageName() + name;
        }
        intent.setClassName(app, name);
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips pairs with no '=' or an empty key, including the lone empty string an
            // unset -Dextras splits into. The pair a=b=c puts key a with the string value b=c.
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        if (!System.getProperty("data", "").isEmpty()) {
            intent.setData(Uri.parse(System.getProperty("data")));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // setup() takes the activity through create, start, post-create and resume, and makes its
        // window visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // the looper's clock moves too, so that delayed work (throttled reloads) runs
        for (int i = 0; i < 50; i++) {
            // Fifty rounds move the looper's clock 5 s and also give real background threads 5 s
            // of wall time. Work they post back runs in the next round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        // The finishing mark shows an activity that closed itself during setup.
        System.out.println("activity: " + name + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(root);
        // The root is measured and laid out explicitly so the drawing has a fixed 1080x1920 size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE hides its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
