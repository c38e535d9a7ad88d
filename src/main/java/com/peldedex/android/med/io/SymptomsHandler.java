/*
 * Gathers symptom records from a JSON array or a Firebase snapshot into one in-memory list that
 * callers read through getSymptoms. Unlike the other handlers it writes nothing to the content
 * provider. Entries are appended with no check for duplicates, so every process call makes the
 * list longer.
 */
package com.peldedex.android.med.io;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.peldedex.android.med.io.model.Symptom;
import com.peldedex.android.med.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Handler class that uses GSON to parse the symptom data.
 */
public class SymptomsHandler extends JSONHandler {
    private static final String TAG = LogUtils.makeLogTag(SymptomsHandler.class);

    private ArrayList<Symptom> mSymptoms = new ArrayList<>();

    public SymptomsHandler(Context context) {
        super(context);
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller show up here too.
     */
    public ArrayList<Symptom> getSymptoms() {
        return mSymptoms;
    }

    @Override
    public void process(JsonElement element) {
        Gson gson = new Gson();
        Symptom[] symptoms = gson.fromJson(element, Symptom[].class);
        Collections.addAll(mSymptoms, symptoms);
    }

    @Override
    public void process(DataSnapshot dataSnapshot) {
        for (DataSnapshot child:dataSnapshot.getChildren()) {
            Symptom symptom = child.getValue(Symptom.class);
            // Children that convert to null are skipped.
            if (symptom != null) {
                mSymptoms.add(symptom);
            }
        }
    }

    @Override
    public void makeContentProviderOperations(ArrayList<ContentProviderOperation> list) {
        // Symptoms are only kept in memory; nothing is written to the provider.
    }
}
