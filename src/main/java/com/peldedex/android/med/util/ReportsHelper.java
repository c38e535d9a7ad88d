/*
 * Stores report widget definitions in the app's content provider and builds the views that the
 * dashboard cards show. The read methods turn rows from the reports URI into Report objects
 * through the column indexes in ReportsQuery. insertReport reads any saved row first, then queues
 * the report write, a delete of its tag rows and one insert per tag on an AsyncQueryHandler, so
 * these writes finish after the method returns. deleteReport also removes the report from the
 * signed-in user's Firebase tree. The widget builders return views filled from fixed sample values
 * or from ChartUtils data, and the chart methods load that data on a background task.
 */
package com.peldedex.android.med.util;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Report;
import com.peldedex.android.med.io.model.Trx;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.sync.userdata.UserDataSyncHelperFactory;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PieChartView;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

/**
 * Every provider call, resource lookup and view it creates uses the context given to the
 * constructor.
 */
public class ReportsHelper {
    private static final String TAG = makeLogTag(ReportsHelper.class);
    private final Context mContext;
    private FirebaseAuth mAuth;
    /**
     * Root of the Firebase tree; deleteReport is the only method that uses it and mAuth.
     */
    private DatabaseReference mDatabase;

    public ReportsHelper(Context mContext) {
        this.mContext = mContext;

        // Initialize Firebase auth and database
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Returns one Report per row, sorted by "widget_order_in_category", or an empty list when the
     * table has no rows. Only id, name, tags, order and interval are copied from each row.
     */
    public List<Report> getReports() {
        List<Report> reports = new ArrayList<>();

        Uri uri = WalletContract.Reports.buildReportsUri(mContext);

        Cursor cursor = mContext.getContentResolver().query(uri, ReportsQuery.PROJECTION, null, null, "widget_order_in_category");

        // The index constants must match the PROJECTION order, or the getters return the wrong
        // columns.
        while (cursor.moveToNext()) {
            String reportId = cursor.getString(ReportsQuery.WIDGET_ID);
            String reportName = cursor.getString(ReportsQuery.WIDGET_NAME);
            String tagString = cursor.getString(ReportsQuery.WIDGET_TAGS);
            int widgetOrder = cursor.getInt(ReportsQuery.WIDGET_ORDER);
            int widgetInterval = cursor.getInt(ReportsQuery.WIDGET_INTERVAL);

            Report report = new Report();
            report.report = reportId;
            report.name = reportName;
            report.order = widgetOrder;
            report.interval = widgetInterval;
            report.tagsString = tagString;
            reports.add(report);
        }
        cursor.close();

        return reports;
    }

    /**
     * Returns the report whose widget_id equals s, or null when no row matches. With a null s no
     * filter is applied, so the first row the provider returns comes back.
     */
    public Report getReport(String s) {
        Uri uri = WalletContract.Reports.buildReportsUri(mContext);

        String selection = null;
        String[] selectionArgs = null;
        if (s != null) {
            selection = "reports.widget_id = ?";
            selectionArgs = new String[]{s};
        }

        Cursor cursor = mContext.getContentResolver().query(uri, ReportsQuery.PROJECTION, selection, selectionArgs, null);

        Report report = null;

        if (cursor.moveToNext()) {
            String rId = cursor.getString(ReportsQuery.WIDGET_ID);
            String reportName = cursor.getString(ReportsQuery.WIDGET_NAME);
            int color = cursor.getInt(ReportsQuery.WIDGET_COLOR);
            String iconImageUri = cursor.getString(ReportsQuery.WIDGET_ICON_IMAGE_URL);
            int widgetOrder = cursor.getInt(ReportsQuery.WIDGET_ORDER);
            int interval = cursor.getInt(ReportsQuery.WIDGET_INTERVAL);
            String tagsString = cursor.getString(ReportsQuery.WIDGET_TAGS);

            // The cursor is closed in both branches because the values are copied out before the
            // Report is built.
            cursor.close();

            report = new Report();
            report.report = rId;
            report.name = reportName;
            report.order = widgetOrder;
            report.interval = interval;
            report.tagsString = tagsString;
        } else {
            cursor.close();
        }

        return report;
    }

    /**
     * Same as the four-argument form with no hidden tag.
     */
    public void insertReport(Report report, boolean edit, boolean sync) {
        insertReport(report, null, edit, sync);
    }

    /**
     * Writes the report, then rewrites its tag rows from the merged tag string. With sync false,
     * observers of the reports URI are notified directly; with sync true, the user-data sync
     * helper for "reports" is run instead.
     */
    public void insertReport(Report report, String hiddenTagId, boolean edit, boolean sync) {
        LOGD(TAG, "insertReport  id=" + report.report);

        // This synchronous read supplies the saved tags when the incoming report has none, so an
        // edit that leaves tagsString empty keeps the old tags.
        Report existingReport = getReport(report.report);

        // The stored tags are hiddenTagId plus the report's own tags or, when it carries none, the
        // tags already saved under this id. For example, hiddenTagId "h" with tags "a,b" gives
        // "h,a,b", and a null hiddenTagId gives "a,b".
        String tagStrings = hiddenTagId;
        if (!TextUtils.isEmpty(report.tagsString)) {
            tagStrings = hiddenTagId == null ? report.tagsString : hiddenTagId + "," + report.tagsString;
        } else if (existingReport != null && !TextUtils.isEmpty(existingReport.tagsString)) {
            // Merge tags with those of the existing report
            tagStrings = hiddenTagId == null ? existingReport.tagsString : hiddenTagId + "," + existingReport.tagsString;
        }

        Uri uri = WalletContract.Reports.buildReportsUri(mContext);

        // Each start call is queued on the handler's worker thread with token -1 and no cookie,
        // and no callback is overridden, so results are not read.
        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {};

        ContentValues values = new ContentValues();

        // The widget_id column takes the caller's id, so the tag rows below and any later update
        // or delete refer to this same value.
        values.put("widget_id", report.report);
        values.put("widget_name", report.name);
        values.put("widget_tags", tagStrings);
        values.put("widget_order", report.order);
        values.put("widget_interval", report.interval);

        // edit chooses an update of the row matched by widget_id, otherwise a new row is inserted
        // under the same id.
        if (edit) {
            handler.startUpdate(-1, null, uri, values, "widget_id=?", new String[]{report.report});
        } else {
            handler.startInsert(-1, null, uri, values);
        }

        // The delete is queued before the inserts so the tag rows are replaced, not added to
        // whatever the report had before.
        Uri tagsUri = WalletContract.Reports.buildTagsDirUri(report.report);
        // Delete existing tags
        handler.startDelete(-1, null, tagsUri, null, null);

        // split does not drop duplicates, so a tag that appears twice, such as hiddenTagId also in
        // the report's tags, gives two inserts. When tagStrings is null no tag rows are written.
        String[] tags = tagStrings == null ? null : tagStrings.split(",");
        if (tags != null) {
            for (String tagId : tags) {
                ContentValues tagValues = new ContentValues();

                tagValues.put("widget_id", report.report);
                tagValues.put("tag_id", tagId);

                handler.startInsert(-1, null, tagsUri, tagValues);
            }
        }

        // Send a tracking event
        AnalyticsHelper.sendEvent("Widget", edit?"update":"add", report.report, 0L);

        // Records in preferences that the reports changed; clearReports does the same.
        PrefUtils.markReportsUpdated(mContext);

        if (!sync) {
            mContext.getContentResolver().notifyChange(uri, null);
        } else {
            UserDataSyncHelperFactory.buildSyncHelper(mContext, AccountUtils.getActiveAccountName(mContext), "reports").sync();
        }
    }

    /**
     * Queues local deletes of the report row and its tag rows, then removes the copy stored under
     * the current user's id. With no signed-in user only the local rows are deleted.
     */
    public void deleteReport(String reportId) {
        LOGD(TAG, "deleteReport  id=" + reportId);

        // This URI is built for one report id, unlike the plain reports URI used by clearReports.
        Uri uri = WalletContract.Reports.buildReportsUri(mContext, reportId, null);

        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {};

        // Delete Report and its tags
        handler.startDelete(-1, null, uri, null, null);
        handler.startDelete(-1, null, WalletContract.Reports.buildTagsDirUri(reportId), null, null);

        // Remove from database
        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null) {
            String userId = user.getUid();
            mDatabase.child(userId).child("reports").child(reportId).removeValue();
        }

        // Send a tracking event
        AnalyticsHelper.sendEvent("Report", "delete", reportId, 0L);
    }

