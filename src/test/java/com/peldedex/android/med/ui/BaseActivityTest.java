/*
 * Starts SubscriptionsActivity with a type extra and drives its navigation drawer. The screen's
 * own item is checked. Choosing another item starts TagsActivity with the extras it reads and
 * finishes the current screen. Choosing the checked item starts nothing.
 */
package com.peldedex.android.med.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import com.peldedex.android.med.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The screens' base: the drawer marks the screen's own item and opens the others with the extras
 * they read.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Builds and sets up the activity with the given type extra, then idles the main looper so
     * posted UI work finishes before the drawer is read.
     */
    private static SubscriptionsActivity subscriptions(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubscriptionsActivity.class)
                .putExtra("type", type);
        SubscriptionsActivity activity = Robolectric.buildActivity(SubscriptionsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void drawerMarksTheScreenAndOpensAnotherWithItsExtras() {
        SubscriptionsActivity activity = subscriptions(1);
        NavigationView drawer = activity.findViewById(R.id.navdrawer);
        // With type 1, the drawer item with id 17 is the checked one.
        assertTrue(drawer.getMenu().findItem(17).isChecked());

        // Item 6 opens TagsActivity with tags_id 6 and tags_type "ACCOUNT", and the current screen
        // finishes.
        drawer.getMenu().performIdentifierAction(6, 0);
        Intent accounts = shadowOf(activity).getNextStartedActivity();
        assertEquals(TagsActivity.class.getName(), accounts.getComponent().getClassName());
        assertEquals(6, accounts.getIntExtra("tags_id", 0));
        assertEquals("ACCOUNT", accounts.getStringExtra("tags_type"));
        assertTrue(activity.isFinishing());

        drawer.getMenu().performIdentifierAction(17, 0);
        // Picking item 17, the one already checked, starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
