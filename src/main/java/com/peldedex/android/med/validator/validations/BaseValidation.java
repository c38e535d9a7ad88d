/*
 * Shared base that holds the Context subclasses use to load their error strings.
 */
package com.peldedex.android.med.validator.validations;

import android.content.Context;

abstract class BaseValidation implements Validation {

    protected Context mContext;

    protected BaseValidation(Context context) {
        mContext = context;
    }

}
