/*
 * Checked exception carrying a validation message and the EditText that failed, so the form can
 * focus that field.
 */
package com.peldedex.android.med.validator;

import android.widget.EditText;

public class FieldValidationException extends Exception {

    private EditText mTextView;

    public FieldValidationException(String message, EditText textView) {
        super(message);

        mTextView = textView;
    }

    public EditText getTextView() {
        return mTextView;
    }

}
