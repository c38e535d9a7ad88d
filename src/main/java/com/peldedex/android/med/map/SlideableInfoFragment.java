/*
 * Shows map info in a sliding-up panel whose collapsed height depends on what was loaded: a title
 * only, a room subtitle, or a transaction list. The superclass fills in the content. Each override
 * here calls it first, then sets the panel height, the panel state and whether dragging is
 * allowed. The panel starts hidden. A slide listener reports the panel bounds to mCallback and
 * switches the list and header between a scrolling, clickable expanded mode and an inert collapsed
 * mode.
 */
package com.peldedex.android.med.map;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldedex.android.med.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

/**
 * This fragment shows the title and subtitle for a place or trx
 */
public class SlideableInfoFragment extends MapInfoFragment {

    private SlidingUpPanelLayout mLayout;
    private View mSlideableView;
    private View mPanelContent;

    /**
     * Collapsed panel heights in pixels, read from dimension resources in onCreate;
     * getDimensionPixelOffset truncates any fractional value.
     */
    private int mHeightTitleOnly;
    private int mHeightLocation;
    private int mHeightTrx;

    protected static SlideableInfoFragment newInstance() {
        return new SlideableInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        mHeightTitleOnly = res.getDimensionPixelOffset(R.dimen.height_title_only);
        mHeightLocation = res.getDimensionPixelOffset(R.dimen.height_location);
        mHeightTrx = res.getDimensionPixelOffset(R.dimen.height_trx);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_sliding_map_info);

        mLayout = (SlidingUpPanelLayout) root.findViewById(R.id.sliding_layout);
        mSlideableView = mLayout.findViewById(R.id.info_wrapper);

        mLayout.addPanelSlideListener(mPanelSlideListener);
        // The panel stays hidden until one of the show or loaded callbacks below sets a height and
        // collapses it.
        mLayout.setPanelState(PanelState.HIDDEN);

        mPanelContent = root.findViewById(R.id.info_header);
        // Tapping the header collapses the panel, but the header is clickable only while the panel
        // is expanded, so in any other state the tap does nothing.
        mPanelContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLayout.setPanelState(PanelState.COLLAPSED);
            }
        });
        mPanelContent.setClickable(false);

        return root;
    }

    @Override
    public void showTitleOnly(int color, String title, String desc) {
        super.showTitleOnly(color, title, desc);
        setCollapsedOnly();
    }

    /**
     * Used when there is nothing beyond the title to show: with touch off, the user cannot drag
     * the panel open past the title height.
     */
    private void setCollapsedOnly() {
        mLayout.setPanelHeight(mHeightTitleOnly);
        mLayout.setPanelState(PanelState.COLLAPSED);
        mLayout.setTouchEnabled(false);
    }

    @Override
    protected void onTrxLoadingFailed(String message) {
        super.onTrxLoadingFailed(message);
        setCollapsedOnly();
    }

    @Override
    protected void onTrxsLoaded(String tags, Cursor c) {
        super.onTrxsLoaded(tags, c);

        // Touch is enabled here, unlike in setCollapsedOnly, so the user can drag the panel to
        // expanded and reach the transaction list.
        mLayout.setPanelHeight(mHeightTrx);
        mLayout.setPanelState(PanelState.COLLAPSED);
        mLayout.setTouchEnabled(true);
    }

    @Override
    protected void onRoomSubtitleLoaded(String room, int color, String longDesc) {
        super.onRoomSubtitleLoaded(room, color, longDesc);

        mLayout.setPanelHeight(mHeightLocation);
        mLayout.setPanelState(PanelState.COLLAPSED);
        mLayout.setTouchEnabled(true);
    }

    private SlidingUpPanelLayout.PanelSlideListener mPanelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            // Reports the slideable view's left, top and right and the layout's full height on
            // every slide step, not only when the panel settles.
            mCallback.onInfoSizeChanged(mSlideableView.getLeft(), mSlideableView.getTop(), mSlideableView.getRight(), mLayout.getHeight());

            // Any slide makes the header unclickable until the panel settles in EXPANDED again.
            mPanelContent.setClickable(false);
        }

        @Override
        public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
            if (newState == PanelState.COLLAPSED) {
                // On collapse the list stops scrolling and is reset to its first item, so the next
                // expansion starts at the top.
                mList.setScrollContainer(false);
                mList.setEnabled(false);
                mList.setSelection(0);
                mPanelContent.setClickable(false);
            } else if (newState == PanelState.EXPANDED) {
                mList.setScrollContainer(true);
                mList.setEnabled(true);
                mPanelContent.setClickable(true);
            } else if (newState == PanelState.HIDDEN) {
                // Reports the bounds once more after the panel is fully hidden.
                mCallback.onInfoSizeChanged(mSlideableView.getLeft(), mSlideableView.getTop(), mSlideableView.getRight(), mLayout.getHeight());
            }
        }
    };

    // public methods
    @Override
    public void hide() {
        mLayout.setPanelState(PanelState.HIDDEN);
        // A height of 0 removes the collapsed strip as well; the show and loaded callbacks each
        // set their own height again before collapsing.
        mLayout.setPanelHeight(0);
    }

    @Override
    public boolean isExpanded() {
        return mLayout.getPanelState() == PanelState.EXPANDED;
    }

    @Override
    public void minimize() {
        // Collapses without changing the height or the touch setting chosen by the last show or
        // loaded callback.
        mLayout.setPanelState(PanelState.COLLAPSED);
    }

}
