/*
 * Stand-in for Google Fit's RecordingApi (Google Fit needs Google Play services): keeps the data
 * types the app has subscribed to.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class RecordingApi {

    private final Set<DataType> mSubscriptions = new CopyOnWriteArraySet<>();

    RecordingApi() {
    }

    /**
     * The type is only remembered: unlike the real API, a subscription records no data, so
     * HistoryApi's reads find only what insertData added.
     */
    public PendingResult<Status> subscribe(GoogleApiClient client, DataType dataType) {
        return new PendingResult<>(new Status(mSubscriptions.add(dataType)
                ? CommonStatusCodes.SUCCESS : FitnessStatusCodes.SUCCESS_ALREADY_SUBSCRIBED));
    }

    public PendingResult<Status> unsubscribe(GoogleApiClient client, DataType dataType) {
        mSubscriptions.remove(dataType);
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }
}
