/*
 * Handles No on the email prompt after a summary export. It shows a notice naming the zip path and
 * asks the user to copy the file to a computer; OK only cancels the notice. It reads activity and
 * zipPath from the ExportClickListener that created it.
 */
package com.zalveren.creditbook;

import android.app.AlertDialog;
import android.content.DialogInterface;

class TransferNoticeListener implements DialogInterface.OnClickListener {
	
	final ExportClickListener exportListener;
	
	TransferNoticeListener(final ExportClickListener exportListener) {
		this.exportListener = exportListener;
	}
			
    public void onClick(DialogInterface dialog, int id) {
		AlertDialog notice = new AlertDialog.Builder(exportListener.activity).create();
		notice.setTitle("Information!");
		notice.setMessage("Please transfer the Excel file (" + exportListener.zipPath + ") to your Computer");

		notice.setButton("OK",	new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		notice.show();
    }
}