    /**
     * Removes every report and every report-tag row from the provider. Firebase is not changed and
     * no analytics event is sent.
     */
    public void clearReports() {
        LOGD(TAG, "clearReports");

        Uri uri = WalletContract.Reports.buildReportsUri(mContext);

        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {};

        // Delete all Reports and their tags
        handler.startDelete(-1, null, uri, null, null);
        handler.startDelete(-1, null, WalletContract.Reports.buildTagsDirUri(), null, null);

        PrefUtils.markReportsUpdated(mContext);
    }

    /**
     * Builds a centered text view that shows a fixed amount. compact picks the accent color,
     * otherwise the primary color is used.
     */
    public View getBalanceWidget(boolean compact) {
        TextView balance = new TextView(mContext);
        // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        float textSize = mContext.getResources().getDimension(R.dimen.text_size_large);
        balance.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        String formattedAmount = "Sh 15,000";
        int color = compact ? ContextCompat.getColor(mContext, R.color.theme_accent_3): ContextCompat.getColor(mContext, R.color.theme_primary_1);
        balance.setText(formattedAmount);
        balance.setTextColor(color);
        balance.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        balance.setGravity(Gravity.CENTER_HORIZONTAL);

        return balance;
    }

    /**
     * Builds a vertical list of five sample transactions from the grid_item_trx layout, with a
     * one-pixel divider between rows. Group names, colors and icons come from the tags in the
     * provider.
     */
    public View getListWidget() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        LinearLayout view = new LinearLayout(mContext);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        String[] groups = new String[]{"TYPE_PERSONAL", "TYPE_OTHERS", "TYPE_PERSONAL", "TYPE_OTHERS", "TYPE_PERSONAL",};

