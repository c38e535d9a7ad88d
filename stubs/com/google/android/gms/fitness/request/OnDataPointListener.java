/*
 * Stand-in for Google Fit's OnDataPointListener (Google Fit needs Google Play services): what the
 * sensor stand-in tells of each reading.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataPoint;

public interface OnDataPointListener {

    void onDataPoint(DataPoint dataPoint);
}
