/*
 * Stand-in for Google Fit's SensorRequest (Google Fit needs Google Play services): which source's
 * readings a listener wants, and how often.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class SensorRequest {

    private final DataSource mDataSource;
    private final DataType mDataType;
    private final long mSamplingMicros;

    private SensorRequest(DataSource dataSource, DataType dataType, long samplingMicros) {
        mDataSource = dataSource;
        mDataType = dataType;
        mSamplingMicros = samplingMicros;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public DataType getDataType() {
        return mDataType;
    }

    public long getSamplingRate(TimeUnit unit) {
        return unit.convert(mSamplingMicros, TimeUnit.MICROSECONDS);
    }

    public static final class Builder {
        private DataSource mDataSource;
        private DataType mDataType;
        private long mSamplingMicros;

        public Builder setDataSource(DataSource dataSource) {
            mDataSource = dataSource;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            mDataType = dataType;
            return this;
        }

        public Builder setSamplingRate(long interval, TimeUnit unit) {
            mSamplingMicros = unit.toMicros(interval);
            return this;
        }

        /**
         * Builds even with neither a data source nor a data type, which the real builder refuses;
         * SensorsApi.add then answers with an error status.
         */
        public SensorRequest build() {
            return new SensorRequest(mDataSource, mDataType, mSamplingMicros);
        }
    }
}
