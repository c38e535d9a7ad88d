package com.peldedex.android.med.listener;

import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Listens to the scroll view that holds a list and asks for the next page when the user nears the
 * end of the list.
 */
public abstract class EndlessParentScrollListener implements NestedScrollView.OnScrollChangeListener {

    // How close to the bottom, in pixels, a scroll must come to load more
    private static final int THRESHOLD = 200;

    private final LinearLayoutManager mLayoutManager;

    // The page last asked for
    private int mCurrentPage = 0;

    // The item count when the last page was asked for; a larger count means it arrived
    private int mPreviousTotal = 0;

    private boolean mLoading = false;

    public EndlessParentScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX,
                               int oldScrollY) {
        if (v.getChildCount() == 0 || scrollY <= oldScrollY) {
            return;
        }
        int totalItemCount = mLayoutManager.getItemCount();
        if (mLoading && totalItemCount > mPreviousTotal) {
            mLoading = false;
        }
        boolean nearEnd = scrollY + v.getHeight() + THRESHOLD >= v.getChildAt(0).getMeasuredHeight();
        if (!mLoading && nearEnd) {
            mCurrentPage++;
            mPreviousTotal = totalItemCount;
            mLoading = true;
            onLoadMore(mCurrentPage, totalItemCount);
        }
    }

    /**
     * Loads the given page; totalItemsCount is the number of items in the list so far.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);
}
