/*
 * Collects search suggestion strings from a JSON array and turns them into provider operations
 * that clear the suggestion table and then insert each string as the first text column. Strings
 * from every process call are kept, and makeContentProviderOperations builds its batch from all of
 * them.
 */
package com.peldedex.android.med.io;

import android.app.SearchManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.peldedex.android.med.provider.WalletContract;

import java.util.ArrayList;

/**
 * Parses the search suggestions, an array of strings, which replace the stored ones.
 */
public class SearchSuggestHandler extends JSONHandler {

    /**
     * Strings from each process call are added here and none are removed, so repeated strings
     * become repeated rows.
     */
    private ArrayList<String> mSuggestions = new ArrayList<>();

    public SearchSuggestHandler(Context context) {
        super(context);
    }

    @Override
    public void process(JsonElement element) {
        for (JsonElement suggestion : element.getAsJsonArray()) {
            mSuggestions.add(suggestion.getAsString());
        }
    }

    @Override
    public void makeContentProviderOperations(ArrayList<ContentProviderOperation> list) {
        // With no strings, the batch gets neither the delete nor any insert, and the stored
        // suggestions stay as they are.
        if (mSuggestions.isEmpty())
            return;
        Uri uri = WalletContract.addCallerIsSyncAdapterParameter(WalletContract.SearchSuggest.CONTENT_URI);
        // The delete comes before the inserts, so applying the list in order replaces the stored
        // suggestions instead of adding to them.
        list.add(ContentProviderOperation.newDelete(uri).build());
        for (String suggestion : mSuggestions) {
            list.add(ContentProviderOperation.newInsert(uri)
                    .withValue(SearchManager.SUGGEST_COLUMN_TEXT_1, suggestion)
                    .build());
        }
    }
}
