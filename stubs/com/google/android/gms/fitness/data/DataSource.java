/*
 * Stand-in for Google Fit's DataSource (Google Fit needs Google Play services): where fitness data
 * comes from, a sensor (raw) or an app's own computation (derived).
 */
package com.google.android.gms.fitness.data;

import android.content.Context;

public final class DataSource {

    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private final DataType mDataType;
    private final int mType;
    private final String mPackageName;
    private final String mStreamName;

    private DataSource(DataType dataType, int type, String packageName, String streamName) {
        mDataType = dataType;
        mType = type;
        mPackageName = packageName;
        mStreamName = streamName;
    }

    public DataType getDataType() {
        return mDataType;
    }

    public int getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "DataSource{" + (mType == TYPE_RAW ? "raw" : "derived") + ":" + mDataType.getName()
                + ":" + mPackageName + ":" + mStreamName + "}";
    }

    public static final class Builder {
        private DataType mDataType;
        private int mType = TYPE_RAW;
        private String mPackageName = "";
        private String mStreamName = "";

        public Builder setAppPackageName(Context context) {
            mPackageName = context.getPackageName();
            return this;
        }

        public Builder setDataType(DataType dataType) {
            mDataType = dataType;
            return this;
        }

        public Builder setStreamName(String streamName) {
            mStreamName = streamName;
            return this;
        }

        public Builder setType(int type) {
            mType = type;
            return this;
        }

        /**
         * Builds without checks, while the real builder throws IllegalStateException when no data
         * type is set; here the type also defaults to TYPE_RAW.
         */
        public DataSource build() {
            return new DataSource(mDataType, mType, mPackageName, mStreamName);
        }
    }
}
