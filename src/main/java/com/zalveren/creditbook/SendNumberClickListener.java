/*
 * Handles the OPEN button of the WhatsApp dialog: it sends the prepared message to the trimmed
 * number, then cancels the dialog itself, because WhatsAppDialogShowListener replaced the button's
 * built-in dismiss.
 */
package com.zalveren.creditbook;

import android.view.View;

import app.util.WhatsAppSender;

class SendNumberClickListener implements View.OnClickListener {
	
	final WhatsAppDialogShowListener listener;
	
	SendNumberClickListener(final WhatsAppDialogShowListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {
		String numberStr = listener.numberField.getText().toString().trim();
				
		WhatsAppSender.sendMessage(listener.activity, numberStr, this.listener.message);

		this.listener.dialog.cancel();
	}
}
