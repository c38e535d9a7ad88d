package com.peldedex.android.med.util;

import android.content.Context;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.peldedex.android.med.R;

/**
 * Dialogs shared by the screens.
 */
public class DialogHelper {

    /**
     * Tells the caller how a dialog was closed.
     */
    public interface Callbacks {
        /**
         * @param input      the text the user entered
         * @param due        the due time in milliseconds the dialog set, 0 when it sets none
         * @param isPositive true when the user confirmed
         */
        void onClick(MaterialDialog dialog, String input, long due, boolean isPositive);
    }

    /**
     * Asks for a new value of a named item's account, starting from the current one. The edit
     * dialog sets no due time.
     */
    public static void showEditDialog(Context context, String name, String account,
                                      final Callbacks callbacks) {
        new MaterialDialog.Builder(context)
                .title(name)
                .input(context.getString(R.string.dialog_edit_account_hint), account, false,
                        new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                            }
                        })
                .positiveText(R.string.dialog_save)
                .negativeText(R.string.dialog_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        callbacks.onClick(dialog, dialog.getInputEditText().getText().toString(), 0, true);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        callbacks.onClick(dialog, dialog.getInputEditText().getText().toString(), 0, false);
                    }
                })
                .show();
    }
}
