package com.peldedex.android.med.io;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.peldedex.android.med.io.model.Nutrition;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Handler class that uses GSON to parse the nutrition search hits.
 */
public class NutritionsHandler extends JSONHandler {

    private ArrayList<Nutrition> mNutritions = new ArrayList<>();

    public NutritionsHandler(Context context) {
        super(context);
    }

    public ArrayList<Nutrition> getNutritions() {
        return mNutritions;
    }

    @Override
    public void process(JsonElement element) {
        Collections.addAll(mNutritions, new Gson().fromJson(element, Nutrition[].class));
    }

    @Override
    public void makeContentProviderOperations(ArrayList<ContentProviderOperation> list) {
        // Only kept in memory; nothing is written to the provider.
    }
}
