/*
 * Rule that passes only when a string is strictly longer than the configured length.
 */
package com.peldedex.android.med.validator.validations;

import android.content.Context;

import com.peldedex.android.med.R;

public class Greater extends BaseValidation {

    private int length;

    private Greater(Context context, int length) {
        super(context);

        this.length = length;
    }

    /**
     * The constructor is private, so instances are made only here and returned as the Validation
     * type.
     */
    public static Validation build(Context context, int length) {
        return new Greater(context, length);
    }

    @Override
    public String getErrorMessage() {
        return mContext.getString(R.string.field_greater_error, length);
    }

    @Override
    public boolean isValid(String value) {
        try {
            // The comparison is strict: with length 3, "abc" fails and "abcd" passes.
            return value.length() > length;
        } catch (NumberFormatException ignored) {}

        return false;
    }

}
