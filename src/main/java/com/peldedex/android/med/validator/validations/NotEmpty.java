/*
 * A rule built through build(context) that fails null, empty and blank text with the context's
 * not-empty message.
 */
package com.peldedex.android.med.validator.validations;

import android.content.Context;
import android.text.TextUtils;

import com.peldedex.android.med.R;

/**
 * Passes when the text has at least one character other than white space.
 */
public class NotEmpty extends BaseValidation {

    private NotEmpty(Context context) {
        super(context);
    }

    public static Validation build(Context context) {
        return new NotEmpty(context);
    }

    @Override
    public String getErrorMessage() {
        return mContext.getString(R.string.field_not_empty_error);
    }

    @Override
    public boolean isValid(String value) {
        // The first test keeps trim() off a null value. The second fails text such as "   ", which
        // trims to empty.
        return !TextUtils.isEmpty(value) && !TextUtils.isEmpty(value.trim());
    }

}
