package com.peldedex.android.med.io;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.peldedex.android.med.io.model.Diagnosis;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Handler class that uses GSON to parse the diagnosis list.
 */
public class DiagnosisHandler extends JSONHandler {

    private ArrayList<Diagnosis> mDiagnosis = new ArrayList<>();

    public DiagnosisHandler(Context context) {
        super(context);
    }

    public ArrayList<Diagnosis> getDiagnosis() {
        return mDiagnosis;
    }

    @Override
    public void process(JsonElement element) {
        Collections.addAll(mDiagnosis, new Gson().fromJson(element, Diagnosis[].class));
    }

    @Override
    public void makeContentProviderOperations(ArrayList<ContentProviderOperation> list) {
        // Only kept in memory; nothing is written to the provider.
    }
}
