/*
 * Stand-in for Google Fit's Bucket (Google Fit needs Google Play services): the aggregated data
 * sets of one span of time of a read.
 */
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;

public final class Bucket {

    private final List<DataSet> mDataSets;

    public Bucket(List<DataSet> dataSets) {
        mDataSets = dataSets;
    }

    public List<DataSet> getDataSets() {
        return Collections.unmodifiableList(mDataSets);
    }
}
