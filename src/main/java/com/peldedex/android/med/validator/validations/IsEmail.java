/*
 * A rule built through build(context) that passes only a non-null text matching the platform's
 * email pattern.
 */
package com.peldedex.android.med.validator.validations;

import android.content.Context;
import android.util.Patterns;

import com.peldedex.android.med.R;

/**
 * Passes when the text is an email address.
 */
public class IsEmail extends BaseValidation {

    private IsEmail(Context context) {
        super(context);
    }

    public static Validation build(Context context) {
        return new IsEmail(context);
    }

    @Override
    public String getErrorMessage() {
        return mContext.getString(R.string.field_email_error);
    }

    @Override
    public boolean isValid(String value) {
        return value != null && Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

}
