/*
 * Shows an information alert telling the user to copy the export archive to a computer, and its OK
 * button only cancels that alert. The alert's context and the archive path are both read from the
 * shared ExportClickListener when the click arrives, so that listener must already hold them.
 */
package com.zalveren.creditbook;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ExportInfoListener implements DialogInterface.OnClickListener {
    @SuppressWarnings("CanBeFinal")
    private final ExportClickListener clickListener;

    ExportInfoListener(ExportClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final AlertDialog alertDialog =
                new AlertDialog.Builder(clickListener.listActivity).create();
        alertDialog.setTitle("Information!");
        alertDialog.setMessage("Please transfer the Excel file (" +
                clickListener.zipFileforExport + ") to your Computer");

        alertDialog.setButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }
}
