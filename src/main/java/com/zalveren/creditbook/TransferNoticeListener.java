package com.zalveren.creditbook;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Handles No in the send prompt by telling the user where the zip is so it can be copied to a
 * computer.
 */
class TransferNoticeListener implements DialogInterface.OnClickListener {
	
	final ExportClickListener exportListener;
	
	TransferNoticeListener(final ExportClickListener exportListener) {
		this.exportListener = exportListener;
	}
			
    public void onClick(DialogInterface dialog, int id) {
		AlertDialog dialog2 = new AlertDialog.Builder(exportListener.activity).create();
		dialog2.setTitle("Information!");
		dialog2.setMessage("Please transfer the Excel file (" + exportListener.zipPath + ") to your Computer");

		dialog2.setButton("OK",	new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog1, int id) {
					dialog1.cancel();
				}
			});
		dialog2.show();
    }
}
