package com.peldedex.android.med.io;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.peldedex.android.med.io.model.Doctor;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Handler class that uses GSON to parse the doctors (the doctors search and detail).
 */
public class DoctorsHandler extends JSONHandler {

    private ArrayList<Doctor> mDoctors = new ArrayList<>();

    public DoctorsHandler(Context context) {
        super(context);
    }

    public ArrayList<Doctor> getDoctors() {
        return mDoctors;
    }

    @Override
    public void process(JsonElement element) {
        Collections.addAll(mDoctors, new Gson().fromJson(element, Doctor[].class));
    }

    @Override
    public void makeContentProviderOperations(ArrayList<ContentProviderOperation> list) {
        // Only kept in memory; nothing is written to the provider.
    }
}
