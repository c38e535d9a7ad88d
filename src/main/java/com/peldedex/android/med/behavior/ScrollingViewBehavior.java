package com.peldedex.android.med.behavior;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import com.peldedex.android.med.util.UIUtils;

/**
 * Moves the view along with the {@link AppBarLayout}, translating it in proportion to the
 * app bar's position relative to the action bar height.
 */
public class ScrollingViewBehavior extends CoordinatorLayout.Behavior<View> {
    private int toolbarHeight;

    public ScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once, so later configuration changes do not update it.
        toolbarHeight = UIUtils.calculateActionBarSize(context);
    }

    @Override
    public boolean layoutDependsOn(final CoordinatorLayout parent, final View child, final View dependency) {
        // We're dependent on all AppBarLayouts
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(final CoordinatorLayout parent, final View child, final View dependency) {
        if (dependency instanceof AppBarLayout) {
            // The cast requires the child to sit directly in a CoordinatorLayout.
            int marginBottom = ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).bottomMargin;
            // Shift scales with the app bar's y over the toolbar height. With a height of 56, a
            // margin of 16, a toolbar of 56 and y = -28, the child moves by 72 × 0.5 = 36 px
            // downward.
            float translationY = -(child.getHeight() + marginBottom) * (dependency.getY()/ toolbarHeight);
            child.setTranslationY(translationY);
        }
        return true;
    }
}
