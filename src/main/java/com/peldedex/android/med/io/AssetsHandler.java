package com.peldedex.android.med.io;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.peldedex.android.med.io.model.Asset;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Handler class that uses GSON to parse the assets of a service (the assets endpoint).
 */
public class AssetsHandler extends JSONHandler {

    private ArrayList<Asset> mAssets = new ArrayList<>();

    public AssetsHandler(Context context) {
        super(context);
    }

    public ArrayList<Asset> getAssets() {
        return mAssets;
    }

    @Override
    public void process(JsonElement element) {
        Collections.addAll(mAssets, new Gson().fromJson(element, Asset[].class));
    }

    @Override
    public void makeContentProviderOperations(ArrayList<ContentProviderOperation> list) {
        // Only kept in memory; nothing is written to the provider.
    }
}
