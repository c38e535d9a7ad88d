/*
 * Backs a spinner whose dropdown mixes non-selectable header rows, normal rows with an optional
 * colour dot and checkbox, and an optional trailing footer row that confirms the choice. Items are
 * appended through the add methods and kept in one list. getView renders the collapsed spinner
 * from an item's title, and getDropDownView renders the open list. In multiple mode, checkbox
 * changes write straight into each item's selected flag. A click on the footer hands the whole
 * list to the registered callbacks, rewrites the first item's title from the selected titles and
 * closes the dropdown.
 */
package com.peldedex.android.med.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.peldedex.android.med.R;

import java.util.ArrayList;
import java.util.List;

public class ExploreSpinnerAdapter extends BaseAdapter {

    private ArrayList<ExploreSpinnerItem> mItems = new ArrayList<ExploreSpinnerItem>();

    /**
     * Starts as a shared no-op implementation, so a footer click before setCallbacks does nothing
     * instead of failing.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    private Context mContext;
    private boolean mTopLevel;
    private boolean isMultiple;
    /**
     * Pixel size of the colour dot; 0 means it has not been looked up yet, and it is loaded once
     * on first use.
     */
    private int mDotSize;

    public ExploreSpinnerAdapter(Context context, boolean top) {
        mContext = context;
        mTopLevel = top;
        isMultiple = false;
    }

    public ExploreSpinnerAdapter(Context context, boolean top, boolean multiple) {
        mContext = context;
        mTopLevel = top;
        isMultiple = multiple;
    }

    /**
     * A callback interface through which the owner of this adapter is notified of item selections.
     */
    public interface Callbacks {
        /**
         * Callback for when the selection has been confirmed.
         */
        public void onItemsSelected(List<ExploreSpinnerItem> items);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used until {@link #setCallbacks(Callbacks)} is called.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemsSelected(List<ExploreSpinnerItem> items) {

        }
    };

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void clear() {
        mItems.clear();
    }

    public void addItem(ExploreSpinnerItem item){
        mItems.add(item);
    }

    /**
     * Adds a normal, non-header, non-footer row; the tag is stored and returned by getTag(int) but
     * not drawn.
     */
    public void addItem(String tag, String title, boolean indented, boolean selected, int color) {
        mItems.add(new ExploreSpinnerItem(false, tag, title, indented, selected, color));
    }

    public void addHeader(String header) {
        // Header rows have an empty tag and no colour, and isEnabled reports them as not
        // clickable.
        mItems.add(new ExploreSpinnerItem(true, "", header, false, false, 0));
    }

    public void addFooter(String footer) {
        // The footer is recognised only when it is the last item, so it must be added after all
        // other rows.
        mItems.add(new ExploreSpinnerItem(false, true, "", footer, false, false, 0));
    }

    public List<ExploreSpinnerItem> getItems(){
        return mItems;
    }

    /**
     * Updates only title, tag, indent and colour in place and keeps the selected, header and
     * footer flags; the index must already exist, otherwise the list throws.
     */
    public void setItem(String tag, String title, boolean indented, int color, int index) {
        mItems.get(index).title = title;
        mItems.get(index).tag = tag;
        mItems.get(index).indented = indented;
        mItems.get(index).color = color;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ExploreSpinnerItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public boolean isMultiple() {
        return isMultiple;
    }

    private boolean isHeader(int position) {
        return -1 < position && position < mItems.size() && mItems.get(position).isHeader;
    }

    private boolean isFooter(int position) {
        // Requires the position to be the last index as well as the flag, so a footer-flagged item
        // anywhere else is drawn as a normal row.
        return position == (mItems.size() - 1) && mItems.get(position).isFooter;
    }

    @Override
    public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
        View v;
        // Dropdown and collapsed views use different layouts but report the same view type, so the
        // string tag decides whether a recycled view can be reused here.
        if (null == convertView || !convertView.getTag().toString().equals("DROPDOWN")) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            v = inflater.inflate(R.layout.spinner_item_dropdown, parent, false);
            v.setTag("DROPDOWN");
        }
        else {
            v = convertView;
        }
        final TextView headerTextView = (TextView) v.findViewById(R.id.header);
        final TextView footerTextView = (TextView) v.findViewById(R.id.footer);
        footerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Callbacks receive the live item list, not a copy, and are notified before the
                // first item's title is rewritten.
                mCallbacks.onItemsSelected(mItems);

                String str = "";
                for (ExploreSpinnerItem item : mItems) {
                    if (item.selected) {
                        // Joins the selected titles with a trailing space each, e.g. selected "A"
                        // and "B" give "A B ", which becomes the first item's title.
                        str = str + item.title + " ";
                    }
                }

                mItems.get(0).title = str;

                notifyDataSetChanged();

