/*
 * Stand-in for Google Fit's SensorsApi (Google Fit needs Google Play services): hands on to the
 * device's step counter (android.hardware.SensorManager, Sensor.TYPE_STEP_COUNTER). It is the raw
 * source of TYPE_STEP_COUNT_CUMULATIVE when the device has one, and a listener added for it gets a
 * data point with the count of steps of each reading.
 */
package com.google.android.gms.fitness;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.fitness.result.DataSourcesResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SensorsApi {

    private final Map<OnDataPointListener, SensorEventListener> mListeners = new HashMap<>();

    SensorsApi() {
    }

    private static SensorManager sensorManager(GoogleApiClient client) {
        return (SensorManager) client.getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    private static Sensor stepCounter(GoogleApiClient client) {
        SensorManager manager = sensorManager(client);
        return manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    }

    /**
     * Only the device's own step counter can be found, as a raw cumulative step source, while the
     * real API also lists other sources and data types, such as derived step counts.
     */
    public PendingResult<DataSourcesResult> findDataSources(GoogleApiClient client, DataSourcesRequest request) {
        List<DataSource> found = new ArrayList<>();
        Sensor sensor = stepCounter(client);
        if (sensor != null && request.getDataTypes().contains(DataType.TYPE_STEP_COUNT_CUMULATIVE)
                && (request.getDataSourceTypes().isEmpty()
                || request.getDataSourceTypes().contains(DataSource.TYPE_RAW))) {
            found.add(new DataSource.Builder()
                    .setDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE)
                    .setStreamName(sensor.getName())
                    .setType(DataSource.TYPE_RAW)
                    .build());
        }
        return new PendingResult<>(new DataSourcesResult(new Status(CommonStatusCodes.SUCCESS), found));
    }

    public PendingResult<Status> add(GoogleApiClient client, SensorRequest request,
                                     final OnDataPointListener listener) {
        Sensor sensor = stepCounter(client);
        final DataSource source = request.getDataSource();
        // Any source other than the step counter's cumulative count is refused, where the real API
        // can stream the other sources it finds.
        if (sensor == null || source == null || source.getDataType() != DataType.TYPE_STEP_COUNT_CUMULATIVE) {
            return new PendingResult<>(new Status(CommonStatusCodes.ERROR, "No such data source"));
        }
        SensorEventListener sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                long now = System.currentTimeMillis();
                DataPoint dataPoint = new DataPoint(source).setTimeInterval(now, now, TimeUnit.MILLISECONDS);
                dataPoint.getValue(Field.FIELD_STEPS).setInt((int) event.values[0]);
                listener.onDataPoint(dataPoint);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        synchronized (mListeners) {
            mListeners.put(listener, sensorListener);
        }
        sensorManager(client).registerListener(sensorListener, sensor,
                (int) request.getSamplingRate(TimeUnit.MICROSECONDS));
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    /** Removes the listener; one that was not added leaves nothing to remove, which succeeds too. */
    public PendingResult<Status> remove(GoogleApiClient client, OnDataPointListener listener) {
        SensorEventListener sensorListener;
        synchronized (mListeners) {
            sensorListener = mListeners.remove(listener);
        }
        if (sensorListener != null) {
            sensorManager(client).unregisterListener(sensorListener);
        }
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }
}
