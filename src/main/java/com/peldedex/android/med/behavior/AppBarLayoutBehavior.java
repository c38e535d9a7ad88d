package com.peldedex.android.med.behavior;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * {@link AppBarLayout.Behavior} that stops non-touch nested scrolling (flings) once the app bar
 * is fully expanded or fully collapsed, so that inner scrolling views such as ListView or
 * RecyclerView are not blocked.
 */
public class AppBarLayoutBehavior extends AppBarLayout.Behavior {
    public AppBarLayoutBehavior() {
    }

    public AppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout, View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, appBarLayout, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        // Only the part of the scroll the target could not use is checked here, after super has
        // moved the bar.
        stopNestedScrollIfNeeded(dyUnconsumed, appBarLayout, target, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout, View target,
                                  int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, appBarLayout, target, dx, dy, consumed, type);
        // Before the target scrolls, the full dy is checked, so a fling at either end of the bar
        // stops early.
        stopNestedScrollIfNeeded(dy, appBarLayout, target, type);
    }

    private void stopNestedScrollIfNeeded(int dy, AppBarLayout abl, View target, int type) {
        if (type == ViewCompat.TYPE_NON_TOUCH) { // This check is needed due to FlingRunnable inside of AppBarLayout.Behavior
            int curOffset = getTopAndBottomOffset(); // Current shift of a view due to scroll events
            // dy < 0 moves toward expanded, where the offset is 0. dy > 0 moves toward collapsed,
            // where the offset equals minus the scroll range. With a range of 200, fully collapsed
            // is an offset of -200.
            if ((dy < 0 && curOffset == 0) || (dy > 0 && curOffset == -abl.getTotalScrollRange())) {
                // Only the non-touch (fling) scroll is stopped, so a finger drag on the target
                // continues.
                ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
            }
        }
    }
}
