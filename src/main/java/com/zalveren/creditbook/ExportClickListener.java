package com.zalveren.creditbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import lib.common.util.MessageUtil;

import com.zalveren.creditbook.Transaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Handles Yes in the export confirmation. It writes the CSV, zips it, deletes the CSV, and then
 * offers to send the zip.
 */
class ExportClickListener implements DialogInterface.OnClickListener {
	
	final SummaryListActivity activity;
	final String csvName;
	final String typeLabel;
	final String zipPath;
	
	ExportClickListener(final SummaryListActivity activity, final String csvName,
						final String typeLabel,
						final String zipPath) {
		this.activity = activity;
		this.csvName = csvName;
		this.typeLabel = typeLabel;
		this.zipPath = zipPath;
	}
			
    public void onClick(DialogInterface dialog, int id) {
		try {
			// With no rows, no file is written and only a message is shown.
			if (activity.summaries != null && activity.summaries.size() > 0) {
				File dir = new File(activity.exportDirectory);
				if (dir.exists() == false) {
					dir.mkdirs();
				}

				FileOutputStream fos = new FileOutputStream(activity.exportDirectory + this.csvName);
				OutputStreamWriter osw = new OutputStreamWriter(fos);
				// The first line is the heading and the second holds the column names, followed by
				// one line per row.
				osw.write(typeLabel + " Transaction Summary" + "\n" + "Period,Credit,Payment" + "\n");

				for (Transaction temp : activity.summaries) {
					// Amounts are printed as plain doubles in hundredths, so 12345 becomes 123.45
					// and 100 becomes 1.0.
					String text = temp.note + "," + (temp.flags / 100.0);
					text += "," + (temp.status / 100.0);
					osw.write(text + "\n");
				}
				osw.close();

				activity.exportFiles = new ArrayList<File>();
				activity.exportFiles.add(new File(activity.exportDirectory + this.csvName));

				// The CSV has to be closed before it is zipped, or the zip could get a partial
				// file.
				boolean bexport = activity.createZip(this.zipPath, activity.exportFiles);
				if (bexport == true) {
					String message = "Exported file to " + zipPath + ". \nDo you want to send Excel file to Business Email?";
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("Send Email!");
					builder.setMessage(message);
					builder.setNegativeButton("No", new TransferNoticeListener(this));
					builder.setPositiveButton("Yes", new SendConfirmListener(this));
					builder.show();

				} else {
					MessageUtil.showMessage(activity, "Creating Zip File Failed");
				}

			} else {
				Toast.makeText(activity.getApplicationContext(), "No data available for exporting to Excel", Toast.LENGTH_LONG).show();
				dialog.cancel();
			}

			// Runs after zipping, so only the zip is left whether or not zipping worked. If an
			// exception occurs earlier, this step is skipped and the CSV remains.
			File csvFile = new File(activity.exportDirectory + this.csvName);
			if(csvFile.exists()){
				csvFile.delete();
			}
		} catch(Exception exp) {
			exp.printStackTrace();
			dialog.cancel();
		}
    }
}
