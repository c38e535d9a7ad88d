package com.peldedex.android.med.validator;

import android.widget.EditText;

import com.peldedex.android.med.validator.validations.Validation;

import java.util.ArrayList;
import java.util.List;

/**
 * An edit text with the rules its text must pass, checked in the order they were added.
 */
public class Field {

    private List<Validation> mValidations = new ArrayList<>();
    private EditText mEditText;

    private Field(EditText editText) {
        mEditText = editText;
    }

    public static Field using(EditText editText) {
        return new Field(editText);
    }

    public Field validate(Validation validation) {
        mValidations.add(validation);
        return this;
    }

    public EditText getEditText() {
        return mEditText;
    }

    /**
     * Throws for the first rule the text fails, with that rule's message.
     */
    public boolean isValid() throws FieldValidationException {
        String value = mEditText.getText().toString();
        for (Validation validation : mValidations) {
            if (!validation.isValid(value)) {
                throw new FieldValidationException(validation.getErrorMessage(), mEditText);
            }
        }
        return true;
    }

}
