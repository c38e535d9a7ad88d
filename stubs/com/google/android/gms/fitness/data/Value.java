/*
 * Stand-in for Google Fit's Value (Google Fit needs Google Play services): the whole-number value
 * of one field of a data point, unset until setInt.
 */
package com.google.android.gms.fitness.data;

public final class Value {

    private Integer mValue;

    Value() {
    }

    public void setInt(int value) {
        mValue = value;
    }

    public int asInt() {
        if (mValue == null) {
            throw new IllegalStateException("Value is not set");
        }
        return mValue;
    }

    @Override
    public String toString() {
        return mValue == null ? "unset" : String.valueOf(mValue);
    }
}
