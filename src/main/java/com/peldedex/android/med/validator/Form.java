/*
 * Runs every added field's check and, on a thrown validation error, focuses that field, opens the
 * keyboard and shows the message.
 */
package com.peldedex.android.med.validator;

import android.app.Activity;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class Form {

    private List<Field> mFields;
    private Activity mActivity;

    public Form(Activity activity) {
        mFields = new ArrayList<>();
        mActivity = activity;
    }

    public void addField(Field field) {
        mFields.add(field);
    }

    public boolean isValid() {
        boolean result = true;
        try {
            for (Field field : mFields) {
                // The non-short-circuit &= keeps checking after a false result, but the first
                // thrown exception ends the loop.
                result &= field.isValid();
            }
        } catch (FieldValidationException exception) {
            result = false;

            EditText textView = exception.getTextView();

            textView.requestFocus();
            textView.selectAll();

            FormUtils.showKeyboard(mActivity, textView);
            textView.setError(exception.getMessage());
        }

        return result;
    }

}
