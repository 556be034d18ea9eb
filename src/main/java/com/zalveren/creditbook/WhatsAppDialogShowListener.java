/*
 * Wires the OPEN button of the WhatsApp dialog once the dialog is shown. It passes its dialog,
 * number field, activity and message to SendNumberClickListener through this object. Setting the
 * button's own click listener keeps the dialog open until that handler cancels it.
 */
package com.zalveren.creditbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

class WhatsAppDialogShowListener implements DialogInterface.OnShowListener {
	
	final AlertDialog dialog;
	final EditText numberField;
	final SummaryListActivity activity;
	final String message;
	
	WhatsAppDialogShowListener(final SummaryListActivity activity,
							   final AlertDialog dialog, final EditText numberField,
							   final String message) {
		this.activity = activity;
		this.dialog = dialog;
		this.numberField = numberField;
		this.message = message;
	}

	@Override
	public void onShow(DialogInterface dialogInterface) {
		// getButton returns the button only after show has built the layout, which is why this
		// runs in onShow. It is null when the dialog has no positive button.
		Button sendButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (sendButton != null) {
			sendButton.setOnClickListener(new SendNumberClickListener(this));
		}
	}
}
