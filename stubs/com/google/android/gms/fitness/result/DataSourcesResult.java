/*
 * Stand-in for Google Fit's DataSourcesResult (Google Fit needs Google Play services): the data
 * sources a search found.
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSource;

import java.util.List;

public final class DataSourcesResult implements Result {

    private final Status mStatus;
    private final List<DataSource> mDataSources;

    public DataSourcesResult(Status status, List<DataSource> dataSources) {
        mStatus = status;
        mDataSources = dataSources;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    public List<DataSource> getDataSources() {
        return mDataSources;
    }
}
