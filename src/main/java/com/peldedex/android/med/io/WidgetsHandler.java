/*
 * Reads the dashboard's report kinds from a JSON array, keyed by tag, and emits one widgets-table
 * insert for each. Unlike the other handlers here, it writes no tag links, issues no delete and
 * stores no data count.
 */
package com.peldedex.android.med.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.peldedex.android.med.io.model.Widget;
import com.peldedex.android.med.provider.WalletContract;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handler class that uses GSON to parse the kinds of report the dashboard offers.
 */
public class WidgetsHandler extends JSONHandler {

    /**
     * Keyed by tag, so when two widgets share a tag only the last one read is written.
     */
    private HashMap<String, Widget> mWidgets = new HashMap<>();

    public WidgetsHandler(Context context) {
        super(context);
    }

    @Override
    public void process(JsonElement element) {
        for (Widget widget : new Gson().fromJson(element, Widget[].class)) {
            mWidgets.put(widget.tag, widget);
        }
    }

    @Override
    public void makeContentProviderOperations(ArrayList<ContentProviderOperation> list) {
        Uri uri = WalletContract.addCallerIsSyncAdapterParameter(WalletContract.Widgets.buildWidgetsUri());

        for (Widget widget : mWidgets.values()) {
            // Each of the two colors is stored as 0 when null, and is otherwise parsed by
            // Color.parseColor, which throws on text it cannot read and so stops the batch from
            // being built.
            list.add(ContentProviderOperation.newInsert(uri)
                    .withValue("widget_id", widget.tag)
                    .withValue("widget_category", widget.category)
                    .withValue("widget_name", widget.name)
                    .withValue("widget_order_in_category", widget.order_in_category)
                    .withValue("widget_color", widget.color == null ? 0 : Color.parseColor(widget.color))
                    .withValue("widget_text_color", widget.text_color == null ? 0 : Color.parseColor(widget.text_color))
                    .withValue("widget_abstract", widget._abstract)
                    .withValue("widget_icon", widget.icon)
                    .build());
        }
    }
}
