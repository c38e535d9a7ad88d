/*
 * Requests the soft keyboard for a given text view.
 */
package com.peldedex.android.med.validator;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class FormUtils {

    public static void showKeyboard(Context context, TextView textView) {
        InputMethodManager imm = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The service lookup can return null, and in that case nothing is shown.
        if (imm != null) {
            imm.showSoftInput(textView, 0);
        }
    }

}
