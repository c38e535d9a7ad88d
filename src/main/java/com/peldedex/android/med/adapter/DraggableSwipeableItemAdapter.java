/*
 * Feeds a data provider's rows to a RecyclerView under the advrecyclerview library's drag and
 * swipe managers, which call back into this adapter. A drag starts only from a row's handle and
 * reorders the provider. A swipe anywhere else pins the row when it goes left; when it goes right,
 * it unpins a pinned row or removes an unpinned one. The pinned flag lives on each provider item,
 * and every bind restores the row's slide from it, so redraws after a drag or swipe keep pinned
 * rows half slid. An optional listener hears about taps, pins and removals.
 */
package com.peldedex.android.med.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.peldedex.android.med.R;
import com.peldedex.android.med.provider.AbstractDataProvider;
import com.peldedex.android.med.util.ViewUtils;

/**
 * Rows of a data provider that are dragged by their handle to a new place, swiped left to pin
 * (a pinned row swiped right is unpinned) and swiped right to remove.
 */
public class DraggableSwipeableItemAdapter
        extends RecyclerView.Adapter<DraggableSwipeableItemAdapter.MyViewHolder>
        implements DraggableItemAdapter<DraggableSwipeableItemAdapter.MyViewHolder>,
        SwipeableItemAdapter<DraggableSwipeableItemAdapter.MyViewHolder> {

    // How far a pinned row stays slid to the left
    private static final float PINNED_SLIDE_AMOUNT = -0.5f;

    /**
     * Not final: setProvider swaps it, and every count, id and bind reads whichever provider is
     * current.
     */
    private AbstractDataProvider mProvider;
    private final int mViewType;
    /**
     * May stay null; every call into it is checked first.
     */
    private EventListener mEventListener;
    /**
     * One listener shared by all rows, set on each row view when that view is created.
     */
    private final View.OnClickListener mItemViewOnClickListener;

    /**
     * Positions passed here are those captured when the swipe was handled, reported after the
     * row's slide animation ends.
     */
    public interface EventListener {
        void onItemRemoved(int position);

        void onItemPinned(int position);

        void onItemViewClicked(View v, boolean pinned);
    }

    /**
     * The library slides mContainer rather than the whole item view, so the item view's background
     * shows beneath it during a swipe.
     */
    public static class MyViewHolder extends AbstractDraggableSwipeableItemViewHolder {
        public ViewGroup mContainer;
        public View mDragHandle;
        public TextView mTextView;
        public TextView mAbstractView;
        public TextView mTagView;

        public MyViewHolder(View v) {
            super(v);
            mContainer = v.findViewById(R.id.container);
            mDragHandle = v.findViewById(R.id.drag_handle);
            mTextView = v.findViewById(android.R.id.text1);
            mAbstractView = v.findViewById(android.R.id.text2);
            mTagView = v.findViewById(R.id.tag_name);
        }

        @Override
        public View getSwipeableContainerView() {
            return mContainer;
        }
    }

    /**
     * viewType is the view type of every row.
     */
    public DraggableSwipeableItemAdapter(Context context, AbstractDataProvider dataProvider, int viewType) {
        mProvider = dataProvider;
        mViewType = viewType;
        // Finds the tapped row from the view itself rather than from a bound position, so the
        // lookup stays right after rows move.
        mItemViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventListener != null) {
                    // The cast relies on the row view being a direct child of the RecyclerView.
                    RecyclerView.ViewHolder holder = ((RecyclerView) v.getParent()).getChildViewHolder(v);
                    int position = holder.getAdapterPosition();
                    // A row with no adapter position, such as one being removed, is reported as
                    // not pinned instead of being read from the provider.
                    mEventListener.onItemViewClicked(v, position != RecyclerView.NO_POSITION
                            && mProvider.getItem(position).isPinned());
                }
            }
        };
        // The drag and swipe managers need stable ids.
        setHasStableIds(true);
    }

    /**
     * No change is notified here; the caller refreshes the list.
     */
    public void setProvider(AbstractDataProvider provider) {
        mProvider = provider;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    @Override
    public long getItemId(int position) {
        // Stable ids come straight from the provider, so each item's id must be unique and must
        // not change when the item moves.
        return mProvider.getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return mViewType;
    }

    @Override
    public int getItemCount() {
        return mProvider.getCount();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout parameters but not attached; RecyclerView
        // attaches it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_draggable, parent, false);
        v.setOnClickListener(mItemViewOnClickListener);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final AbstractDataProvider.Data item = mProvider.getItem(position);

        holder.mTextView.setText(item.getText());
        holder.mAbstractView.setText(item.getAbstract());
        // The tag's first letter on its colour
        String text = item.getText();
        // A null or empty text gives an empty tag, so "Aspirin" shows "A" and "" shows nothing.
        holder.mTagView.setText(TextUtils.isEmpty(text) ? "" : text.substring(0, 1));
        // Resetting the resource on each bind and then mutating it gives this row its own copy of
        // the circle, so setting its colour leaves other rows drawn from the same resource alone.
        holder.mTagView.setBackgroundResource(R.drawable.circle);
        ((GradientDrawable) holder.mTagView.getBackground().mutate()).setColor(item.getColor());

        // The row being dragged stands out
        int dragState = holder.getDragStateFlags();
        // The drag flags are read from the holder at bind time, which is why a drag's start and
        // end redraw the whole list.
        holder.mContainer.setBackgroundResource(
                (dragState & DraggableItemConstants.STATE_FLAG_IS_ACTIVE) != 0
                        ? R.color.tag_item_dragging : R.color.tag_item_normal);

        // A pinned row stays slid to the left
        holder.setMaxLeftSwipeAmount(PINNED_SLIDE_AMOUNT);
        // Slide amounts are fractions of the row's width: at most half to the left, none to the
        // right.
        holder.setMaxRightSwipeAmount(0);
        // Set from the item on every bind, since a recycled holder may still carry the slide of
        // the row it showed before; 0 puts an unpinned row back in place.
        holder.setSwipeItemHorizontalSlideAmount(item.isPinned() ? PINNED_SLIDE_AMOUNT : 0);
    }

    @Override
    public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
        // Only the handle starts a drag; x and y are in the row's coordinates.
        View container = holder.mContainer;
        // The touch point is in the row's coordinates while the handle sits inside the container,
        // so the container's position plus its current slide is taken off first; adding 0.5 before
        // the cast turns a translation of 12.6 into 13 rather than 12.
        int offsetX = container.getLeft() + (int) (ViewCompat.getTranslationX(container) + 0.5f);
        int offsetY = container.getTop() + (int) (ViewCompat.getTranslationY(container) + 0.5f);
        return ViewUtils.hitTest(holder.mDragHandle, x - offsetX, y - offsetY);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
        // Any place in the list
        return null;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // Only the provider's order changes here; the library moves the view itself.
        mProvider.moveItem(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
        // Redraws every row so the dragged one picks up its dragging colour in onBindViewHolder.
        notifyDataSetChanged();
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        // Redraws again to put the normal colour back, whether or not the drop succeeded.
        notifyDataSetChanged();
    }

    @Override
    public int onGetSwipeReactionType(MyViewHolder holder, int position, int x, int y) {
        // A touch on the handle refuses the swipe so the drag manager gets the gesture; anywhere
        // else may swipe either way.
        if (onCheckCanStartDrag(holder, position, x, y)) {
            return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_BOTH_H;
        }
        return SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
    }

    @Override
    public void onSwipeItemStarted(MyViewHolder holder, int position) {
        notifyDataSetChanged();
    }

    @Override
    public void onSetSwipeBackground(MyViewHolder holder, int position, int type) {
        int bgRes;
        // Left swipes show the pin colour and right swipes the remove colour beneath the sliding
        // container; any other type gets the neutral colour.
        switch (type) {
            case SwipeableItemConstants.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                bgRes = R.color.tag_swipe_pin;
                break;
            case SwipeableItemConstants.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                bgRes = R.color.tag_swipe_remove;
                break;
            default:
                bgRes = R.color.tag_swipe_neutral;
                break;
        }
        holder.itemView.setBackgroundResource(bgRes);
    }

    @Override
    public SwipeResultAction onSwipeItem(MyViewHolder holder, final int position, int result) {
        // The item is read once, before any action runs, so the actions below change this object
        // and use this captured position.
        final AbstractDataProvider.Data item = mProvider.getItem(position);
        switch (result) {
            case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
                // A right swipe on a pinned row unpins it instead of removing it.
                if (item.isPinned()) {
                    // A pinned row goes back to its place
                    return new SwipeResultActionDefault() {
                        @Override
                        protected void onPerformAction() {
                            // Clearing the flag before notifyItemChanged makes the rebind set the
                            // slide back to 0.
                            item.setPinned(false);
                            notifyItemChanged(position);
                        }
                    };
                }
                return new SwipeResultActionRemoveItem() {
                    @Override
                    protected void onPerformAction() {
                        // The provider drops the item before the adapter announces the removal, so
                        // the count is already one lower when RecyclerView asks for it.
                        mProvider.removeItem(position);
                        notifyItemRemoved(position);
                    }

                    @Override
                    protected void onSlideAnimationEnd() {
                        if (mEventListener != null) {
                            mEventListener.onItemRemoved(position);
                        }
                    }
                };
            case SwipeableItemConstants.RESULT_SWIPED_LEFT:
                // Keeps the row slid to the left instead of letting it spring back; swiping a row
                // that is already pinned just marks it pinned again.
                return new SwipeResultActionMoveToSwipedDirection() {
                    @Override
                    protected void onPerformAction() {
                        // Set before notifyItemChanged so the rebind slides the row to the pinned
                        // amount.
                        item.setPinned(true);
                        notifyItemChanged(position);
                    }

                    @Override
                    protected void onSlideAnimationEnd() {
                        if (mEventListener != null) {
                            mEventListener.onItemPinned(position);
                        }
                    }
                };
            default:
                // Any other result, such as a cancelled swipe, gets no action.
                return null;
        }
    }
}
