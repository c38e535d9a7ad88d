/*
 * Rule that passes only when a string has exactly the configured length.
 */
package com.peldedex.android.med.validator.validations;

import android.content.Context;

import com.peldedex.android.med.R;

public class Equal extends BaseValidation {

    private int length;

    private Equal(Context context, int length) {
        super(context);

        this.length = length;
    }

    /**
     * The constructor is private, so instances are made only here and returned as the Validation
     * type.
     */
    public static Validation build(Context context, int length) {
        return new Equal(context, length);
    }

    @Override
    public String getErrorMessage() {
        return mContext.getString(R.string.field_equal_error, length);
    }

    @Override
    public boolean isValid(String value) {
        try {
            // With length 4, "1234" passes and "123" fails.
            return value.length() == length;
        } catch (NumberFormatException ignored) {}

        return false;
    }

}
