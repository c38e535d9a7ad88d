/*
 * Builds an alert dialog saying that an item was pinned, and reports the user's answer to the host
 * activity along with the item's position. The position is stored in the fragment arguments by
 * newInstance, so it is still there when the dialog is recreated. OK and cancelling both report
 * keep as true, while the unpin button reports false. Every path goes through
 * notifyItemPinnedDialogDismissed.
 */
package com.peldedex.android.med.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.peldedex.android.med.R;

/**
 * Tells that an item was pinned. OK (or leaving the dialog) keeps it pinned, unpin puts it back;
 * the host activity hears which.
 */
public class ItemPinnedMessageDialogFragment extends DialogFragment {
    private static final String KEY_ITEM_POSITION = "position";

    public interface EventListener {
        void onNotifyItemPinnedDialogDismissed(int position, boolean keepPinnedItem);
    }

    public static ItemPinnedMessageDialogFragment newInstance(int position) {
        ItemPinnedMessageDialogFragment fragment = new ItemPinnedMessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_ITEM_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.tag_pinned_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyItemPinnedDialogDismissed(true);
                    }
                })
                .setNegativeButton(R.string.tag_unpin, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyItemPinnedDialogDismissed(false);
                    }
                })
                .create();
    }

    /**
     * Back or a touch outside the dialog cancels it, and that counts like OK: the item stays
     * pinned.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyItemPinnedDialogDismissed(true);
    }

    private void notifyItemPinnedDialogDismissed(boolean keepPinnedItem) {
        Activity activity = getActivity();
        // A host that does not implement EventListener gets no report, and the choice is dropped
        // without error.
        if (activity instanceof EventListener) {
            ((EventListener) activity).onNotifyItemPinnedDialogDismissed(
                    getArguments().getInt(KEY_ITEM_POSITION), keepPinnedItem);
        }
    }
}
