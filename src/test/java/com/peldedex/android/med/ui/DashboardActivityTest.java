/*
 * Drives DashboardActivity under Robolectric through its services page, bottom-bar modes,
 * first-run tips, notifications drawer and service routing. Results are read from the window's
 * text views, from the fragment attached to the pager, and from the intents the shadow activity
 * records. Each test builds screens through start(), which marks the tips as seen and then waits
 * until a page sits in the pager. Data is written beforehand through ServiceRows or the
 * notifications content provider, and ServiceRows.await lets background loading finish before
 * texts() collects the laid-out text. Preferences such as the dashboard mode and the day-night
 * mode outlive each start() within a test, which is how the mode-keeping test observes them.
 */
package com.peldedex.android.med.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.peldedex.android.med.R;
import com.peldedex.android.med.map.MapFragment;
import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.AnalyticsHelper;
import com.peldedex.android.med.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start on the dashboard: its services page from the provider, the services menu, the
 * bottom bar's modes kept across starts (map with place search, settings), the first-run tips,
 * the notifications drawer and each route of a selected service.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * The Robolectric application context, passed to PrefUtils, the package manager, ServiceRows
     * and the content resolver, so values written here are the ones the activities read.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void startsOnTheServicesPageWithTheProvidersServices() throws Exception {
        // Resolves the activity that a launcher intent for this package would open, so the test
        // also proves the dashboard is the entry point; get(0) throws if the manifest declares no
        // match.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(mContext.getPackageName());
        assertEquals(DashboardActivity.class.getName(), mContext.getPackageManager()
                .queryIntentActivities(launcher, 0).get(0).activityInfo.name);
        // Seeds a tag, a service filed under it, and a star on that service before the activity
        // starts, so the first load of the services page already contains them.
        ServiceRows.tag(mContext, "CATEGORY_HEALTH", "Health", "CATEGORY", 1);
        ServiceRows.service(mContext, "SERVICE_DOCTORS", "Doctors", "SERVICE", "CATEGORY_HEALTH");
        ServiceRows.star(mContext, "SERVICE_DOCTORS");

        DashboardActivity activity = start();
        // Loading runs off the main thread, so this waits for both the services fragment in the
        // pager and the service's name in the laid-out text; asserting straight after start()
        // could see an empty page.
        ServiceRows.await(() -> page(activity) instanceof DashboardFragment
                && texts(activity).contains("Doctors"));
        assertTrue(texts(activity).contains("Health"));
        assertTrue(texts(activity).contains("Doctors"));
        // the tag's card spans the list
        View card = page(activity).getView().findViewById(R.id.holder);
        // findViewById returns the first view with that id in depth-first order, so this compares
        // the first card's width with that of its parent.
        assertEquals(((View) card.getParent()).getWidth(), card.getWidth());

        // the services menu's doctors button opens the doctors' list
        activity.findViewById(R.id.fab_doctors).performClick();
        // getNextStartedActivity removes and returns the earliest recorded start, so this passes
        // only if the click's intent is the first one recorded since the activity was built.
        assertEquals(DoctorsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keepsTheModeAcrossStartsWithMapSearchAndSettings() throws Exception {
        // Starts the local web API server before any activity is built, so the requests the pages
        // make during start-up have a server to reach.
        webapi.WebApiServer.start();
        DashboardActivity services = start();
        services.findViewById(R.id.mode_map).performClick();
        // The click writes the mode at once, and the map mode is stored as 0; the next start()
        // reads this value to choose its page.
        assertEquals(0, PrefUtils.getDashboardMode(mContext));
        assertTrue(page(services) instanceof MapFragment);

        // the map page comes back on the next start; its search finds a place
        DashboardActivity map = start();
        assertTrue(page(map) instanceof MapFragment);
        shadowOf(map).clickMenuItem(R.id.menu_search);
        ShadowActivity.IntentForResult search = shadowOf(map).getNextStartedActivityForResult();
        // 102 is the request code of the map page's place search; receiveResult below matches this
        // same intent to deliver the result back.
        assertEquals(102, search.requestCode);
        // The result carries a name, an address and latitude and longitude as doubles; once it
        // arrives, the map page shows the place's name, which the wait below looks for.
        shadowOf(map).receiveResult(search.intent, Activity.RESULT_OK, new Intent()
                .putExtra("name", "Kenyatta Hospital").putExtra("address", "Hospital Rd")
                .putExtra("lat", -1.30).putExtra("lng", 36.80));
        ServiceRows.await(() -> texts(map).contains("Kenyatta Hospital"));
        assertTrue(texts(map).contains("Kenyatta Hospital"));

        // the settings page: the account entry opens the registration, the night mode is kept
        map.findViewById(R.id.mode_settings).performClick();
        // A new activity built after the settings click; its opening on the settings fragment
        // shows the settings mode was stored the same way as the map mode.
        DashboardActivity activity = start();
        SettingsActivity.SettingsFragment settings = (SettingsActivity.SettingsFragment) page(activity);
        PreferenceScreen screen = settings.getPreferenceScreen();
        // PreferenceScreen.onItemClick looks the preference up by position, so null parent and
        // view are enough to click the first entry, the account entry.
        screen.onItemClick(null, null, 0, 0);
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ListPreference dayNight = (ListPreference) settings.findPreference("pref_daynight_mode");
        // Calls the change listener directly rather than setting the value, so the test checks
        // what the listener itself stores: the string "2" comes back as the int 2.
        dayNight.getOnPreferenceChangeListener().onPreferenceChange(dayNight, "2");
        assertEquals(2, PrefUtils.getDayNightMode(mContext));
        // from the app's next start on, the screens are night-coloured
        RuntimeEnvironment.getApplication().onCreate();
        DashboardActivity night = start();
        assertNotEquals(background(activity), background(night));
        // the bottom bar's items stay readable on it
        BottomNavigationView bar = night.findViewById(R.id.bottom_navigation);
        TextView mapLabel = bar.findViewById(R.id.mode_map).findViewById(R.id.smallLabel);
        // The label colour must reach a contrast ratio above 3 against the bar's background; the
        // cast requires that background to be a ColorDrawable and fails the test otherwise.
        assertTrue(ColorUtils.calculateContrast(mapLabel.getCurrentTextColor(),
                ((ColorDrawable) bar.getBackground()).getColor()) > 3);

        // events reach the analytics stand-in only while the analytics setting is on: the map search sent one
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
        ((CheckBoxPreference) settings.findPreference("pref_analytics_enabled")).setChecked(false);
        // The event is sent directly once the checkbox is cleared; the count of log lines under
        // that tag staying at 1 shows it was dropped.
        AnalyticsHelper.sendEvent("Dashboard", "launchsearch", "");
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
    }

    @Test
    public void theToolbarsSearchOpensTheServicesSearch() throws Exception {
        // The search action is performed through the toolbar's menu without a click or layout, and
        // the services search screen must be the next started activity.
        DashboardActivity activity = start();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        assertEquals(ServicesSearchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void runsTheTipsToTheirEndOnce() throws Exception {
        // Clears the seen flag and then builds the activity directly rather than through start(),
        // which would mark the tips seen and keep them from showing.
        PrefUtils.setUserSeenFeature(mContext, false);
        View root = Robolectric.buildActivity(DashboardActivity.class).setup().get().getWindow().getDecorView();
        // a tap on each of the five tips' targets leads to the next; the last marks them seen
        Field bounds = TapTargetView.class.getDeclaredField("targetBounds");
        // targetBounds is a private field of TapTargetView, read by reflection to learn where each
        // tip's target lies on screen.
        bounds.setAccessible(true);
        for (int i = 0; i < 5; i++) {
            // Each tip appears after an animation, so the main looper is advanced two seconds
            // before looking; find returns the first TapTargetView in the decor view tree.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            TapTargetView tip = (TapTargetView) find(root, TapTargetView.class);
            assertNotNull(tip);
            Rect target = (Rect) bounds.get(tip);
            // The down event at the target's centre comes before the click, so the tip view has a
            // touch point inside the target when the click is handled.
            tip.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, target.centerX(), target.centerY(), 0));
            tip.performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After five taps and one more idle, no tip remains in the window and the seen flag is
        // set; a later start() shows none either.
        assertEquals(null, find(root, TapTargetView.class));
        assertTrue(PrefUtils.hasUserSeenFeature(mContext));
        assertEquals(null, find(start().getWindow().getDecorView(), TapTargetView.class));
    }

    @Test
    public void listsNotificationsInTheRightDrawerAndRefreshesThem() throws Exception {
        // Inserts one row through the content provider before the activity starts; the helper
        // writes the id, the name, the current time and an unread flag of 0.
        notification("n1", "Clinic open");
        DashboardActivity activity = start();
        ServiceRows.await(() -> texts(activity).contains("Clinic open"));
        assertTrue(texts(activity).contains("Clinic open"));

        // A second row inserted while the activity is already running, so its appearance without a
        // restart shows the list follows the provider's changes.
        notification("n2", "New pharmacy");
        ServiceRows.await(() -> texts(activity).contains("New pharmacy"));
        assertTrue(texts(activity).contains("New pharmacy"));

        shadowOf(activity).clickMenuItem(R.id.menu_view);
        DrawerLayout drawers = activity.findViewById(R.id.drawer_layout);
        // the drawer slides in frame by frame
        ServiceRows.await(() -> {
            // Each poll advances the drawer's scroll by one step, since nothing else drives its
            // opening animation in this test.
            drawers.computeScroll();
            return drawers.isDrawerOpen(Gravity.RIGHT);
        });
        assertTrue(drawers.isDrawerOpen(Gravity.RIGHT));
    }

    @Test
    public void routesASelectedService() throws Exception {
        DashboardActivity activity = start();
        // onServiceSelected takes a view from the activity along with the service; the pager is
        // the view passed for every route here.
        View view = activity.findViewById(R.id.pager);
        // tags, id, abstract -> the screen it opens
        Object[][] routes = {
                {"CATEGORY_FITNESS", "SERVICE_STEPS", "", FitnessActivity.class},
                {"SERVICE_DOCTORS", "DOCTOR_1", "", DoctorDetailActivity.class},
                {"CATEGORY_HEALTH", "SERVICE_DOCTORS", "", DoctorsActivity.class},
                {"CATEGORY_HEALTH", "SERVICE_DIAGNOSIS", "", BodyActivity.class},
                {"CATEGORY_HEALTH", "SERVICE_PILLS", "", PillsActivity.class},
                {"SERVICE_NUTRITION", "FOOD_1", "", NutritionDetailActivity.class},
                {"CATEGORY_HEALTH", "SERVICE_NUTRITION", "", NutritionsActivity.class},
                {"CATEGORY_MAIN", "CATEGORY_CLINICS", "", ServicesActivity.class},
                {"CATEGORY_HEALTH", "SERVICE_NEWS", "https://example.org/news", null},
                {"CATEGORY_HEALTH", "SERVICE_LAB", "Blood tests", ServiceActivity.class},
        };
        // Each row becomes a Service whose id, abstract and tags come from the row and whose other
        // fields are fixed. For example, tags CATEGORY_HEALTH with SERVICE_NEWS and a link as
        // abstract expect an ACTION_VIEW intent on that link, while the same tags with SERVICE_LAB
        // and a plain abstract open ServiceActivity.
        for (Object[] route : routes) {
            activity.onServiceSelected(new ServiceMetadata.Service("orig", (String) route[1], "A service",
                    "SERVICE", 0, (String) route[2], "", "", 0, 0, 0, 0, 0, 0, (String) route[0], 1, 1,
                    false), view, null);
            // One start is taken per route, so a selection that starts nothing, or starts two,
            // shifts the comparison for every later row.
            Intent started = shadowOf(activity).getNextStartedActivity();
            // A null class marks a route that opens a link: the intent is checked for ACTION_VIEW
            // with the abstract as its data, instead of for a component.
            if (route[3] == null) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals(route[2], started.getDataString());
            } else {
                assertEquals(new ComponentName(activity, (Class<?>) route[3]), started.getComponent());
            }
        }
        // the service's own screen reports back, and a change reloads the pages
        List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
        // Drains every start-for-result recorded during the loop; the first must be
        // ServiceActivity with request code 3001.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            forResult.add(r);
        }
        assertEquals(ServiceActivity.class.getName(), forResult.get(0).intent.getComponent().getClassName());
        assertEquals(3001, forResult.get(0).requestCode);
    }

    /**
     * Builds and fully sets up a new dashboard after marking the first-run tips seen, so their
     * overlay does not cover the page, then waits until a fragment's view sits in the pager.
     */
    private DashboardActivity start() throws Exception {
        if (!PrefUtils.hasUserSeenFeature(mContext)) {
            PrefUtils.markUserSeenFeature(mContext);
        }
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ServiceRows.await(() -> page(activity) != null);
        return activity;
    }

    /** The pager's page for the bottom bar's mode. */
    private static Fragment page(Activity activity) {
        // Returns the first fragment whose root view's parent is the pager, or null before any
        // page is attached; fragments without a view are skipped.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment.getView() != null && fragment.getView().getParent() == activity.findViewById(R.id.pager)) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Resolves the theme's colorBackground attribute with references followed, so value.data holds
     * the colour rather than a resource id.
     */
    static int background(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }

    private void notification(String id, String name) {
        ContentValues values = new ContentValues();
        values.put("notification_id", id);
        values.put("notification_name", name);
        // The current time in milliseconds is the date, and 0 marks the notification unread.
        values.put("notification_date", System.currentTimeMillis());
        values.put("notification_read", 0);
        mContext.getContentResolver().insert(WalletContract.Notifications.CONTENT_URI, values);
    }

    /** The texts shown in the window, once laid out on a phone-sized screen. */
    private static List<String> texts(Activity activity) {
        // The whole decor view is laid out first, so list rows that exist only after layout are
        // included, and then its text is gathered depth-first.
        View root = activity.getWindow().getDecorView();
        ServiceRows.layout(root);
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Parents are collected before their children, and visibility is not checked, so texts()
        // can include text that is hidden on screen.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static View find(View view, Class<?> type) {
        // Returns the view itself when it matches, otherwise the first match in depth-first order,
        // or null when the tree has none.
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
