/*
 * Closes the dialog whose button was pressed by cancelling it, for plain Close buttons.
 */
package com.zalveren.creditbook;

import android.content.DialogInterface;

class DismissListener implements android.content.DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
