/*
 * Writes the data of one of two screens into a CSV file, zips it, then deletes the CSV and asks
 * whether to email the zip. The constructor used picks the path. The summary constructor fills
 * activity, csvName, typeLabel and zipPath and leaves the rest null; the transaction constructor
 * does the opposite. onClick branches on whether listActivity is set. The summary path reads
 * SummaryListActivity.summaries and exportDirectory, stores the file list in exportFiles, and
 * passes itself to TransferNoticeListener and SendConfirmListener, which read activity and zipPath
 * back from it; the transaction path does the same with TransactionListActivity,
 * ExportInfoListener and EmailChoiceListener.
 */
package com.zalveren.creditbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import app.util.MessageUtil;

import com.zalveren.creditbook.model.Transaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

class ExportClickListener implements DialogInterface.OnClickListener {
	
	/**
	 * Set only by the summary constructor and null on the transaction path, like csvName,
	 * typeLabel and zipPath.
	 */
	final SummaryListActivity activity;
	final String csvName;
	final String typeLabel;
	final String zipPath;
    /**
     * Set only by the transaction constructor; when it is non-null, onClick takes the transaction
     * path.
     */
    final TransactionListActivity listActivity;
    final String fileNameForExport;
    final String customerName;
    final String mobile;
    final String zipFileforExport;
	
	ExportClickListener(final SummaryListActivity activity, final String csvName,
						final String typeLabel,
						final String zipPath) {
		this.activity = activity;
		this.csvName = csvName;
		this.typeLabel = typeLabel;
		this.zipPath = zipPath;
		this.listActivity = null;
		this.fileNameForExport = null;
		this.customerName = null;
		this.mobile = null;
		this.zipFileforExport = null;
	}

    ExportClickListener(TransactionListActivity activity,
                        String fileNameForExport,
                        String customerName,
                        String mobile,
                        String zipFileforExport) {
        this.listActivity = activity;
        this.activity = null;
        this.csvName = null;
        this.typeLabel = null;
        this.zipPath = null;
        this.fileNameForExport = fileNameForExport;
        this.customerName = customerName;
        this.mobile = mobile;
        this.zipFileforExport = zipFileforExport;
    }
			
    @Override
    public void onClick(DialogInterface dialog, int id) {
		// A non-null listActivity means the transaction constructor was used, so activity and the
		// other summary fields are null and must not be read past this point.
		if (listActivity != null) { exportTransactions(dialog, id); return; }
		OutputStreamWriter osw = null;
		try {
			// With no summary rows no file is written; the user gets a toast and the confirmation
			// dialog is cancelled.
			if (activity.summaries != null && activity.summaries.size() > 0) {
				File dir = new File(activity.exportDirectory);
				if (dir.exists() == false) {
					// mkdirs also creates missing parent folders. If the folder still cannot be
					// made, the FileOutputStream below throws and the catch handles it.
					dir.mkdirs();
				}

				FileOutputStream fos = new FileOutputStream(activity.exportDirectory + this.csvName);
				osw = new OutputStreamWriter(fos);
				osw.write(typeLabel + " Transaction Summary" + "\n" + "Period,Credit,Payment" + "\n");

				for (Transaction temp : activity.summaries) {
					// Totals are stored in hundredths and printed as doubles: creditTotal 12345
					// gives 123.45, while 1050 gives 10.5, not 10.50.
					String text = temp.note + "," + (temp.creditTotal / 100.0);
					text += "," + (temp.paymentTotal / 100.0);
					osw.write(text + "\n");
				}
				// Closed before zipping so every buffered row is on disk when zip4j reads the
				// file.
				osw.close();

				// exportFiles is replaced rather than appended to, so the zip receives only this
				// CSV.
				activity.exportFiles = new ArrayList<File>();
				activity.exportFiles.add(new File(activity.exportDirectory + this.csvName));

				boolean zipped = activity.createZip(this.zipPath, activity.exportFiles);
				if (zipped == true) {
					String message = "Exported file to " + zipPath + ". \nDo you want to send Excel file to Business Email?";
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("Send Email!");
					builder.setMessage(message);
					builder.setNegativeButton("No", new TransferNoticeListener(this));
					// Both follow-up listeners get this object so they can read activity and
					// zipPath from it.
					builder.setPositiveButton("Yes", new SendConfirmListener(this));
					builder.show();

				} else {
					MessageUtil.showMessage(activity, "Creating Zip File Failed");
				}

			} else {
				Toast.makeText(activity.getApplicationContext(), "No data available for exporting to Excel", Toast.LENGTH_LONG).show();
				dialog.cancel();
			}

			// Runs after the zip branch and after the no-data branch. Once zipped, the archive
			// holds the only copy of the rows. An exception jumps past this, so a partly written
			// CSV can stay on disk.
			File csvFile = new File(activity.exportDirectory + this.csvName);
			if(csvFile.exists()){
				csvFile.delete();
			}
		} catch(Exception exp) {
			// On any exception the confirmation dialog is cancelled and the writer is closed if it
			// was opened; errors from that close are ignored.
			exp.printStackTrace();
			dialog.cancel();
			try {
				if (osw != null)
					osw.close();
			} catch (Exception e) {
			}
		}
    }

