/*
 * Shows an alert titled "Error" with the caller's message; its one button, Close, cancels and
 * closes it.
 */
package app.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ErrorDialog {

    public static void show(Activity activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Error");
        builder.setMessage(message);
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel rather than dismiss, so a cancel listener would also run; none is set
                // here.
                dialog.cancel();
            }
        });
        builder.show();
    }
}
