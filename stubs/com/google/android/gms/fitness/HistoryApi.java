/*
 * Stand-in for Google Fit's HistoryApi (Google Fit needs Google Play services): keeps the data
 * points inserted during the process and answers reads from them, summing the steps of the points
 * that end in each bucket, or since local midnight for the daily total.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DailyTotalResult;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class HistoryApi {

    private final List<DataPoint> mStore = new CopyOnWriteArrayList<>();

    HistoryApi() {
    }

    public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        // Points are kept in memory only and are gone with the process, while the real API writes
        // them to the user's fitness history.
        mStore.addAll(dataSet.getDataPoints());
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        List<Bucket> buckets = new ArrayList<>();
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        long step = request.getBucketDuration(TimeUnit.MILLISECONDS);
        for (long from = request.getStartTime(TimeUnit.MILLISECONDS); from < end; from += step) {
            long to = Math.min(from + step, end);
            buckets.add(new Bucket(Collections.singletonList(
                    sum(request.getInputType(), request.getOutputType(), from, to))));
        }
        return new PendingResult<>(new DataReadResult(new Status(CommonStatusCodes.SUCCESS),
                buckets, Collections.<DataSet>emptyList()));
    }

    /**
     * Only points inserted during this process since local midnight are summed, whereas the real
     * daily total also holds steps recorded for the app's subscriptions.
     */
    public PendingResult<DailyTotalResult> readDailyTotal(GoogleApiClient client, DataType dataType) {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        DataSet total = sum(dataType, dataType, midnight.getTimeInMillis(), System.currentTimeMillis() + 1);
        return new PendingResult<>(new DailyTotalResult(new Status(CommonStatusCodes.SUCCESS), total));
    }

    /** A data set of the output type holding the steps of the stored points that end in [from, to). */
    private DataSet sum(DataType inputType, DataType outputType, long from, long to) {
        DataSet dataSet = DataSet.create(new DataSource.Builder()
                .setDataType(outputType)
                .setStreamName("aggregated")
                .setType(DataSource.TYPE_DERIVED)
                .build());
        int steps = 0;
        boolean any = false;
        for (DataPoint point : mStore) {
            long at = point.getEndTime(TimeUnit.MILLISECONDS);
            if (point.getDataType() == inputType && at >= from && at < to) {
                steps += point.getValue(Field.FIELD_STEPS).asInt();
                any = true;
            }
        }
        if (any) {
            DataPoint point = dataSet.createDataPoint().setTimeInterval(from, to, TimeUnit.MILLISECONDS);
            point.getValue(Field.FIELD_STEPS).setInt(steps);
            dataSet.add(point);
        }
        return dataSet;
    }
}
