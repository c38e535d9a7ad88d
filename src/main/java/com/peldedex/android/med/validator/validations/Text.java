/*
 * Rule that passes only when the input exactly equals a fixed string.
 */
package com.peldedex.android.med.validator.validations;

import android.content.Context;

import com.peldedex.android.med.R;

public class Text extends BaseValidation {

    private String value;

    private Text(Context context, String value) {
        super(context);

        this.value = value;
    }

    public static Validation build(Context context, String value) {
        return new Text(context, value);
    }

    @Override
    public String getErrorMessage() {
        // The expected value is formatted into the error text.
        return mContext.getString(R.string.field_equals_warning, value);
    }

    @Override
    public boolean isValid(String value) {
        try {
            // Equality is exact and case-sensitive. A null input throws here, is caught, and
            // yields false.
            return value.equals(this.value);
        } catch (Exception ignored) { }

        return false;
    }

}