                // close the dropdown by simulating a back key press
                View currentView = parent.getRootView();
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                currentView.dispatchKeyEvent(event);
                event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                currentView.dispatchKeyEvent(event);
            }
        });
        View dividerView = v.findViewById(R.id.divider_view);
        TextView titleTextView = (TextView) v.findViewById(android.R.id.text1);
        CheckBox cb = (CheckBox) v.findViewById(android.R.id.checkbox);
        // The listener is rebound on every bind before setUpNormalDropdownView calls setChecked,
        // so the resulting callback writes this row's own value back rather than changing the item
        // a recycled view showed earlier.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mItems.get(position).selected = isChecked;
            }
        });
        if (isHeader(position)) {
            headerTextView.setText(getTitle(position));
            headerTextView.setVisibility(View.VISIBLE);
            footerTextView.setVisibility(View.GONE);
            titleTextView.setVisibility(View.GONE);
            cb.setVisibility(View.GONE);
            dividerView.setVisibility(View.VISIBLE);
        }
        else if (isFooter(position)) {
            headerTextView.setVisibility(View.GONE);
            footerTextView.setText(getTitle(position));
            footerTextView.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.GONE);
            cb.setVisibility(View.GONE);
            dividerView.setVisibility(View.VISIBLE);
        }
        else {
            headerTextView.setVisibility(View.GONE);
            footerTextView.setVisibility(View.GONE);
            titleTextView.setVisibility(View.VISIBLE);
            // In top-level mode the first row carries the summary title, so it never gets a
            // checkbox.
            if (isMultiple() && !(mTopLevel && position == 0)) {
                cb.setVisibility(View.VISIBLE);
            }
            else {
                cb.setVisibility(View.GONE);
            }
            dividerView.setVisibility(View.GONE);
            setUpNormalDropdownView(position, titleTextView, cb);
        }

        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (null == convertView || !convertView.getTag().toString().equals("NON_DROPDOWN")) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            // Top-level spinners use the action bar layout, others the collapsed layout.
            int resource = mTopLevel ? R.layout.spinner_item_actionbar : R.layout.spinner_item_collapsed;
            v = inflater.inflate(resource, parent, false);
            v.setTag("NON_DROPDOWN");
        }
        else {
            v = convertView;
        }
        TextView textView = (TextView) v.findViewById(android.R.id.text1);
        textView.setText(getTitle(position));
        return v;
    }

    public String getTitle(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position).title : "";
    }

    public boolean getSelected(int position) {
        // Checks only the lower bound, unlike the other getters, so the position must be below
        // getCount().
        return position >= 0 && mItems.get(position).selected;
    }

    public int getColor(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position).color : 0;
    }

    public String getTag(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position).tag : "";
    }

    private void setUpNormalDropdownView(int position, TextView textView, CheckBox cb) {
        textView.setText(getTitle(position));
        cb.setChecked(getSelected(position));
        // Index 2 of the compound drawables is the right-hand one, where the colour dot is kept.
        ShapeDrawable drawable = (ShapeDrawable) textView.getCompoundDrawables()[2];
        int color = getColor(position);
        // A colour of 0 means no dot, so any dot left from a recycled row is removed.
        if (color == 0) {
            if (drawable != null) {
                textView.setCompoundDrawables(null, null, null, null);
            }
        }
        else {
            if (mDotSize == 0) { // cache this lookup for performance
                mDotSize = mContext.getResources().getDimensionPixelSize(R.dimen.explore_modal_dot_size);
            }
            if (drawable == null) {
                // doesn't have a dot drawable; create one now
                drawable = new ShapeDrawable(new OvalShape());
                drawable.setIntrinsicWidth(mDotSize);
                drawable.setIntrinsicHeight(mDotSize);
                drawable.getPaint().setStyle(Paint.Style.FILL);
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }

            // The dot is shared with the view, so recolouring its paint is enough for reused rows.
            drawable.getPaint().setColor(color);
        }
    }

    @Override
    public boolean isEnabled(int position){
        return !isHeader(position);
    }

    @Override
    public int getItemViewType(int position) {
        // One view type for both layouts; getView and getDropDownView tell their recycled views
        // apart by tag instead.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Non-static inner class, so callers can build items directly only through an adapter
     * instance; fields are public and edited in place by the adapter.
     */
    public class ExploreSpinnerItem {
        public boolean isHeader;
        public boolean isFooter;
        public String tag;
        public String title;
        public boolean indented;
        public boolean selected;
        public int color;

        ExploreSpinnerItem(boolean header, String tagx, String titlex, boolean indentx, boolean selectedx, int colorx) {
            isHeader = header;
            isFooter = false;
            tag = tagx;
            title = titlex;
            indented = indentx;
            selected = selectedx;
            color = colorx;
        }

        ExploreSpinnerItem(boolean header, boolean footer, String tagx, String titlex, boolean indentx, boolean selectedx, int colorx) {
            isHeader = header;
            isFooter = footer;
            tag = tagx;
            title = titlex;
            indented = indentx;
            selected = selectedx;
            color = colorx;
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled per position, which is how header rows
        // become unclickable.
        return false;
    }
}
