/*
 * Shows a form that either edits one stored service or creates a new one. When the launch intent
 * carries a data URI, a CursorLoader reads that service row and fills the text fields and the
 * checkbox. A second loader reads tag metadata and fills the type spinner. onServiceQueryComplete
 * restarts the metadata loader, and onTagMetadataLoaded uses mTagsString to preselect the stored
 * type. On the done item, the loaded fields, the edited text, the spinner tag and mTagMetadata are
 * combined into a ServiceMetadata.Service, which is handed to ServicesHelper.insertService before
 * the screen closes.
 */
package com.peldedex.android.med.ui;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.AnalyticsHelper;
import com.peldedex.android.med.util.LogUtils;
import com.peldedex.android.med.util.ServicesHelper;
import com.peldedex.android.med.util.TagsHelper;

import java.util.ArrayList;
import java.util.List;

public class ServiceManageActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * These fields mirror the columns of the loaded service row; without a data URI they keep
     * their defaults, and a save then builds a new service from them.
     */
    private String mOriginalId;
    private String mId;
    private String mName;
    private long mCounter = 0;
    private double mValue = 0;
    private int mVat = 0;
    private String mAbstract = "";
    private String mCategory = "";
    /**
     * -1 stands for "no color yet"; at save time it is replaced by TagsHelper.generateColor().
     */
    private int mColor = -1;
    private String mLogo = "";
    private String mIcon = "";
    /**
     * Comma-separated tag ids of the loaded service, read both to preselect the spinner and to
     * carry tags over at save time.
     */
    private String mTagsString = "";
    private int mGroupingOrder;

    private EditText mText1;
    private EditText mText2;
    private EditText mText3;
    private CheckBox mCheckbox1;
    private Spinner mSpinner1;

    private boolean mServiceCursor = false;
    /**
     * Stays null until the metadata loader delivers; the save path checks it before copying stored
     * tags or looking up the account tag.
     */
    private TagMetadata mTagMetadata = null;

    /**
     * Null means create mode: no service loader is started and only metadata is loaded.
     */
    private Uri mServiceUri;
    private String mServiceId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_manage);

        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_menu_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        AnalyticsHelper.sendScreenView("ServiceManage");


        mText1 = findViewById(R.id.edit_text_1);
        mText2 = findViewById(R.id.edit_text_2);
        mText3 = findViewById(R.id.edit_text_3);
        mSpinner1 = findViewById(R.id.spinner_1);
        mCheckbox1 = findViewById(R.id.checkbox_buttonstyle_1);


        Intent intent = getIntent();
        Uri data = intent.getData();
        mServiceUri = data;
        // Without a URI, onCreate stops here, so the fields and checkbox stay empty and onResume
        // loads only metadata.
        if (data == null) {
            return;
        }


        LoaderManager lm = getLoaderManager();
        mServiceId = WalletContract.Trxs.getTrxId(mServiceUri);
        // initLoader only starts the query; onResume restarts it anyway, so the data is fresh each
        // time the screen comes back.
        lm.initLoader(ServiceQuery.QUERY_SERVICE_TOKEN, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        // The title extra replaces the screen title, and the save path compares that title with
        // the add-service string.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service path loads metadata as well, because onServiceQueryComplete restarts the
        // metadata loader after the row arrives.
        if (mServiceUri != null) {
            reloadService();
        } else {
            reloadTagMetadata();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_done, menu);
        configureStandardMenuItems(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_ok: {

                // The title decides the last argument of insertService: it is true only when it
                // equals the add-service title.
                String title = getTitle().toString();

                String originalId = mOriginalId;
                String id = mId;
                String name = mText1.getText().toString();
                String counters = mText2.getText().toString();
                String values = mText3.getText().toString();

                String category = mCategory;
                String logo = mLogo;
                String icon = mIcon;
                int color = mColor;
                long counter = mCounter;
                double value = mValue;
                String abs = mAbstract;
                boolean vat = false;
                String tags_string = "";

                // A category passed in the intent is used only when the loaded service has none,
                // which covers new services.
                category = TextUtils.isEmpty(mCategory) && getIntent().hasExtra("category") ?
                        getIntent().getStringExtra("category") : mCategory;
                color = mColor == -1 ? TagsHelper.generateColor() : mColor;

                // Use checkbox if available
                vat = mCheckbox1 != null ? mCheckbox1.isChecked() : vat;

                // Set basic tags from the spinner
                ExploreSpinnerItem item1 = (ExploreSpinnerItem) mSpinner1.getSelectedItem();
                // With no selected type (for example before metadata has loaded, or with no TYPE
                // tags), nothing is saved and the screen stays open, yet the item still counts as
                // handled.
                if (item1 == null) {
                    return true;
                }
                // The selected type tag always comes first in the saved tag string.
                tags_string += item1.tag;

                // Add all the remaining stored tags except the type ones

                if (!TextUtils.isEmpty(mTagsString) && mTagMetadata != null) {

                    // Stored tags are copied except those starting with TYPE, so the spinner
                    // choice replaces the old type: "TYPE_A,ACC1,X" with TYPE_B selected becomes
                    // "TYPE_B,ACC1,X".
                    String[] tags = mTagsString.split(",");
                    for (String tag : tags) {
                        if (tag.startsWith("TYPE")) continue;
                        tags_string += "," + tag;
                    }
                } else {
                    // Account tag
                    String account_id = null;
                    // For a service with no stored tags, the account comes from the metadata
                    // ACCOUNT tag, or else from the account extra; it is appended only when
                    // non-empty.
                    if(mTagMetadata != null && mTagMetadata.getTag("ACCOUNT") != null) {
                        TagMetadata.Tag account_tag = mTagMetadata.getTag("ACCOUNT");
                        account_id = account_tag.getId();
                    } else if (getIntent().hasExtra("account")) {
                        account_id = getIntent().getStringExtra("account");
                    }
                    tags_string += TextUtils.isEmpty(account_id) ? "" : "," + account_id;
                }

                // If id is empty generate a new one
                id = TextUtils.isEmpty(id) ? category + "_" + name.toUpperCase().replaceAll(" ", "_") : id;


                // One timestamp serves as both the created and the updated time of the saved
                // service.
                long t = System.currentTimeMillis();

                // An empty field keeps the loaded number, which matters because zero or negative
                // values are never shown. The counter accepts only integer text through parseInt,
                // and the value is parsed as a double.
                if (!TextUtils.isEmpty(counters)) {
                    counter = Integer.parseInt(counters);
                }
                if (!TextUtils.isEmpty(values)) {
                    // Double.parseDouble accepts forms such as "12" or "12.5", so both store as a
                    // double.
                    value = Double.parseDouble(values);
                }


                // An empty loaded id was replaced above by category plus the upper-cased name with
                // underscores, e.g. category FOOD and name "Ice tea" give FOOD_ICE_TEA; the zero
                // arguments are passed as fixed values, and VAT is stored as 1 or 0.
                ServiceMetadata.Service service = new ServiceMetadata.Service(originalId, id, name, category, 0, abs, icon, logo, color, counter,
                        0, value, 0, vat? 1 : 0, tags_string, t, t, true);

                ServicesHelper servicesHelper = new ServicesHelper(this);
                servicesHelper.insertService(service, mTagMetadata, getString(R.string.title_activity_addservice).equals(title));

                AnalyticsHelper.sendEvent("ServiceManage", title, name);

                // The screen closes right after the insert call, so the next screen sees the
                // result through its own loaders.
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /* handle results of query */

    private void onServiceQueryComplete(Cursor cursor) {

        // Each service load also requests fresh metadata, so the spinner is rebuilt for the type
        // found in this row.
        reloadTagMetadata();
        mServiceCursor = true;
        // A URI that matches no row closes the screen instead of showing an empty form.
        if (!cursor.moveToFirst()) {
            finish();
            return;
        }

        // Set services object fields
        mOriginalId = cursor.getString(ServiceQuery.SERVICE_ORIGINAL_ID);
        mId = cursor.getString(ServiceQuery.SERVICE_ID);
        mName = cursor.getString(ServiceQuery.SERVICE_NAME);
        mCounter = cursor.getLong(ServiceQuery.SERVICE_COUNTER);
        mValue = cursor.getDouble(ServiceQuery.SERVICE_VALUE);
        mVat = cursor.getInt(ServiceQuery.SERVICE_VAT);
        mCategory = cursor.getString(ServiceQuery.SERVICE_CATEGORY);
        mAbstract = cursor.getString(ServiceQuery.SERVICE_ABSTRACT);
        mLogo = cursor.getString(ServiceQuery.SERVICE_LOGO);
        mIcon = cursor.getString(ServiceQuery.SERVICE_ICON);
        mColor = cursor.getInt(ServiceQuery.SERVICE_COLOR);
        mTagsString = cursor.getString(ServiceQuery.SERVICE_TAGS);
        mGroupingOrder = cursor.getInt(ServiceQuery.SERVICE_ORDER_IN_CATEGORY);

        //  Set counter
        if (mCounter > 0){
            // Only positive counters are shown, narrowed to int for display; zero or negative
            // leaves the field empty.
            mText2.setText(""+(int)mCounter);
        }

        // Set values
        if (mValue > 0){
            // Whole numbers are shown without a fraction: 12.0 shows as "12", while 12.5 shows as
            // "12.5".
            mText3.setText(mValue == (long) mValue ? "" + (long) mValue : "" + mValue);
        }

        // Set vat
        if (0 !=mVat){
            // The checkbox is only ever set to checked here, so a zero VAT leaves it as the layout
            // defines it.
            mCheckbox1.setChecked(true);
        }

        // Set name
        if(!TextUtils.isEmpty(mName)){
            mText1.setText(mName);
        }

    }

    /* Loader and queries ********************************************************************/

    private void reloadService() {
        LoaderManager lm = getLoaderManager();
        // restartLoader drops any earlier result for this token and queries again, which is what
        // makes onResume reload.
        lm.restartLoader(ServiceManageActivity.ServiceQuery.QUERY_SERVICE_TOKEN, null, this);
    }

    private void reloadTagMetadata() {
        LoaderManager lm = getLoaderManager();
        lm.restartLoader(ServiceManageActivity.ServiceQuery.QUERY_METADATA_TOKEN, null, this);
    }

    /**
     * Rebuilds the spinner from every tag in the TYPE category and selects the one matching the
     * service's current type tag.
     */
    public void onTagMetadataLoaded(TagMetadata tagMetadata) {

        /* Populate the category spinner */
        String type = null;
        if(!TextUtils.isEmpty(mTagsString)){
            // The current type is looked up among the service's own tags; a new service has none,
            // so type stays null.
            TagMetadata.Tag type_tag = tagMetadata.getServiceGroupTag(mTagsString.split(","), "TYPE");
            type = type_tag != null ? type_tag.getId() : null;
        }
        List<TagMetadata.Tag> types = tagMetadata.getTagsInCategory("TYPE");

        // Starts at 0, so the first type is selected when no stored type matches, including for
        // new services.
        int position = 0;

        ExploreSpinnerAdapter spinner_adapter = new ExploreSpinnerAdapter(false);
        int i = 0;
        for (TagMetadata.Tag tag: types) {
            // With type null, equals is never true and position stays 0.
            if (tag.getId().equals(type)) {
                position = i;
            }
            spinner_adapter.addItem(tag.getId(), tag.getName(),false,0);
            i++;
        }
        // Replacing the adapter on every metadata load means a later reload rebuilds the list
        // instead of appending to it.
        mSpinner1.setAdapter(spinner_adapter);
        if (position >= 0) {
            mSpinner1.setSelection(position);
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        CursorLoader loader = null;
        // The service query uses the launch URI and the fixed projection, with no selection or
        // sort.
        if (id == ServiceQuery.QUERY_SERVICE_TOKEN) {
            loader = new CursorLoader(this, mServiceUri, ServiceQuery.PROJECTION, null, null, null);
        } else if (id == ServiceQuery.QUERY_METADATA_TOKEN) {
            LogUtils.LOGD("ServiceManageActivity", "Creating metadata loa der");
            loader = TagMetadata.createCursorLoader(this);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int token = loader.getId();
        // Results are routed by loader id, the same token passed to initLoader or restartLoader.
        if (loader.getId() == ServiceQuery.QUERY_SERVICE_TOKEN) {
            onServiceQueryComplete(data);
        } else if (token == ServiceManageActivity.ServiceQuery.QUERY_METADATA_TOKEN) {
            // TagMetadata is built from the cursor before it is closed, and only then handed on,
            // so later code reads the copied metadata, not the cursor.
            mTagMetadata = new TagMetadata(data);
            data.close();
            onTagMetadataLoaded(mTagMetadata);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Each index constant is a position in PROJECTION, so changing the order of that array means
     * changing these numbers too; positions 0 and 11 have no constant.
     */
    private interface ServiceQuery {

        /**
         * The two tokens identify the two loaders in onCreateLoader and onLoadFinished and must
         * stay distinct.
         */
        int QUERY_SERVICE_TOKEN = 0x1;

        String[] PROJECTION = {
                "_id",
                "service_original_id",
                "service_id",
                "service_name",
                "service_category",
                "service_order_in_category",
                "service_abstract",
                "service_color",
                "service_logo",
                "service_icon",
                "service_counter",
                "service_number",
                "service_discount",
                "service_vat",
                "service_tags",

        };

        int SERVICE_ORIGINAL_ID = 1;
        int SERVICE_ID = 2;
        int SERVICE_NAME = 3;
        int SERVICE_CATEGORY = 4;
        int SERVICE_ORDER_IN_CATEGORY = 5;
        int SERVICE_ABSTRACT = 6;
        int SERVICE_COLOR = 7;
        int SERVICE_LOGO = 8;
        int SERVICE_ICON = 9;
        int SERVICE_COUNTER = 10;
        int SERVICE_VALUE = 12;
        int SERVICE_VAT = 13;
        int SERVICE_TAGS = 14;


        int QUERY_METADATA_TOKEN = 0x4;
    }


    /**
     * Spinner adapter over ExploreSpinnerItem entries; header items are drawn with an underline
     * and disabled, and the others may show a colored dot.
     */
    private class ExploreSpinnerAdapter extends BaseAdapter {

        private ArrayList<ExploreSpinnerItem> mItems = new ArrayList<>();

        // For use when displaying spinner items.
        private int mDotSize;

        private boolean mTopLevel;

        private ExploreSpinnerAdapter(boolean topLevel) {
            mTopLevel = topLevel;
        }

        public void addItem(String tag, String title, boolean indented, int color) {
            // Items added through this method are never headers.
            mItems.add(new ExploreSpinnerItem(false, tag, title, indented,color));
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        private boolean isHeader(int position) {
            // Positions out of range count as non-headers, so isEnabled stays true for them.
            return position >= 0 && position < mItems.size() && mItems.get(position).isHeader;
        }


        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v;
            // A recycled view is reused only when its tag marks it as a dropdown row; newly
            // inflated rows get that tag right away.
            if (convertView != null && convertView.getTag().toString().equals("DROPDOWN")) {
                v = convertView;
            } else {
                v = getLayoutInflater().inflate(R.layout.explore_spinner_dropdown_item, parent, false);
                v.setTag("DROPDOWN");
            }

            TextView headerTextView = v.findViewById(R.id.text_header);
            View headerUnderline = v.findViewById(R.id.header_underline);
            TextView normalTextView = v.findViewById(android.R.id.text1);

            if (isHeader(position)) {
                headerTextView.setText(getTitle(position));
                headerTextView.setVisibility(View.VISIBLE);
                normalTextView.setVisibility(View.GONE);
                headerUnderline.setVisibility(View.VISIBLE);
            } else {
                headerTextView.setVisibility(View.GONE);
                normalTextView.setVisibility(View.VISIBLE);
                headerUnderline.setVisibility(View.GONE);
                setUpNormalDropdownView(position, normalTextView);
            }

            return v;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // The same tag check keeps the closed-spinner layout separate from the dropdown
            // layout.
            if (convertView != null && convertView.getTag().toString().equals("NON_DROPDOWN")) {
                v = convertView;
            } else {
                v = getLayoutInflater().inflate(R.layout.explore_spinner_nondropdown_item, parent, false);
                v.setTag("NON_DROPDOWN");
            }
            TextView tv = (TextView) v.findViewById(android.R.id.text1);
            tv.setText(getTitle(position));
            return v;
        }

        private String getTitle(int position) {
            return position >= 0 && position < mItems.size() ? mItems.get(position).title : "";
        }

        private int getColor(int position) {
            return position >= 0 && position < mItems.size() ? mItems.get(position).color : 0;
        }

        private void setUpNormalDropdownView(int position, TextView textView) {
            textView.setText(getTitle(position));
            // Index 2 of getCompoundDrawables is the right-hand drawable, where the color dot is
            // placed.
            ShapeDrawable swatch = (ShapeDrawable) textView.getCompoundDrawables()[2];
            int color = getColor(position);
            // A color of 0 means "no dot"; every item added by onTagMetadataLoaded has color 0, so
            // that spinner shows no dots.
            if (color == 0) {
                // do not display swatch
                if (swatch != null) {
                    textView.setCompoundDrawables(null, null, null, null);
                }
            } else {
                // The dot size is read from resources the first time a dot is needed and then
                // reused.
                if (mDotSize == 0) {
                    mDotSize = getResources().getDimensionPixelSize(R.dimen.explore_dot_size);
                }
                if (swatch == null) {
                    swatch = new ShapeDrawable(new OvalShape());
                    swatch.setIntrinsicWidth(mDotSize);
                    swatch.setIntrinsicHeight(mDotSize);
                    swatch.getPaint().setStyle(Paint.Style.FILL);
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, swatch, null);
                }
                // An existing dot drawable is only recolored, which avoids creating a new drawable
                // for each recycled row.
                swatch.getPaint().setColor(color);
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returns false because header rows are disabled, as reported by isEnabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return !isHeader(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, since items have no other stable key.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // A single view type tells the spinner it may hand back views from either layout,
            // which is why the tag checks above are needed.
            return 1;
        }
    }

    /**
     * Represents an item in the ExploreSpinner.
     */
    private class ExploreSpinnerItem {
        boolean isHeader = false;
        String tag;
        String title;
        boolean indented = false;

        int color;

        /**
         * Stores the values exactly as given; addItem always passes false for isHeaderVal.
         */
        ExploreSpinnerItem(boolean isHeaderVal, String tagVal, String titleVal, boolean indentedVal, int colorVal) {
            isHeader = isHeaderVal;
            tag = tagVal;
            title = titleVal;
            indented = indentedVal;
            color = colorVal;
        }
    }

}
