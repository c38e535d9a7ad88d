/*
 * Form validator like Form that also lets fields be removed by their view. isValid checks fields
 * in the order they were added. A thrown FieldValidationException stops the loop, focuses and
 * selects the failing EditText, opens the keyboard and sets its error text.
 */
package com.peldedex.android.med.validator;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ValidatorForm {

    private List<Field> mFields;
    private Activity mActivity;

    public ValidatorForm(Activity activity) {
        mFields = new ArrayList<>();
        mActivity = activity;
    }

    public void addField(Field field) {
        mFields.add(field);
    }

    public void removeField(View view) {
        // A null view can match no field, so it returns early.
        if (view == null) {
            return;
        }

        Iterator<Field> iterator = mFields.iterator();
        while (iterator.hasNext()) {
            // Matching is by object identity, and every field bound to this view is removed, not
            // just the first.
            if (iterator.next().getEditText() == view) {
                iterator.remove();
            }
        }
    }

    public boolean isValid() {
        boolean result = true;
        try {
            for (Field field : mFields) {
                // &= evaluates every field even after a false result.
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
