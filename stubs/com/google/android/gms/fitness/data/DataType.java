/*
 * Stand-in for Google Fit's DataType (Google Fit needs Google Play services): the kinds of fitness
 * data the app asks for, each with its fields.
 */
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DataType {

    public static final DataType TYPE_STEP_COUNT_CUMULATIVE =
            new DataType("com.google.step_count.cumulative", Field.FIELD_STEPS);
    public static final DataType TYPE_STEP_COUNT_DELTA =
            new DataType("com.google.step_count.delta", Field.FIELD_STEPS);
    public static final DataType TYPE_STEP_COUNT_CADENCE =
            new DataType("com.google.step_count.cadence", new Field("rpm"));
    public static final DataType TYPE_DISTANCE_DELTA =
            new DataType("com.google.distance.delta", new Field("distance"));
    public static final DataType TYPE_LOCATION_TRACK =
            new DataType("com.google.location.track", new Field("latitude"), new Field("longitude"));
    /** The sum of step counts over a span of time. */
    public static final DataType AGGREGATE_STEP_COUNT_DELTA = TYPE_STEP_COUNT_DELTA;

    private final String mName;
    private final List<Field> mFields;

    private DataType(String name, Field... fields) {
        mName = name;
        mFields = Collections.unmodifiableList(Arrays.asList(fields));
    }

    public String getName() {
        return mName;
    }

    public List<Field> getFields() {
        return mFields;
    }

    @Override
    public String toString() {
        return "DataType{" + mName + mFields + "}";
    }
}
