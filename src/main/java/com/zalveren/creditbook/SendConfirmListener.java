/*
 * Handles Yes on the email prompt after a summary export. With internet it opens the activity's
 * send dialog for the zip, prefilled with the stored registration's email when there is one.
 * Without internet it shows an alert closed by DismissListener. It reads activity and zipPath from
 * the ExportClickListener that created it.
 */
package com.zalveren.creditbook;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.network.InternetChecker;

import com.zalveren.creditbook.dao.RegistrationDao;
import com.zalveren.creditbook.model.Registration;

class SendConfirmListener implements DialogInterface.OnClickListener {
	
	final ExportClickListener exportListener;
	
	SendConfirmListener(final ExportClickListener exportListener) {
		this.exportListener = exportListener;
	}
			
    public void onClick(DialogInterface dialog, int id) {
        boolean connectionStatus = InternetChecker.isInternetAvailable(exportListener.activity);
        if(connectionStatus == true){
			
			RegistrationDao registrationDao = new RegistrationDao(exportListener.activity);

			Registration profile = registrationDao.findRegistration("");
			// A missing or empty email still opens the dialog, just with an empty field for the
			// user to fill.
			if(profile != null && profile.email != null && !profile.email.equals("")){
				exportListener.activity.showSendDialog(exportListener.zipPath, profile.email);
			} else {
				exportListener.activity.showSendDialog(exportListener.zipPath, "");
			}

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(exportListener.activity);
			builder.setTitle("No Internet Connection!");
			builder.setMessage("Please Check your Internet Connection and Try Again");
			builder.setNegativeButton("Close", new DismissListener());
			builder.show();
        }
	}
}
