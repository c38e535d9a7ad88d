/*
 * Adds space around the rows of a RecyclerView and paints the theme's list divider in that space.
 * getItemOffsets reserves the divider's intrinsic height below each row that hasDividerBelow
 * accepts, and above row 0 when the first divider is on. onDraw paints into exactly those gaps, so
 * both must agree on which rows get a divider. The settings come from the constructors and do not
 * change afterwards.
 */
package com.peldedex.android.med.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider between the rows of a vertical list.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public static final int VERTICAL_LIST = LinearLayoutManager.VERTICAL;

    /**
     * Read from the theme's listDivider attribute. It is null when the theme gives none, and then
     * rows get no space and nothing is drawn.
     */
    private final Drawable mDivider;

    // Space left of each divider, lining it up with the rows' text
    private int mLeftInset;

    // Leaves out the divider under the first row, a header
    private boolean mSkipFirst;

    /**
     * Set only by the four-argument constructor; reserves and draws a divider above the row at
     * adapter position 0.
     */
    private boolean mShowFirstDivider;

    private boolean mShowLastDivider;

    /**
     * @param orientation the list's orientation: the lists here are vertical
     */
    public DividerItemDecoration(Context context, int orientation) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    /**
     * Each longer constructor chains to a shorter one and sets one more field, so skipFirst cannot
     * be combined with the first and last dividers through them.
     */
    public DividerItemDecoration(Context context, int orientation, int leftInset) {
        this(context, orientation);
        mLeftInset = leftInset;
    }

    public DividerItemDecoration(Context context, int orientation, int leftInset, boolean skipFirst) {
        this(context, orientation, leftInset);
        mSkipFirst = skipFirst;
    }

    /**
     * @param showFirstDivider also draws a divider above the first row
     * @param showLastDivider  also draws a divider under the last row
     */
    public DividerItemDecoration(Context context, int orientation, boolean showFirstDivider,
                                 boolean showLastDivider) {
        this(context, orientation);
        mShowFirstDivider = showFirstDivider;
        mShowLastDivider = showLastDivider;
    }

    /**
     * Decides whether a row has a divider below it. With 5 items, positions 0 to 3 get one, and
     * position 4 gets one only when mShowLastDivider is set. Position 0 gets none when mSkipFirst
     * is set. A row no longer bound to the adapter (NO_POSITION, e.g. while it is being removed)
     * gets none, and a null adapter counts as 0 items.
     */
    private boolean hasDividerBelow(RecyclerView parent, View child) {
        int position = parent.getChildAdapterPosition(child);
        int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        if (position == RecyclerView.NO_POSITION || (mSkipFirst && position == 0)) {
            return false;
        }
        return position < count - 1 || mShowLastDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        int height = mDivider.getIntrinsicHeight();
        outRect.set(0, mShowFirstDivider && parent.getChildAdapterPosition(view) == 0 ? height : 0,
                0, hasDividerBelow(parent, view) ? height : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        // Dividers span the list's inner width, shifted right by the inset.
        int left = parent.getPaddingLeft() + mLeftInset;
        int right = parent.getWidth() - parent.getPaddingRight();
        int height = mDivider.getIntrinsicHeight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (mShowFirstDivider && parent.getChildAdapterPosition(child) == 0) {
                int bottom = child.getTop() - params.topMargin;
                mDivider.setBounds(left, bottom - height, right, bottom);
                mDivider.draw(c);
            }
            if (hasDividerBelow(parent, child)) {
                // Starts below the row's bottom margin, in the space getItemOffsets reserved for
                // it.
                int top = child.getBottom() + params.bottomMargin;
                mDivider.setBounds(left, top, right, top + height);
                mDivider.draw(c);
            }
        }
    }
}
