/*
 * Wraps another RecyclerView adapter and inserts section header rows between its items.
 * setSections maps each section's data start index to a position in the combined list. Every other
 * position is translated back to the wrapped adapter's position by subtracting the headers before
 * it. Header rows use view type 0, and the wrapped adapter's types are shifted up by one so the
 * two never clash. Any change in the wrapped adapter triggers a full refresh, and when it is empty
 * the whole list, headers included, shows no rows.
 */
package com.peldedex.android.med.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;
    /**
     * False when the wrapped adapter has no items; getItemCount then reports 0 so lone headers are
     * not shown.
     */
    private boolean mValid = true;
    private int mSectionResourceId;
    private int mTitleResourceId;
    private int mDescResourceid;
    private RecyclerView.Adapter mBaseAdapter;
    private SparseArray<Section> mSections = new SparseArray<Section>();

    public SectionedRecyclerViewAdapter(Context context, int sectionResourceId, int titleResourceId, int descResourceId, RecyclerView.Adapter baseAdapter){
        mSectionResourceId=sectionResourceId;
        mTitleResourceId=titleResourceId;
        mDescResourceid=descResourceId;
        mBaseAdapter=baseAdapter;
        mContext=context;
        // Every change, even a ranged one, leads to a full refresh, because inserted headers shift
        // all later positions.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver(){
            @Override
            public void onChanged() {
                mValid=mBaseAdapter.getItemCount()>0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }
        });
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView desc;

        public SectionViewHolder(View view, int titleResourceId,int descResourceId) {
            super(view);
            title = (TextView) view.findViewById(titleResourceId);
            // desc may be null when the section layout has no description view; binding checks for
            // that.
            desc = (TextView) view.findViewById(descResourceId);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeView) {
        if (typeView == 0) {
            final View view = LayoutInflater.from(mContext).inflate(mSectionResourceId, parent, false);
            SectionViewHolder sectionViewHolder=new SectionViewHolder(view, mTitleResourceId,mDescResourceid);
            return sectionViewHolder;
        }
        else{
            // Undoes the +1 shift applied in getItemViewType before asking the wrapped adapter.
            return mBaseAdapter.onCreateViewHolder(parent, typeView - 1);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder sectionViewHolder, int position) {
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) sectionViewHolder).title.setText(mSections.get(position).title);
            ((SectionViewHolder) sectionViewHolder).title.setTextColor(mSections.get(position).color);
            if (((SectionViewHolder) sectionViewHolder).desc != null) {
                ((SectionViewHolder) sectionViewHolder).desc.setText(mSections.get(position).desc);
                ((SectionViewHolder) sectionViewHolder).desc.setTextColor(mSections.get(position).color);
            }
        }
        else{
            mBaseAdapter.onBindViewHolder(sectionViewHolder,sectionedPositionToPosition(position));

        }
    }

    @Override
    public int getItemViewType(int position) {
        // Adds 1 so the wrapped adapter's type 0 becomes 1 and type 0 stays reserved for headers.
        return isSectionHeaderPosition(position)?0:mBaseAdapter.getItemViewType(sectionedPositionToPosition(position))+1;
    }

    /**
     * Section descriptor; sectionedPosition is filled in by setSections, and color sets the text
     * colour of both title and description.
     */
    public static class Section {
        CharSequence title;
        CharSequence desc;
        int sectionedPosition;
        private int color = 0;
        private boolean mShowHeader = false;
        private int mDataIndexStart = 0;
        private int mItemCount = 0;
        SparseArray<Integer> mItemCustomDataIndices = new SparseArray<Integer>();

        public Section(CharSequence title, CharSequence desc) {
            this.title=title;
            this.desc=desc;
        }

        public Section setColor(int color) {
            this.color = color;
            return this;
        }

        public Section setDataIndexStart(int dataIndexStart) {
            this.mDataIndexStart = dataIndexStart;
            return this;
        }

        public Section setCustomDataIndex(int itemPosition, int itemTag) {
            mItemCustomDataIndices.put(itemPosition, itemTag);
            return this;
        }

        /**
         * Appends one item and maps its index within the section to itemTag, e.g. the third call
         * maps index 2.
         */
        public Section addItemWithCustomDataIndex(int itemTag){
            mItemCount++;
            setCustomDataIndex(mItemCount-1, itemTag);
            return this;
        }
    }

    public void setSections(Section[] sections) {
        mSections.clear();

        // each earlier header shifts the following section's position by one
        int nextSection = 0;
        for(Section section:sections){
            // Each earlier header shifts this one down by one, e.g. sections starting at data 0
            // and 3 land at positions 0 and 4; sections are expected in ascending start order.
            section.sectionedPosition=section.mDataIndexStart+nextSection;
            mSections.append(section.sectionedPosition, section);
            nextSection++;
        }

        notifyDataSetChanged();
    }

    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }

        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            // Counts the headers at or before the position, e.g. headers at 0 and 4 turn position
            // 5 into data position 3.
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    public boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    @Override
    public int getItemCount() {
        // Total is wrapped items plus one row per section header.
        return (mValid ?  mBaseAdapter.getItemCount()+ mSections.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
