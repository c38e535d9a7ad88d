/*
 * Gathers reports from JSON or from a realtime database snapshot, keyed by report id. Each report
 * becomes provider operations: an insert for its widget row, then a delete of its tag links
 * followed by one insert per tag id. Every operation's URI is marked as a sync adapter call.
 */
package com.peldedex.android.med.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.google.firebase.database.DataSnapshot;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.peldedex.android.med.io.model.Report;
import com.peldedex.android.med.io.model.Tag;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.PrefUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handler class that uses GSON to parse the dashboard's reports.
 */
public class ReportsHandler extends JSONHandler {

    /**
     * Keyed by report id, so a repeated id keeps only its last report.
     */
    private HashMap<String, Report> mReports = new HashMap<>();
    /** Handed on like to the other handlers; a report keeps its tag ids as they come. */
    private HashMap<String, Tag> mTagMap = null;

    public ReportsHandler(Context context) {
        super(context);
    }

    @Override
    public void process(JsonElement element) {
        for (Report report : new Gson().fromJson(element, Report[].class)) {
            mReports.put(report.report, report);
        }
        // Only the JSON path records a count: the number of distinct report ids held so far,
        // across every call.
        PrefUtils.setDataCount(mContext, "reports", mReports.size());
    }

    @Override
    public void process(DataSnapshot dataSnapshot) {
        for (DataSnapshot child : dataSnapshot.getChildren()) {
            Report report = child.getValue(Report.class);
            // A child with no value maps to null and is skipped.
            if (report != null) {
                mReports.put(report.report, report);
            }
        }
    }

    public void setTagMap(HashMap<String, Tag> tagMap) {
        mTagMap = tagMap;
    }

    @Override
    public void makeContentProviderOperations(ArrayList<ContentProviderOperation> list) {
        Uri uri = WalletContract.addCallerIsSyncAdapterParameter(WalletContract.Reports.buildReportsUri(mContext));

        for (Report report : mReports.values()) {
            list.add(ContentProviderOperation.newInsert(uri)
                    .withValue("widget_id", report.report)
                    .withValue("widget_name", report.name)
                    .withValue("widget_tags", report.tagsString)
                    .withValue("widget_order", report.order)
                    .withValue("widget_interval", report.interval)
                    .build());

            Uri tagsUri = WalletContract.addCallerIsSyncAdapterParameter(WalletContract.Reports.buildTagsDirUri(report.report));
            // Deleting first makes the links match the current tag list instead of adding to the
            // old ones.
            list.add(ContentProviderOperation.newDelete(tagsUri).build());
            // tagsString is split on commas, so "3,7" gives links to tags 3 and 7; a null string
            // leaves the report with no links.
            if (report.tagsString != null) {
                for (String tag : report.tagsString.split(",")) {
                    list.add(ContentProviderOperation.newInsert(tagsUri)
                            .withValue("widget_id", report.report)
                            .withValue("tag_id", tag)
                            .build());
                }
            }
        }
    }
}
