/*
 * Stand-in for Google Fit's DataReadRequest (Google Fit needs Google Play services): a read of the
 * stored history of one data type over a span of time, summed into buckets of a fixed length.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class DataReadRequest {

    private final DataType mInputType;
    private final DataType mOutputType;
    private final long mBucketMillis;
    private final long mStartMillis;
    private final long mEndMillis;

    private DataReadRequest(Builder builder) {
        mInputType = builder.mInputType;
        mOutputType = builder.mOutputType;
        mBucketMillis = builder.mBucketMillis;
        mStartMillis = builder.mStartMillis;
        mEndMillis = builder.mEndMillis;
    }

    public DataType getInputType() {
        return mInputType;
    }

    public DataType getOutputType() {
        return mOutputType;
    }

    public long getBucketDuration(TimeUnit unit) {
        return unit.convert(mBucketMillis, TimeUnit.MILLISECONDS);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(mStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private DataType mInputType;
        private DataType mOutputType;
        private long mBucketMillis;
        private long mStartMillis;
        private long mEndMillis;

        /**
         * A second call replaces the first pair, while the real builder adds each aggregation to
         * the request.
         */
        public Builder aggregate(DataType inputType, DataType outputType) {
            mInputType = inputType;
            mOutputType = outputType;
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            mBucketMillis = unit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            mStartMillis = unit.toMillis(start);
            mEndMillis = unit.toMillis(end);
            return this;
        }

        /**
         * Builds without checks, where the real builder throws when the time range is not set or
         * not valid.
         */
        public DataReadRequest build() {
            return new DataReadRequest(this);
        }
    }
}
