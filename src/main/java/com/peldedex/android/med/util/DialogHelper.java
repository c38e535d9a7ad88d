package com.peldedex.android.med.util;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.InputType;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Asset;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.io.model.Trx;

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

    /**
     * Asks for the amount paid for a service at an asset. On confirming, the service is kept as a
     * service of its own (updated when exists, else added) and the payment is written as an expense
     * of that service and of the filter's service. The amount dialog sets no due time; callbacks
     * may be null.
     */
    public static void showAmountDialog(final Activity activity, final Service filter,
                                        final Service service, final Asset asset, final boolean exists,
                                        final Callbacks callbacks) {
        new MaterialDialog.Builder(activity)
                .title(service.name)
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .input(activity.getString(R.string.dialog_amount_hint), null, false,
                        new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                            }
                        })
                .positiveText(R.string.dialog_pay)
                .negativeText(R.string.dialog_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String input = dialog.getInputEditText().getText().toString();
                        double amount;
                        try {
                            amount = Double.parseDouble(input.replace(',', '.'));
                        } catch (NumberFormatException e) {
                            return;
                        }
                        new ServicesHelper(activity).insertService(service, exists);

                        long now = UIUtils.getCurrentTime(activity);
                        Trx trx = new Trx();
                        trx.id = String.valueOf(now);
                        trx.group = trx.id;
                        trx.title = asset.name;
                        trx.amount = -amount;
                        trx.mainTag = service.tag;
                        trx.lat = asset.lat;
                        trx.lng = asset.lng;
                        trx.createTime = now;
                        trx.updateTime = now;
                        trx.tags = StringsUtil.toList(new String[]{service.tag, filter.tag, "TOPIC_EXPENSES"});
                        new TrxsHelper(activity).insertTrx(trx, false);

                        if (callbacks != null) {
                            callbacks.onClick(dialog, input, 0, true);
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (callbacks != null) {
                            callbacks.onClick(dialog, dialog.getInputEditText().getText().toString(), 0, false);
                        }
                    }
                })
                .show();
    }
}
