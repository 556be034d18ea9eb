/*
 * Runs when the user picks the email option for an export: if NetworkUtils reports a network, it
 * hands the archive path held by the shared ExportClickListener to the activity's sendFile, and
 * otherwise it shows a "No Internet Connection" alert. The alert's Close button only dismisses it,
 * so nothing is sent until the user tries again.
 */
package com.zalveren.creditbook;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.network.NetworkUtils;

class EmailChoiceListener implements DialogInterface.OnClickListener {

    @SuppressWarnings("CanBeFinal")
    private final ExportClickListener clickListener;

    EmailChoiceListener(ExportClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(clickListener.listActivity);
        if (isNetworkAvailable) {
            clickListener.listActivity.sendFile(clickListener.zipFileforExport);
        } else {
            AlertDialog.Builder alertDialog =
                    new AlertDialog.Builder(clickListener.listActivity);

            alertDialog.setTitle("No Internet Connection!");
            alertDialog.setMessage("Please Check your Internet Connection and Try Again");
            alertDialog.setNegativeButton("Close", new NoInternetListener(this));
            alertDialog.show();
        }
    }

}
