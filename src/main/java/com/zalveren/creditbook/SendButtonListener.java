/*
 * Handles the OPEN button of the WhatsApp number dialog. It trims the typed number and passes it,
 * with the held message and activity, to WhatsAppSender.sendMessage, then cancels the dialog
 * itself.
 */
package com.zalveren.creditbook;

import android.view.View;

import app.util.WhatsAppSender;

class SendButtonListener implements View.OnClickListener {

    private final WhatsAppShowListener whatsAppShowListener;

    SendButtonListener(WhatsAppShowListener whatsAppShowListener) {
        this.whatsAppShowListener = whatsAppShowListener;
    }

    @Override
    public void onClick(View view) {
        String phone = whatsAppShowListener.phoneField.getText().toString().trim();
        WhatsAppSender.sendMessage(whatsAppShowListener.activity, phone, whatsAppShowListener.message);
        whatsAppShowListener.dialog.cancel();
    }
}