        // TagMetadata is built from this tag cursor, and the cursor is closed only after the loop
        // has finished looking up group tags.
        Cursor tagCursor = mContext.getContentResolver().query(WalletContract.Tags.buildTagsUri(), TagMetadata.TagsQuery.PROJECTION, null, null, "tag_order_in_category");
        TagMetadata tagMetadata = new TagMetadata(tagCursor);

        for (int i=0; i<5; i++) {
            Trx item = new Trx();
            item.id = "+i";
            item.title = "Item " + i;
            // Amounts run 1000, 2000, ... 5000 for i = 0..4, and each item carries "TOPIC_INCOME"
            // plus the group taken from groups[i].
            item.amount = 1000*(i+1);
            item.createTime = UIUtils.getCurrentTime(mContext);
            item.tagsString = "TOPIC_INCOME," + groups[i];

            TagMetadata.Tag groupTag = tagMetadata.getTrxGroupTag(item.tagsString.split(","));

            View itemView = inflater.inflate(R.layout.grid_item_trx, null);

            TextView titleView = (TextView) itemView.findViewById(R.id.txt_title);
            titleView.setText(item.title);

            TextView amountView = (TextView) itemView.findViewById(R.id.txt_amount);
            // The sign and the absolute value are formatted separately, so -1500 would show as "-"
            // with 1500.
            String sign = item.amount >= 0 ? "" : "-";
            amountView.setText(mContext.getString(R.string.trx_summary_amount, sign, StringsUtil.formatDouble(item.amount < 0 ? -1 * item.amount : item.amount)));

            TextView dateView = (TextView) itemView.findViewById(R.id.txt_date);
            dateView.setText(TimeUtils.formatHumanFriendlyShortDate(mContext, item.createTime));

            if (groupTag != null) {
                TextView groupTextView = (TextView) itemView.findViewById(R.id.txt_group);
                groupTextView.setText(groupTag.getName());
                groupTextView.setTextColor(groupTag.getColor());
            }
            ImageView groupIconImageView = (ImageView) itemView.findViewById(R.id.img_group);
            if (groupTag != null) {
                // A non-URL icon is treated as a drawable resource name. getIdentifier returns 0
                // when no drawable has that name, so the image is set only for a positive id. A
                // URL icon matches neither branch and the image view is left as inflated.
                if (!TextUtils.isEmpty(groupTag.getIcon()) && !StringsUtil.isURL(groupTag.getIcon())) {
                    final int icon = mContext.getResources().getIdentifier(groupTag.getIcon(), "drawable", mContext.getPackageName());

                    if (icon > 0) {
                        ((ImageView) itemView.findViewById(R.id.img_group)).setImageResource(icon);
                    }
                } else if (TextUtils.isEmpty(groupTag.getIcon())) {
                    // With no icon, a colored badge showing the group's first letter replaces the
                    // image, or "" when the name is empty. If the layout has no txt_group_icon,
                    // only the image background is colored.
                    TextView groupIconTextView = (TextView) itemView.findViewById(R.id.txt_group_icon);
                    if (groupIconTextView != null) {
                        groupIconTextView.setBackgroundResource(R.drawable.bg_tab_item_selected);
                        ((GradientDrawable) groupIconTextView.getBackground().mutate()).setColor(groupTag.getColor());
                        groupIconTextView.setText(groupTag.getName().length() > 0 ? groupTag.getName().substring(0, 1) : "");

                        groupIconImageView.setVisibility(View.GONE);
                        groupIconTextView.setVisibility(View.VISIBLE);
                    } else {
                        groupIconImageView.setBackgroundResource(R.drawable.bg_tab_item_selected);
                        ((GradientDrawable) groupIconImageView.getBackground().mutate()).setColor(groupTag.getColor());
                    }
                }
            } else {
                groupIconImageView.setBackgroundResource(R.drawable.bg_tab_item_selected);
            }

            view.addView(itemView);

            int height = mContext.getResources().getDimensionPixelSize(R.dimen.grid_item_icon_wrapper_height);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            // The divider starts after the icon column. For example, an icon size of 40px and a
            // wrapper height of 16px give a left margin of 40 + 2*16 = 72px.
            params.leftMargin = (mContext.getResources().getDimensionPixelSize(R.dimen.dashboard_added_card_icon_size)) + (2 * height);

            View dividerView = new View(mContext);
            dividerView.setLayoutParams(params);
            dividerView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grid_divider));

            // The divider is skipped after the last row (i == 4), so five rows get four dividers.
            if (i != 4) view.addView(dividerView);
        }
        if (tagCursor != null) tagCursor.close();

        return view;
    }

    /**
     * Builds a row of three equal-width cards, one per payment mode, using fixed labels and
     * values. tags, values and backgrounds are parallel arrays read at the same index, so they
     * must keep the same length.
     */
    public View getModesWidget() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        LinearLayout view = new LinearLayout(mContext);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        String[] tags = new String[]{"Cash", "Bank", "Card"};
        String[] values = new String[]{"15,000", "10,000", "5,000"};
        int[] backgrounds = new int[]{R.color.theme_primary_1, R.color.theme_primary_2, R.color.theme_accent_3};

        for (int i = 0; i < tags.length; i++) {
            View itemView = inflater.inflate(R.layout.summary_item_mode, null);

            TextView tagView = (TextView) itemView.findViewById(R.id.text1);
            TextView valueView = (TextView) itemView.findViewById(R.id.text2);

            tagView.setText(tags[i]);
            valueView.setText(values[i]);
            itemView.setBackgroundColor(ContextCompat.getColor(mContext, backgrounds[i]));

            // Width 0 with weight 1 gives each card an equal share of the row. The 8 margins are
            // raw pixels, not dp.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            params.leftMargin = 8;
            params.rightMargin = 8;

            view.addView(itemView, params);
        }

        return view;
    }

    /**
     * Returns a line chart that can zoom and scroll horizontally and starts with no data.
     * ChartUtils builds the data off the main thread, and onPostExecute applies it on the UI
     * thread.
     */
    public View getLineChartWidget() {
        final LineChartView chart = new LineChartView(mContext);

        chart.setZoomType(ZoomType.HORIZONTAL);
        chart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
        chart.setValueSelectionEnabled(true);

        // The height comes from the card_height_3 dimension, cast from pixels to int; the width
        // fills the parent.
        int height = (int) mContext.getResources().getDimension(R.dimen.card_height_3);
        chart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

        new AsyncTask() {
            @Override
            protected LineChartData doInBackground(Object[] objects) {
                return ChartUtils.generateLineData(mContext);
            }

            @Override
            public void onPostExecute(Object data) {
                chart.setLineChartData((LineChartData) data);
            }
        }.execute();

        return chart;
    }

    /**
     * Unlike the line chart, this one gets pie data at once on the calling thread so it is not
     * empty when shown. A background task then builds the data again and replaces it.
     */
    public View getPieChartWidget() {
        final PieChartView chart = new PieChartView(mContext);
        chart.setValueSelectionEnabled(true);

        int height = (int) mContext.getResources().getDimension(R.dimen.card_height_3);
        chart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

        chart.setPieChartData(ChartUtils.generatePieData(mContext));

        new AsyncTask() {
            @Override
            protected PieChartData doInBackground(Object[] objects) {
                return ChartUtils.generatePieData(mContext);
            }

            @Override
            public void onPostExecute(Object data) {
                chart.setPieChartData((PieChartData) data);
            }
        }.execute();
        return chart;
    }

    /**
     * Column list for reports queries. Each index constant is the position of its column in
     * PROJECTION; for example, WIDGET_TAGS = 9 is the tenth entry, "widget_tags".
     */
    private interface ReportsQuery {
        String[] PROJECTION = {
                "_id",
                "widget_id",
                "widget_name",
                "widget_category",
                "widget_order",
                "widget_interval",
                "widget_color",
                "widget_text_color",
                "widget_icon",
                "widget_tags",
        };

        int _ID = 0;
        int WIDGET_ID = 1;
        int WIDGET_NAME = 2;
        int WIDGET_TAGS = 9;
        int WIDGET_CATEGORY = 3;
        int WIDGET_COLOR = 6;
        int WIDGET_TEXT_COLOR = 7;
        int WIDGET_ICON_IMAGE_URL = 8;
        int WIDGET_ORDER = 4;
        int WIDGET_INTERVAL = 5;
    }
}
