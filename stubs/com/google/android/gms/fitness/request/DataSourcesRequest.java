/*
 * Stand-in for Google Fit's DataSourcesRequest (Google Fit needs Google Play services): the data
 * types and kinds of source (raw, derived) a search for data sources asks for.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DataSourcesRequest {

    private final List<DataType> mDataTypes;
    private final List<Integer> mSourceTypes;

    private DataSourcesRequest(List<DataType> dataTypes, List<Integer> sourceTypes) {
        mDataTypes = dataTypes;
        mSourceTypes = sourceTypes;
    }

    public List<DataType> getDataTypes() {
        return mDataTypes;
    }

    public List<Integer> getDataSourceTypes() {
        return mSourceTypes;
    }

    public static final class Builder {
        private List<DataType> mDataTypes = new ArrayList<>();
        private final List<Integer> mSourceTypes = new ArrayList<>();

        public Builder setDataTypes(DataType... dataTypes) {
            mDataTypes = Arrays.asList(dataTypes);
            return this;
        }

        public Builder setDataSourceTypes(int... sourceTypes) {
            mSourceTypes.clear();
            for (int type : sourceTypes) {
                mSourceTypes.add(type);
            }
            return this;
        }

        /**
         * Builds even with no data types, which the real builder refuses with an exception;
         * findDataSources then finds nothing.
         */
        public DataSourcesRequest build() {
            return new DataSourcesRequest(mDataTypes, mSourceTypes);
        }
    }
}
