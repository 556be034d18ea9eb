/*
 * Dialog button handler whose only action is to cancel the dialog that was clicked.
 */
package com.zalveren.creditbook;

import android.content.DialogInterface;

class NoInternetListener implements DialogInterface.OnClickListener {
    NoInternetListener(EmailChoiceListener emailChoiceListener) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
