/*
 * Edits or creates a tag from values passed in the launching intent, letting the user change the
 * title, a status picked from a string array resource, and, for the "ACCOUNT" category, an amount.
 * onCreate fills the fields and selects the status that matches the "abstract" extra; onStart sets
 * the title. Choosing the create menu item merges the edited fields with the other extras into a
 * TagMetadata.Tag, stores it through TagsHelper, and finishes with RESULT_OK and the "pos" extra.
 * ExploreSpinnerAdapter supplies the status spinner's rows, drawing an optional colored dot.
 */
package com.peldedex.android.med.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.util.AnalyticsHelper;
import com.peldedex.android.med.util.TagsHelper;

import java.util.ArrayList;

/**
 * Activity that displays tag management page.
 */
public class TagManageActivity extends BaseActivity {

    /**
     * Tag title field; it also supplies the id of a new tag.
     */
    private EditText mText1;
    /**
     * Amount field; parsed as a decimal when the tag is saved.
     */
    private EditText mText2;
    private Spinner mSpinner1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tagmanage);

        final Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TagManageActivity.this.finish();
            }
        });

        AnalyticsHelper.sendScreenView("TagManage");

        String title = getIntent().getStringExtra("name");
        String status = getIntent().getStringExtra("abstract");

        mText1 = (EditText) findViewById(R.id.create_tag_item1);
        mText2 = (EditText) findViewById(R.id.create_tag_item2);
        mSpinner1 = (Spinner) findViewById(R.id.create_tag_spinner1);

        ExploreSpinnerAdapter adapter = new ExploreSpinnerAdapter(false);
        // When no status equals the "abstract" extra, selection stays 0 and the first status is
        // shown.
        String[] status_list = getResources().getStringArray(R.array.tags_status);

        int position = 0;
        int selection = 0;
        for (String name : status_list ) {
            if (name.equals(status)) {
                selection = position;
            }
            adapter.addItem("", name, false, 0);
            position ++;
        }
        mSpinner1.setAdapter(adapter);
        if (selection >= 0) {
            mSpinner1.setSelection(selection);
        }

        String category = getIntent().getStringExtra("category");
        if ("ACCOUNT".equals(category)) {

            // The amount field is only shown for the "ACCOUNT" category; for others it stays as
            // the layout defines it.
            findViewById(R.id.create_tag_item2_layout).setVisibility(View.VISIBLE);

        }

        if (!TextUtils.isEmpty(title)) {
            mText1.setText(title);
        }
    }



    @Override
    public void onStart() {
        super.onStart();

        String category = getIntent().getStringExtra("category");
        // Accounts take their title from the "title" extra; every other category uses the
        // manage-tag title.
        if (!"ACCOUNT".equals(category)) {
            setTitle(getString(R.string.title_manage_tag));
        } else {
            String title = getIntent().getStringExtra("title");
            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_create, menu);
        configureStandardMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != R.id.menu_create) {
            return super.onOptionsItemSelected(item);
        }

        // The title set in onStart also decides, further down, whether the tag is stored with the
        // local flag.
        String title = getTitle().toString();

        String originalId = getIntent().getStringExtra("original_id");
        String id = getIntent().getStringExtra("id");
        String tagTitle = mText1.getText().toString();
        String tagAbstract = mText2.getText().toString();
        String tagStatus = ((ExploreSpinnerItem) mSpinner1.getSelectedItem()).title;
        String category = getIntent().getStringExtra("category");
        String icon = getIntent().getStringExtra("icon");
        String logo = getIntent().getStringExtra("logo");
        String tags = getIntent().getStringExtra("tags");
        int color = getIntent().getIntExtra("color", 0);
        int sortorder = getIntent().getIntExtra("order", 0);
        double amount = getIntent().getDoubleExtra("amount", 0);
        double value = getIntent().getDoubleExtra("value", 0);
        long created = getIntent().getLongExtra("created", 0);
        long updated = getIntent().getLongExtra("updated", 0);

        // Sent back unchanged so the caller can find the edited row; -1 when the caller gave no
        // position.
        int pos = getIntent().getIntExtra("pos", -1);

        if (TextUtils.isEmpty(id)) {
            // A new tag gets an id from category and title: category "ACCOUNT" and title "My bank"
            // give "ACCOUNT_MY_BANK".
            id = category + "_" + tagTitle.toUpperCase().replaceAll(" ", "_");
        }

        if (!TextUtils.isEmpty(tagAbstract)) {
            // The text is read as a decimal number. When the field is empty or not a number,
            // amount keeps the "amount" extra.
            try {
                // For example, "12.5" sets amount to 12.5, while "abc" keeps the value from the
                // "amount" extra.
                amount = Double.parseDouble(tagAbstract);
            } catch (NumberFormatException e) {
                // Keep the "amount" extra.
            }
        }

        // Fields that are not shown (icon, logo, tags, color, order, value, timestamps) pass
        // through unchanged from the intent extras.
        TagMetadata.Tag tag = new TagMetadata.Tag(originalId, id, tagTitle, category, sortorder, tagStatus, icon, logo, tags, color, amount, value, created, updated);

        TagsHelper helper = new TagsHelper(this);
        // The local flag is true only when the activity title equals the save-button text.
        boolean flagLocal = getString(R.string.button_save).equals(title);
        helper.insertTag(tag, flagLocal);

        // For Analytics
        AnalyticsHelper.sendEvent("TagManage", title, tagTitle);

        Intent intent = new Intent();
        intent.putExtra("pos", pos);
        setResult(Activity.RESULT_OK, intent);

        finish();

        return true;
    }


    /**
     * One spinner row: its title is the status text that gets saved, and a non-zero color adds a
     * dot in the drop-down.
     */
    private class ExploreSpinnerItem {

        boolean isHeader;
        String tag;
        String title;
        boolean indented;
        int color;
        ExploreSpinnerItem(boolean isheader, String topic, String title, boolean indented, int color) {
            isHeader = isheader;
            tag = topic;
            this.title = title;
            this.indented = indented;
            this.color = color;
        }
    }

    private class ExploreSpinnerAdapter extends BaseAdapter {

        /**
         * Rows are only added through addItem, which never marks one as a header, so every row is
         * enabled and drawn as a normal entry.
         */
        private ArrayList<ExploreSpinnerItem> mItems = new ArrayList<ExploreSpinnerItem>();
        private boolean mTopLevel;
        /**
         * Dot size in pixels, read from resources the first time a colored row is drawn and cached
         * after that.
         */
        private int mDotSize;

        private ExploreSpinnerAdapter(boolean topLevel) {
            mTopLevel = topLevel;
        }

        public void addItem(String topic, String title, boolean indented, int color) {
            mItems.add(new ExploreSpinnerItem(false, topic, title, indented, color));
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private boolean isHeader(int position) {
            return position >= 0 && position < mItems.size() && mItems.get(position).isHeader;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            // Drop-down and closed views use different layouts but share one view type, so a
            // recycled view is reinflated unless its tag marks it as a drop-down view.
            if (view == null || !view.getTag().toString().equals("DROPDOWN")) {
                view = getLayoutInflater().inflate(
                        R.layout.item_spinner_dropdown, parent, false);
                view.setTag("DROPDOWN");
            }

            TextView headerTextView = (TextView) view.findViewById(R.id.explore_spinner_header);
            View separator = view.findViewById(R.id.explore_spinner_separator);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);

            if (isHeader(position)) {
                headerTextView.setText(getTitle(position));
                headerTextView.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);
                separator.setVisibility(View.VISIBLE);
            } else {
                headerTextView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                separator.setVisibility(View.GONE);
                setUpNormalDropdownView(position, textView);
            }

            return view;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reinflates unless the recycled view was made by this method, as its "NON_DROPDOWN"
            // tag shows.
            if (view == null || !view.getTag().toString().equals("NON_DROPDOWN")) {
                view = getLayoutInflater().inflate(
                        R.layout.item_spinner, parent, false);
                view.setTag("NON_DROPDOWN");
            }
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(getTitle(position));
            return view;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEnabled(int position) {
            return !isHeader(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        private String getTitle(int position) {
            // Out-of-range positions give an empty title instead of throwing.
            return position >= 0 && position < mItems.size() ? mItems.get(position).title : "";
        }

        private int getColor(int position) {
            return position >= 0 && position < mItems.size() ? mItems.get(position).color : 0;
        }

        private void setUpNormalDropdownView(int position, TextView textView) {
            textView.setText(getTitle(position));
            // Index 2 is the right-hand compound drawable, where the color dot is placed.
            ShapeDrawable colorDrawable = (ShapeDrawable) textView.getCompoundDrawables()[2];
            int color = getColor(position);
            // Color 0 means no dot: any dot left on a recycled view is removed.
            if (color == 0) {
                if (colorDrawable != null) {
                    textView.setCompoundDrawables(null, null, null, null);
                }
                return;
            }

            // Initialize the color view
            if (mDotSize == 0) {
                mDotSize = getResources().getDimensionPixelSize(R.dimen.explore_spinner_color_dot_size);
            }

            // A dot is created only once per text view; later binds just recolor the existing one.
            if (colorDrawable == null) {
                colorDrawable = new ShapeDrawable(new OvalShape());
                colorDrawable.setIntrinsicWidth(mDotSize);
                colorDrawable.setIntrinsicHeight(mDotSize);
                colorDrawable.getPaint().setStyle(Paint.Style.FILL);
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, colorDrawable, null);
            }
            colorDrawable.getPaint().setColor(color);
        }
    }
}