    /**
     * Writes a customer statement: a header with name, mobile and the activity title, a column
     * row, one row per transaction and a totals row. It then zips and cleans up the same way as
     * the summary path.
     */
    void exportTransactions(DialogInterface dialog, int which) {
        final TransactionListActivity activity = listActivity;
        OutputStreamWriter osw = null;

        try {
            if (activity.transactions != null && activity.transactions.size() > 0) {
                File file = new File(activity.exportDirectory);
                if (!file.exists()) {
                    file.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(
                        activity.exportDirectory + fileNameForExport);

                osw = new OutputStreamWriter(fos);

                String customerDetail = "";

                customerDetail += "Transaction Details";
                customerDetail += "\n";
                customerDetail += "Customer Name:," + csvField(customerName) + "\n";
                customerDetail += "Mobile:," + mobile + "\n";

                // The title ends the header without a line break; the next write starts with one,
                // so the title keeps its own line.
                customerDetail += activity.title;

                osw.write(customerDetail);

                customerDetail = "\n";
                customerDetail += "Date," + "Credit," + "Payment," + "Balance,"
                        + "Description\n";
                osw.write(customerDetail);

                Iterator<Transaction> trans_iterator = activity.transactions.iterator();

                Transaction currentTrans = null;
                // Sums in hundredths, exact for any count of rows
                long totalCredit = 0;
                long totalPayment = 0;
                // Formats the long millis directly, since DateFormat.format(Object) accepts a
                // Number as a time in milliseconds.
                SimpleDateFormat serviceDFormate = new SimpleDateFormat("dd/MMM/yy");
                while (trans_iterator.hasNext()) {
                    currentTrans = trans_iterator.next();
                    long serviceDay = currentTrans.transactionDate;
                    String strServiceDate = serviceDFormate.format(serviceDay);
                    String dataToWrite = strServiceDate + ",";
                    // Type 1 fills the Credit column and every other type fills Payment, so each
                    // row keeps five fields. A credit of 2500 gives date,25.0,,balance,desc; the
                    // same payment gives date,,25.0,balance,desc.
                    if (currentTrans.transactionType == 1) {
                        dataToWrite += currentTrans.amount / 100d + ",";
                        totalCredit += currentTrans.amount;
                    } else {
                        totalPayment += currentTrans.amount;
                        dataToWrite += "," + currentTrans.amount / 100d;
                    }
                    dataToWrite += "," + currentTrans.balance + "," + csvField(currentTrans.description) + "\n";
                    osw.write(dataToWrite);
                }
                // currentTrans is the last row here and cannot be null because the list was
                // non-empty. The totals row therefore repeats the last transaction's balance.
                osw.write("Total," + totalCredit / 100d + "," + totalPayment / 100d + "," + currentTrans.balance +
                        "\n");
                osw.close();
                activity.exportFiles = new ArrayList<>();
                activity.exportFiles.add(new File(activity.exportDirectory + fileNameForExport));
                // The follow-up listeners receive this object and read the zip path back from
                // zipFileforExport.
                boolean zipped = activity.zipFiles(zipFileforExport, activity.exportFiles);
                if (zipped) {
                    String zipMessage = "Exported file to " + zipFileforExport + ". \n" +
                            "Do you want to send Excel file by Email?";

                    AlertDialog.Builder alertDialog =
                            new AlertDialog.Builder(activity);
                    alertDialog.setTitle("Send Email!");
                    alertDialog.setMessage(zipMessage);

                    alertDialog.setNegativeButton("No", new ExportInfoListener(this)
                    );

                    alertDialog.setPositiveButton("Yes", new EmailChoiceListener(this));

                    alertDialog.show();
                } else {
                    MessageUtil.show(activity, "Creating Zip File Failed");
                }
            } else {
                Toast.makeText(activity.getApplicationContext(),"No data available for exporting to Excel",
                        Toast.LENGTH_LONG).show();
                dialog.cancel();
            }
            // The CSV is removed once zipping has been tried, as in the summary path.
            File file = new File(activity.exportDirectory + fileNameForExport);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            dialog.cancel();
            try {
                if (osw != null)
                    osw.close();
            } catch (Exception ex) {
            }
        }
    }

    /** Quotes a field holding a comma, quote or line break, as CSV does; others are written as they are. */
    static String csvField(String field) {
        // (?s) lets . match across line breaks, so a break anywhere counts. A null field comes
        // back unchanged, and concatenation then writes it as the text null.
        if (field == null || !field.matches("(?s).*[,\"\r\n].*"))
            return field;
        // Inner quotes are doubled: the value a,"b" becomes "a,""b""".
        return "\"" + field.replace("\"", "\"\"") + "\"";
    }
}
