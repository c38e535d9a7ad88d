/*
 * Keeps a horizontal row of tab views in step with a ViewPager. setCustomTabView must come before
 * setViewPager, since populateTabStrip inflates that layout for each page and wires each tab's
 * click to setCurrentItem. The pager's scroll callbacks feed the inner TabStrip's selected
 * position and offset, which it uses to slide the underline between tabs. They also scroll this
 * view so the current tab stays near the middle. Every callback is then passed on to the listener
 * set with setOnPageChangeListener.
 */
package com.peldedex.android.med.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs for a ViewPager: a tab per page, the selected one underlined, scrolling along
 * with the pager. A page title "label#detail" shows its detail in the tab's second text view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The only child of this scroll view; it holds one view per page, in page order.
     */
    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private int mTabViewText2ViewId;
    private boolean mDistributeFully;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to the view's width when the tabs are narrower, which weighted
        // tabs need in order to share that width.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        setCustomTabView(layoutResId, textViewId, 0);
    }

    /**
     * @param text2ViewId the text view that shows the part of a title after '#'
     */
    public void setCustomTabView(int layoutResId, int textViewId, int text2ViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
        mTabViewText2ViewId = text2ViewId;
    }

    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.mIndicatorPaint.setColor(colors[0]);
        mTabStrip.invalidate();
    }

    public void setSelectedIndicatorThickness(int thickness) {
        mTabStrip.mIndicatorThickness = thickness;
        mTabStrip.invalidate();
    }

    /**
     * Makes the tabs share the strip's width equally.
     */
    public void setDistributeFully(boolean distributeFully) {
        // Read only by populateTabStrip, so it takes effect on the next rebuild.
        mDistributeFully = distributeFully;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        if (viewPager != null) {
            // The internal listener keeps the strip in step, and the caller's listener is called
            // from it rather than being added to the pager.
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    /**
     * Rebuilds a tab for every page of the pager's adapter.
     */
    public void populateTabStrip() {
        // A rebuild starts empty, so when it ends the tab count equals the adapter's page count,
        // or zero without an adapter.
        mTabStrip.removeAllViews();
        final PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
            if (mDistributeFully) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Width 0 with weight 1 makes the LinearLayout split its width equally among the
                // tabs.
                lp.width = 0;
                lp.weight = 1;
            }
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tabView);
            // Sets the new tab's title and selected state right after it is added, since
            // refreshTabStrip reads the child at index i.
            refreshTabStrip(i);
        }
        // Puts the underline under the pager's current page before any scroll callback arrives.
        mTabStrip.mSelectedPosition = mViewPager.getCurrentItem();
        mTabStrip.invalidate();
    }

    /**
     * Shows the strip only when the pager has at least the given number of pages, and redraws it.
     */
    public void updateTabStrip(int minTabCount) {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // Rebuilds only when the number of pages changed; the titles of existing tabs are not
        // re-read here.
        if (count != mTabStrip.getChildCount()) {
            populateTabStrip();
        }
        // For example, with minTabCount 2 a one-page pager hides the strip (GONE, taking no
        // space), while two or more pages show it.
        int visibility = count >= minTabCount ? VISIBLE : GONE;
        if (getVisibility() != visibility) {
            setVisibility(visibility);
        }
        mTabStrip.invalidate();
    }

    /**
     * Reads the tab's title from the pager's adapter again and marks the selected tab.
     */
    public void refreshTabStrip(int position) {
        View tabView = mTabStrip.getChildAt(position);
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        if (tabView == null || adapter == null || position >= adapter.getCount()) {
            return;
        }
        CharSequence title = adapter.getPageTitle(position);
        // Splits at the first '#' only: "Fever#3 days" gives "Fever" and "3 days", "a#b#c" gives
        // "a" and "b#c", and a title without '#' leaves the second view empty. Without a second
        // view id, the whole title, '#' included, goes to the first view.
        String[] parts = (title == null ? "" : title.toString()).split("#", 2);
        TextView text = (TextView) tabView.findViewById(mTabViewTextViewId);
        if (mTabViewText2ViewId != 0) {
            text.setText(parts[0]);
            TextView text2 = (TextView) tabView.findViewById(mTabViewText2ViewId);
            text2.setText(parts.length > 1 ? parts[1] : "");
        } else {
            text.setText(title);
        }
        tabView.setSelected(position == mViewPager.getCurrentItem());
    }

    /**
     * Scrolls the strip so the tab at the given position, moved by the offset, is in view.
     */
    public void scrollToTab(int position, int positionOffset) {
        View tabView = mTabStrip.getChildAt(position);
        if (tabView == null) {
            return;
        }
        int target = tabView.getLeft() + positionOffset;
        if (position > 0 || positionOffset > 0) {
            // Shifts left by half the free space so the tab sits in the middle. A 200 px tab at
            // left 400 in a 1080 px view gives 400 - 440 = -40, which HorizontalScrollView clamps
            // to 0. The first tab at rest is scrolled to its left edge instead.
            target -= (getWidth() - tabView.getWidth()) / 2;
        }
        scrollTo(target, 0);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mTabStrip.mSelectedPosition = position;
            mTabStrip.mSelectionOffset = positionOffset;
            mTabStrip.invalidate();
            View tab = mTabStrip.getChildAt(position);
            // Converts the page's fraction into pixels of the current tab's width, e.g. 0.25 of a
            // 200 px tab is 50, so the strip scrolls at tab speed rather than page speed.
            scrollToTab(position, tab == null ? 0 : (int) (positionOffset * tab.getWidth()));
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Marks exactly one tab as selected, which drives each tab view's selected-state
            // styling.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(i == position);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * The row of tabs, drawing the indicator under the selected one.
     */
    private static class TabStrip extends LinearLayout {
        /**
         * The outer class sets these fields directly and then calls invalidate.
         */
        final Paint mIndicatorPaint = new Paint();
        int mIndicatorThickness;
        int mSelectedPosition;
        float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            // 3 dp converted to pixels for this display.
            mIndicatorThickness = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                    getResources().getDisplayMetrics());
            mIndicatorPaint.setColor(0xFF33B5E5);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View selected = getChildAt(mSelectedPosition);
            if (selected == null || mIndicatorThickness <= 0) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            View next = getChildAt(mSelectedPosition + 1);
            if (mSelectionOffset > 0f && next != null) {
                // Interpolates toward the next tab while the pager is between pages: a selected
                // tab at 0–200 and a next tab at 200–500, at offset 0.5, give 100–350.
                left += mSelectionOffset * (next.getLeft() - left);
                right += mSelectionOffset * (next.getRight() - right);
            }
            // Draws the indicator along the bottom edge of the strip.
            canvas.drawRect(left, getHeight() - mIndicatorThickness, right, getHeight(), mIndicatorPaint);
        }
    }
}
