/*
 * Turns a spinner into a multiple-choice picker backed by an ExploreSpinnerAdapter. performClick
 * opens a check box dialog listing the items that are neither header nor footer. The boxes write
 * only to a local array, and only OK copies it into the items' selected flags, so cancelling
 * changes nothing. After OK, showSelection rebuilds the spinner's own one-line adapter with a
 * summary, and the listener gets the full item list.
 */
package com.peldedex.android.med.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import com.peldedex.android.med.R;
import com.peldedex.android.med.adapter.ExploreSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner that picks several items of an {@link ExploreSpinnerAdapter} at once: a tap opens a
 * dialog with a check box for each item (headers and the footer left out); OK marks the items
 * selected, shows their titles (or the label when none is picked) and hands the adapter's whole
 * item list to the listener, which reads each item's selected flag.
 */
public class MultiSpinner extends AppCompatSpinner {

    public interface MultiSpinnerListener {
        void onItemsSelected(List<ExploreSpinnerAdapter.ExploreSpinnerItem> items);
    }

    private String mLabel;
    private ExploreSpinnerAdapter mItemsAdapter;
    private MultiSpinnerListener mListener;

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before the first click, because showSelection reads mItemsAdapter and the OK
     * handler calls the listener.
     */
    public void setAdapter(Context context, String label, ExploreSpinnerAdapter adapter,
                           MultiSpinnerListener listener) {
        mLabel = label;
        mItemsAdapter = adapter;
        mListener = listener;
        showSelection();
    }

    @Override
    public boolean performClick() {
        // Without items it behaves as a plain spinner.
        if (mItemsAdapter == null) {
            return super.performClick();
        }
        final List<ExploreSpinnerAdapter.ExploreSpinnerItem> choices = new ArrayList<>();
        for (ExploreSpinnerAdapter.ExploreSpinnerItem item : mItemsAdapter.getItems()) {
            if (!item.isHeader && !item.isFooter) {
                choices.add(item);
            }
        }
        String[] titles = new String[choices.size()];
        // Parallel to choices: index i of checked, titles and choices all refer to the same item,
        // which the OK loop relies on.
        final boolean[] checked = new boolean[choices.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = choices.get(i).title;
            checked[i] = choices.get(i).selected;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(mLabel)
                .setMultiChoiceItems(titles, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (int i = 0; i < checked.length; i++) {
                            choices.get(i).selected = checked[i];
                        }
                        showSelection();
                        mListener.onItemsSelected(mItemsAdapter.getItems());
                    }
                })
                .show();
        // Consumes the click so the spinner's own drop-down does not open over the dialog.
        return true;
    }

    /**
     * Joins the selected titles with ", ", so selected items A and B give "A, B", and with none
     * selected it shows the label. The spinner's adapter is replaced by a one-entry ArrayAdapter
     * holding that text, so the collapsed view displays it.
     */
    private void showSelection() {
        StringBuilder text = new StringBuilder();
        for (ExploreSpinnerAdapter.ExploreSpinnerItem item : mItemsAdapter.getItems()) {
            if (item.selected && !item.isHeader && !item.isFooter) {
                text.append(text.length() == 0 ? "" : ", ").append(item.title);
            }
        }
        setAdapter(new ArrayAdapter<>(getContext(), R.layout.spinner_item_collapsed, android.R.id.text1,
                new String[]{text.length() == 0 ? mLabel : text.toString()}));
    }
}
