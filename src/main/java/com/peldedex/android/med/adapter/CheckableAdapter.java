package com.peldedex.android.med.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of titles, each with a check mark that a tap toggles; the checked titles are the
 * selection.
 */
public class CheckableAdapter extends ArrayAdapter<String> {

    private final List<String> mSelectedItems = new ArrayList<>();

    public CheckableAdapter(Context context, List<String> titles) {
        super(context, android.R.layout.simple_list_item_multiple_choice, titles);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
        final String title = getItem(position);
        view.setChecked(mSelectedItems.contains(title));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSelectedItems.remove(title)) {
                    mSelectedItems.add(title);
                }
                view.setChecked(mSelectedItems.contains(title));
            }
        });
        return view;
    }

    /**
     * The checked titles, in the order they were checked.
     */
    public List<String> getSelectedItems() {
        return new ArrayList<>(mSelectedItems);
    }
}
