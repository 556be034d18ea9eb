/*
 * Holds the activity, dialog, number field and message for the "Open WhatsApp" dialog. When the
 * dialog is shown, it gives the positive button a SendButtonListener that reads these fields. The
 * handler is attached here because getButton has a button to return only once the dialog has been
 * shown, and attaching it directly means a click no longer closes the dialog on its own.
 */
package com.zalveren.creditbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

class WhatsAppShowListener implements DialogInterface.OnShowListener {

    final TransactionListActivity activity;
    final AlertDialog dialog;
    final EditText phoneField;
    final String message;

    WhatsAppShowListener(TransactionListActivity parentActivity,
                         AlertDialog parentDialog,
                         EditText phone,
                         String message) {
        activity = parentActivity;
        dialog = parentDialog;
        phoneField = phone;
        this.message = message;
    }
    @Override
    public void onShow(DialogInterface dialogInterface) {
        Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (send != null) {
            send.setOnClickListener(new SendButtonListener(this));
        }
    }
}
