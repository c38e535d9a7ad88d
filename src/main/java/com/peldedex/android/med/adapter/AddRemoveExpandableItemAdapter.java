/*
 * Binds a two-level list of tag groups and their service children for an expandable RecyclerView,
 * and reads every count, ID and item from a swappable data provider. Group rows show a tag name
 * with a drawable resource, a URL image or a colored initial; child rows show a service name, a
 * quantity and a total. One shared click listener maps each clicked row back through the
 * expandable item manager to packed group and child positions. Each add or remove handler changes
 * the provider first and then notifies the manager of the same positions, so the list matches the
 * data.
 */
package com.peldedex.android.med.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;
import com.peldedex.android.med.R;
import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.provider.AbstractAddRemoveExpandableDataProvider;
import com.peldedex.android.med.util.ImageLoader;
import com.peldedex.android.med.util.StringsUtil;

public class AddRemoveExpandableItemAdapter
        extends AbstractExpandableItemAdapter<AddRemoveExpandableItemAdapter.MyGroupViewHolder, AddRemoveExpandableItemAdapter.MyChildViewHolder> {

    /**
     * Maps flat adapter positions to packed group and child positions and receives every change
     * notification, so it must be the manager that wraps this adapter.
     */
    private RecyclerViewExpandableItemManager mExpandableItemManager;
    /**
     * Sole source of counts, IDs and row data; setProvider can replace it.
     */
    private AbstractAddRemoveExpandableDataProvider mProvider;
    /**
     * May stay null; only clicks on a child row's container reach it.
     */
    private EventListener mEventListener;
    /**
     * One listener shared by every holder, so all clicks funnel into onClickItemView.
     */
    private View.OnClickListener mItemOnClickListener;
    private ImageLoader mImageLoader;

    /**
     * This adapter always passes true for pinned.
     */
    public interface EventListener {
        void onItemViewClicked(View v, boolean pinned);
    }

    /**
     * Looks up every view once per holder. Apart from the container, a layout may lack any of
     * these IDs, which is why the bind methods null-check photoView, tagView, categoryView,
     * amountView and qtyView.
     */
    public static abstract class MyBaseViewHolder extends AbstractExpandableItemViewHolder {
        public ViewGroup mContainer;
        public TextView textView;
        public TextView serviceTitleView;
        public TextView amountView;
        public TextView qtyView;
        public TextView categoryView;
        public ImageView photoView;
        public TextView tagView;

        public MyBaseViewHolder(View itemView, View.OnClickListener itemOnClickListener) {
            super(itemView);
            mContainer = itemView.findViewById(R.id.container);
            textView = itemView.findViewById(android.R.id.text1);
            serviceTitleView = itemView.findViewById(R.id.service_title);
            amountView = itemView.findViewById(R.id.amount);
            qtyView = itemView.findViewById(R.id.qty);
            categoryView = itemView.findViewById(R.id.category);
            photoView = itemView.findViewById(R.id.photo);
            tagView = itemView.findViewById(R.id.category_photo);

            // Both row layouts need R.id.container, or this line fails when the holder is built.
            mContainer.setOnClickListener(itemOnClickListener);
        }
    }

    public static class MyGroupViewHolder extends MyBaseViewHolder {
        public MyGroupViewHolder(View itemView, View.OnClickListener itemOnClickListener) {
            super(itemView, itemOnClickListener);
        }
    }

    public static class MyChildViewHolder extends MyBaseViewHolder {
        public MyChildViewHolder(View itemView, View.OnClickListener itemOnClickListener) {
            super(itemView, itemOnClickListener);
        }
    }

    public AddRemoveExpandableItemAdapter(Context context, RecyclerViewExpandableItemManager expandableItemManager, AbstractAddRemoveExpandableDataProvider dataProvider) {
        // The lambda calls back into this adapter, so each holder's clicks end up in
        // onClickItemView.
        this.mItemOnClickListener = v -> onClickItemView(v);
        mExpandableItemManager = expandableItemManager;
        mProvider = dataProvider;
        mImageLoader = new ImageLoader(context);
        // Stable IDs depend on the provider giving each group and child an ID that is unique and
        // stays the same across changes.
        setHasStableIds(true);
    }

    /**
     * Swapping the provider sends no notification, so rows already on screen keep their old
     * content until something else refreshes the list.
     */
    public void setProvider(AbstractAddRemoveExpandableDataProvider provider) {
        this.mProvider = provider;
    }

    @Override
    public int getGroupCount() {
        return mProvider.getGroupCount();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return mProvider.getChildCount(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // This method need to return a stable (i.e. non-transient) ID
        return mProvider.getTagGroupItem(groupPosition).getGroupId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child IDs come from the provider's service item, just as group IDs come from its tag
        // item.
        return mProvider.getServiceItem(groupPosition, childPosition).getChildId();
    }

    @Override
    public int getGroupItemViewType(int groupPosition) {
        // A single view type per level, so every group and every child share one layout each.
        return 0;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public MyGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_group_item, parent, false);
        return new MyGroupViewHolder(v, mItemOnClickListener);
    }

    @Override
    public MyChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_service_item, parent, false);
        return new MyChildViewHolder(v, mItemOnClickListener);
    }

    @Override
    public void onBindGroupViewHolder(MyGroupViewHolder holder, int groupPosition, int viewType) {
        // group item
        final AbstractAddRemoveExpandableDataProvider.BaseTagData item = mProvider.getTagGroupItem(groupPosition);
        // The tag may be null, in which case the name text is left empty.
        final TagMetadata.Tag tag = item.getTag();
        holder.textView.setText(item.getTag() != null
                ? item.getTag().getName() : "");

        // Only the layout with a photo view takes this path; otherwise only a colored initial can
        // appear.
        if (holder.photoView != null) {
            final Context ctx = holder.photoView.getContext();
            if (holder.tagView != null) {
                // Holders are recycled, so the previous row's initial badge and background are
                // cleared before the new tag is shown.
                holder.tagView.setBackgroundDrawable(null);
                holder.tagView.setVisibility(View.GONE);
            }

            holder.photoView.setBackgroundDrawable(null);

            // Three cases: no tag hides the photo; a non-empty icon shows a drawable or a loaded
            // URL image; an empty icon shows a colored initial instead of the photo.
            if (tag == null) {
                holder.photoView.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(tag.getIcon())) {
                holder.photoView.setVisibility(View.VISIBLE);

                // An icon that is not a URL is looked up as a drawable name in this package. A
                // result of 0 means no such drawable, and the photo then keeps whatever image it
                // had.
                if (!TextUtils.isEmpty(tag.getIcon()) && !StringsUtil.isURL(tag.getIcon())) {
                    int id = ctx.getResources().getIdentifier(tag.getIcon(), "drawable",
                            ctx.getPackageName());
                    if (id > 0) {
                        holder.photoView.setImageResource(id);
                    }
                } else if (TextUtils.isEmpty(tag.getIcon())) {
                    if (holder.tagView != null) {
                        holder.tagView.setBackgroundResource(R.drawable.round_rect);
                        ((GradientDrawable) (holder.tagView
                                .getBackground().mutate())).setColor(tag.getColor());
                        holder.tagView.setText(tag.getName().length() > 0 ? tag.getName().substring(0, 1) : "");
                        holder.photoView.setVisibility(View.GONE);
                        holder.tagView.setVisibility(View.VISIBLE);
                    } else {
                        holder.photoView.setBackgroundResource(R.drawable.round_rect);
                        ((GradientDrawable) (holder.photoView
                                .getBackground().mutate())).setColor(tag.getColor());
                    }
                } else {
                    // image url
                    mImageLoader.loadImage(tag
                            .getIcon(), holder.photoView, true);
                }
            } else {
                // With no icon, the rounded badge takes the tag's color and its first letter: a
                // tag named "Lab" shows "L", and an empty name shows nothing. mutate keeps the
                // color change from spreading to other views that share the same drawable.
                holder.photoView.setVisibility(View.GONE);
                holder.tagView.setBackgroundResource(R.drawable.round_rect);
                ((GradientDrawable) (holder.tagView
                        .getBackground().mutate())).setColor(tag.getColor());
                holder.tagView.setText(tag.getName().length() > 0 ? tag.getName().substring(0, 1) : "");
                holder.tagView.setVisibility(View.VISIBLE);
            }
        } else {
            // In layouts without a photo view, the initial badge is drawn only when a tag exists;
            // otherwise tagView keeps its previous state.
            if (holder.tagView != null && tag != null) {
                holder.tagView.setBackgroundResource(R.drawable.round_rect);
                ((GradientDrawable) (holder.tagView
                        .getBackground().mutate())).setColor(tag.getColor());
                holder.tagView.setText(tag.getName().length() > 0 ? tag.getName().substring(0, 1) : "");
                holder.tagView.setVisibility(View.VISIBLE);
            }
        }

        // mark as clickable
        holder.itemView.setClickable(true);

        // set background resource (target view ID: container)
        final int expandState = holder.getExpandStateFlags();

        // The background is reset only when the manager flags the expand state as changed, so
        // ordinary rebinds leave it alone.
        if ((expandState & RecyclerViewExpandableItemManager.STATE_FLAG_IS_UPDATED) != 0) {
            int bgResId;

            if ((expandState & RecyclerViewExpandableItemManager.STATE_FLAG_IS_EXPANDED) != 0) {
                bgResId = R.drawable.bg_group_item_expanded_state;
            } else {
                bgResId = R.drawable.bg_group_item_normal_state;
            }

            holder.mContainer.setBackgroundResource(bgResId);
        }
    }

    @Override
    public void onBindChildViewHolder(MyChildViewHolder holder, int groupPosition, int childPosition, int viewType) {
        final AbstractAddRemoveExpandableDataProvider.ServiceData item = mProvider.getServiceItem(groupPosition, childPosition);
        // The title view is assumed present in the child layout, since its context is read
        // unconditionally.
        final Context ctx = holder.serviceTitleView.getContext();

        // set text
        holder.serviceTitleView.setText(item.getService() != null ? item.getService()
                .getName() : ctx.getString(R.string.sv_request_msg_title));

        // A child without a service is a placeholder row asking for an amount. Quantity and
        // category are blanked so that text from a recycled row does not linger.
        if (item.getService() == null) {
            holder.serviceTitleView.setTextColor(ContextCompat.getColor(ctx, R.color.md_black_1000));
            holder.amountView.setText(ctx.getString(R.string.enter_amount));
            holder.qtyView.setText("");
            holder.categoryView.setText("");
        } else {
            // The counter acts as the quantity and the discount as the unit amount that the shown
            // total multiplies.
            final double credit = item.getService().getCounter();
            final double amount = item.getService().getDiscount();

            final TagMetadata.Tag tag = mProvider.getTagGroupItem(groupPosition).getTag();

            // The title takes its group's tag color, or black when the group has no tag.
            holder.serviceTitleView.setTextColor(tag != null ? tag.getColor() : ContextCompat.getColor(ctx, R.color.md_black_1000));

            if (holder.categoryView != null && tag != null) {
                holder.categoryView.setText(tag.getName());
                holder.categoryView.setTextColor(tag.getColor());
            }

            if (holder.amountView != null) {
                // A zero or negative count shows the total in the expense color.
                if (credit <= 0f) {
                    holder.amountView.setTextColor(ContextCompat.getColor(ctx, R.color.colorExpense));
                } else {
                    holder.amountView.setTextColor(ContextCompat.getColor(ctx, R.color.md_black_1000));
                }

                // The factor is the size of the count, so 3 with 50 gives 150, 0 gives 0 and -2
                // with 50 gives 100, in the expense color.
                holder.amountView.setText(ctx.getString(R.string.formatted_amount, "Sh ", StringsUtil.formatDouble((credit < 0f ? -1f : 1f) * credit * amount)));
            }

            if (holder.qtyView != null) {
                // Shows the raw count, sign included, even though the total beside it is made
                // positive.
                holder.qtyView.setText(ctx.getString(R.string.formatted_qty, StringsUtil.formatText(credit)));

            }
        }
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(MyGroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        // Returning false stops the manager from toggling groups on its own tap handling;
        // expansion happens only through the container click in onClickItemView.
        return false;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    void onClickItemView(View v) {
        final RecyclerView.ViewHolder vh = RecyclerViewAdapterUtils.getViewHolder(v);
        final int adapterPosition = vh.getAdapterPosition();

        // A holder that is being removed or is not yet laid out has no position, so its click is
        // ignored.
        if (adapterPosition == RecyclerView.NO_POSITION) {
            return;
        }

        // Translates the flat position into a group and child pair. For example, with group 0
        // expanded over two children, adapter position 3 is group 1 with child NO_POSITION.
        final long expandablePosition = mExpandableItemManager.getExpandablePosition(adapterPosition);
        final int groupPosition = RecyclerViewExpandableItemManager.getPackedPositionGroup(expandablePosition);
        final int childPosition = RecyclerViewExpandableItemManager.getPackedPositionChild(expandablePosition);

        // Any clicked view whose ID is not listed here throws.
        switch (v.getId()) {
            case R.id.container:
                if (childPosition == RecyclerView.NO_POSITION) {
                    handleOnClickGroupItemContainerView(groupPosition);
                } else {
                    handleOnClickChildItemContainerView(v, groupPosition, childPosition);
                }
                break;
            case R.id.btn_group_add_above:
                // The button handlers pass null data, so new rows start as empty placeholders.
                handleOnClickGroupItemAddAboveButton(groupPosition, null);
                break;
            case R.id.btn_group_add_below:
                handleOnClickGroupItemAddBelowButton(groupPosition, null);
                break;
            case R.id.btn_group_remove:
                handleOnClickGroupItemRemoveButton(groupPosition);
                break;
            case R.id.btn_group_add_child_top:
                handleOnClickGroupItemAddChildTopButton(groupPosition, null);
                break;
            case R.id.btn_group_add_child_bottom:
                handleOnClickGroupItemAddChildBottomButton(groupPosition, null);
                break;
            case R.id.btn_group_add_child_2bottom:
                handleOnClickGroupItemAddChild2BottomButton(groupPosition, null);
                break;
            case R.id.btn_group_remove_child_top:
                handleOnClickGroupItemRemoveChildTopButton(groupPosition);
                break;
            case R.id.btn_group_remove_child_bottom:
                handleOnClickGroupItemRemoveChildBottomButton(groupPosition);
                break;
            case R.id.btn_group_remove_child_2bottom:
                handleOnClickGroupItemRemoveChild2BottomButton(groupPosition);
                break;
            case R.id.btn_group_clear_children:
                handleOnClickGroupItemClearChildrenButton(groupPosition);
                break;
            default:
                throw new IllegalStateException("Unexpected click event");
        }
    }

    private void handleOnClickGroupItemAddChildTopButton(int groupPosition, ServiceMetadata.Service data) {
        // The provider changes before the manager is notified, with the same index, so the
        // inserted row binds from updated data.
        mProvider.addChildItem(groupPosition, 0, data);
        mExpandableItemManager.notifyChildItemInserted(groupPosition, 0);
    }

    private void handleOnClickGroupItemAddChildBottomButton(int groupPosition, ServiceMetadata.Service data) {
        // Appending happens at the current count, which is the first free index.
        final int childCount = mProvider.getChildCount(groupPosition);

        mProvider.addChildItem(groupPosition, childCount, data);
        mExpandableItemManager.notifyChildItemInserted(groupPosition, childCount);
    }

    private void handleOnClickGroupItemAddChild2BottomButton(int groupPosition, ServiceMetadata.Service data) {
        final int childCount = mProvider.getChildCount(groupPosition);

        mProvider.addChildItem(groupPosition, childCount, data);
        // Appends two rows and reports them as one range. With 3 children, inserts go to 3 and 4,
        // followed by a notification for a range of 2 starting at 3.
        mProvider.addChildItem(groupPosition, childCount + 1, data);
        mExpandableItemManager.notifyChildItemRangeInserted(groupPosition, childCount, 2);
    }

    private void handleOnClickGroupItemRemoveChildTopButton(int groupPosition) {
        final int childCount = mProvider.getChildCount(groupPosition);

        // An empty group is left as it is, since there is no index 0 to remove.
        if (childCount > 0) {
            mProvider.removeChildItem(groupPosition, 0);
            mExpandableItemManager.notifyChildItemRemoved(groupPosition, 0);
        }
    }

    private void handleOnClickGroupItemRemoveChildBottomButton(int groupPosition) {
        final int childCount = mProvider.getChildCount(groupPosition);

        if (childCount > 0) {
            mProvider.removeChildItem(groupPosition, childCount - 1);
            mExpandableItemManager.notifyChildItemRemoved(groupPosition, childCount - 1);
        }
    }

    private void handleOnClickGroupItemRemoveChild2BottomButton(int groupPosition) {
        final int childCount = mProvider.getChildCount(groupPosition);
        // Removes up to the last two children. With 5 children, index 3 is removed twice, because
        // the old index 4 shifts down after the first removal. With 1 child, only index 0 goes.
        final int itemCount = Math.min(childCount, 2);

        if (itemCount > 0) {
            mProvider.removeChildItem(groupPosition, childCount - itemCount);
            if (itemCount == 2) {
                mProvider.removeChildItem(groupPosition, childCount - itemCount);
            }
            mExpandableItemManager.notifyChildItemRangeRemoved(groupPosition, childCount - itemCount, itemCount);
        }
    }

    private void handleOnClickGroupItemContainerView(int groupPosition) {
        // Tapping a group row toggles it between expanded and collapsed.
        if (isGroupExpanded(groupPosition)) {
            mExpandableItemManager.collapseGroup(groupPosition);
        } else {
            mExpandableItemManager.expandGroup(groupPosition);
        }
    }

    private void handleOnClickGroupItemAddAboveButton(int groupPosition, TagMetadata.Tag data) {
        // Inserting at the same position pushes the tapped group down by one.
        mProvider.addGroupItem(groupPosition, data);
        mExpandableItemManager.notifyGroupItemInserted(groupPosition);
    }

    private void handleOnClickGroupItemAddBelowButton(int groupPosition, TagMetadata.Tag data) {
        // Inserting one past the tapped group places the new group right after it.
        mProvider.addGroupItem(groupPosition + 1, data);
        mExpandableItemManager.notifyGroupItemInserted(groupPosition + 1);
    }

    private void handleOnClickGroupItemRemoveButton(int groupPosition) {
        mProvider.removeGroupItem(groupPosition);
        mExpandableItemManager.notifyGroupItemRemoved(groupPosition);
    }

    private void handleOnClickGroupItemClearChildrenButton(int groupPosition) {
        // The count is read before clearing, because afterwards it would be 0 and the removal
        // range would be empty.
        final int childCount = mProvider.getChildCount(groupPosition);
        mProvider.clearChildren(groupPosition);
        mExpandableItemManager.notifyChildItemRangeRemoved(groupPosition, 0, childCount);
    }

    private void handleOnClickChildItemContainerView(View v, int groupPosition, int childPosition) {
        // Child taps only report to the listener, with pinned always true; nothing changes in the
        // data here.
        if (mEventListener != null) {
            mEventListener.onItemViewClicked(v, true);
        }
    }

    private boolean isGroupExpanded(int groupPosition) {
        // The manager, not the provider, knows which groups are expanded.
        return mExpandableItemManager.isGroupExpanded(groupPosition);
    }
}
