package com.peldedex.android.med.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.peldedex.android.med.R;

/**
 * Utility class to style the "Recent tasks" entry. This involves the color,
 * the display name of this application, and our icon in the
 * "recent" list in the system. This is only available on API 21+; if the API
 * level is not high enough, this does nothing.
 */
public class RecentTasksStyler {
    /**
     * Decoded once, then shared by every activity styled in this process.
     */
    private static Bitmap sIcon = null;

    /**
     * Uses the {@link ActivityManager.TaskDescription} constructor to style this app's
     * entry in the "recent tasks" list. This is only available on API 21+; if
     * the API level is not high enough, this does nothing.
     *
     * @param activity The activity.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void styleRecentTasksEntry(Activity activity) {
        // TaskDescription and setTaskDescription need API 21, so older devices return here
        // untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // not supported
            return;
        }
        Resources res = activity.getResources();
        // The application label must be a string resource. A literal label leaves labelRes at 0,
        // which getString cannot resolve.
        String title = res.getString(activity.getApplicationInfo().labelRes);
        int primaryColor = ContextCompat.getColor(activity, R.color.primary);
        // Decoded on the first call only; later calls reuse the cached bitmap.
        if (sIcon == null) {
            sIcon = BitmapFactory.decodeResource(res, R.drawable.ic_statusbar);
        }
        activity.setTaskDescription(new ActivityManager.TaskDescription(title, sIcon, primaryColor));
    }
}
