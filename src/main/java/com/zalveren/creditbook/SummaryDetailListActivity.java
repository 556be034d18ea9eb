/*
 * Shows one party's transactions in a list with credit and payment totals, and lets the user
 * export them as a zipped CSV or share a text summary. onCreate reads the transactions passed in
 * the intent and takes the name and date range from the last one. It chooses vendor or customer
 * entries from AppState.active, then calls refreshList, which loads entries through TransactionDao
 * and builds the adapter and totals footer. The export path writes a CSV, zips it with
 * createZipFile, deletes the CSV and can pass the zip to an email chooser through showSendDialog
 * and sendBackupByEmail. The share path builds plain text with buildSummaryText and hands it to
 * WhatsAppSender, with actionType telling the shared send dialog which path is active.
 */
package com.zalveren.creditbook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.network.NetworkTask.ResultListener;
import app.util.MessageUtil;
import app.network.InternetChecker;
import app.util.PhoneUtil;
import app.util.WhatsAppSender;

import com.zalveren.creditbook.dao.RegistrationDao;
import com.zalveren.creditbook.dao.TransactionDao;
import com.zalveren.creditbook.model.Registration;
import com.zalveren.creditbook.model.Transaction;
import com.zalveren.creditbook.net.ParamsCallback;
import com.zalveren.creditbook.net.RegistrationHandler;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Implements ResultListener, whose two-argument onResult forwards server responses to
 * registrationHandler, and ParamsCallback, whose onResult can start an export.
 */
public class SummaryDetailListActivity extends androidx.appcompat.app.AppCompatActivity
        implements ResultListener, ParamsCallback {
    LayoutInflater layoutInflater;
    /**
     * Holds the list passed in the intent at first; each row tap then replaces it with a one-item
     * list, and showTransactionInfoDialog reads its last entry.
     */
    private ArrayList<Transaction> selectedTransactions;
    private TransactionDao transactionRepository = null;
    private RegistrationHandler registrationHandler;
    /**
     * Entries loaded by refreshList, in the same order the adapter shows them; export and summary
     * read it, and null means nothing has been loaded yet.
     */
    ArrayList<Transaction> transactions = null;
    /**
     * Set to the last intent entry in onCreate so it can supply the date range for refreshList;
     * the totals loop in refreshList then leaves it on the last loaded entry, and later reloads
     * take their range from that entry.
     */
    private Transaction currentTransaction = null;
    /**
     * Taken from the last intent entry's note; it appears in the title, the export file name, the
     * CSV header and the summary text.
     */
    String customerName = "";
    private ListView listView;
    private ViewGroup totalFooterView;
    private TextView totalBalanceText;
    private TextView totalPaymentText;
    /**
     * 1 makes showSendDialog ask for an email address and send the zip; 2 makes it ask for a phone
     * number and open a chat. The menu handler sets it before either path starts.
     */
    private int actionType = 0;
    /**
     * 1 loads vendor entries, 2 customer entries; set in onCreate from AppState.active.
     */
    private int operationType = 0;
    /**
     * Export folder, filled in by exportToExcel as the external storage root followed by
     * CreditBook/Database/, with a trailing slash so file names can be appended directly.
     */
    String exportDirectory = "";
    private String exportBaseName = "";

    /**
     * Files packed into the export zip; rebuilt on each export and holding only the CSV.
     */
    ArrayList<File> exportFiles = null;


    /**
     * Asks for the destination number, prefilled with mobileNumber, and on OPEN passes message to
     * WhatsAppSender.sendMessage with the number trimmed but otherwise as typed; any exception
     * while building the dialog is printed and the dialog is not shown.
     */
    private void showWhatsAppNumberDialog(String mobileNumber, String message) {
        try{
            LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
            View mobileView = layoutInflaterAndroid.inflate(R.layout.mobile_number_layout, null);
            AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(this);
            alertDialogBuilderUserInput.setView(mobileView);
            alertDialogBuilderUserInput.setTitle("Open WhatsApp");
            final TextView lblInstruction = mobileView.findViewById(R.id.lblInstruction);
            lblInstruction.setVisibility(View.VISIBLE);
            lblInstruction.setText("*Please prefix the country code to the mobile number");
            final EditText txtMobileNumber = mobileView.findViewById(R.id.txtMobileNumber);
            txtMobileNumber.setText(mobileNumber);
            alertDialogBuilderUserInput.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogBox, int id) {
                    dialogBox.cancel();
                }
            });
            // The real click handler is attached in onShow, because getButton only returns the
            // positive button once the dialog is showing; the check for null guards the case where
            // it is still missing.
            alertDialogBuilderUserInput.setPositiveButton("OPEN", null);
            final AlertDialog dialog = alertDialogBuilderUserInput.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if(b != null){
                        b.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                String mobile = txtMobileNumber.getText().toString().trim();
                                WhatsAppSender.sendMessage(SummaryDetailListActivity.this, mobile, message);
                                dialog.cancel();
                            }
                        });
                    }
                }
            });
            // Touches outside are ignored, so only CANCEL, OPEN or the back key close the dialog.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Prompts for a destination whose label and input type follow actionType; fName is the zip
     * path handed on to sendBackupByEmail when the email path is chosen.
     */
    public void showSendDialog(final String fName, String mobile) {

        try {
            LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
            View sendDialogView = layoutInflaterAndroid.inflate(R.layout.transaction_list_send_to_customer, null);
            AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(this);
            alertDialogBuilderUserInput.setView(sendDialogView);
            final TextView tvSendDetail = (TextView) sendDialogView.findViewById(R.id.sendDetailTextView);
            final EditText input = (EditText) sendDialogView.findViewById(R.id.sendDetailTextId);
            if (actionType == 1) {
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                tvSendDetail.setText("Email ID");
            }
            else if (actionType == 2) {
                alertDialogBuilderUserInput.setTitle("WhatsApp Number");
                input.setInputType(InputType.TYPE_CLASS_PHONE);
                tvSendDetail.setText("Mobile");
            }
            // The field is prefilled with the given value, which the export flow takes from the
            // stored registration email or leaves empty.
            input.setText(mobile);
            alertDialogBuilderUserInput.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogBox, int id) {
                    if (actionType == 1) {
                        String email = input.getText().toString();
                        sendBackupByEmail(fName, email);
                    } else if(actionType == 2) {
                        // The typed number goes through PhoneUtil.formatNumber before the chat
                        // opens; this branch only opens a chat and attaches no file.
                        String mobileNumber = PhoneUtil.formatNumber(input.getText().toString());
                        WhatsAppSender.openChat(SummaryDetailListActivity.this, mobileNumber);
                    }
                }
            });

            alertDialogBuilderUserInput.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogBox, int id) {
                    dialogBox.cancel();
                }
            });

            AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
            alertDialogAndroid.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only builds and shows a confirmation dialog; all file work runs in the Yes handler after the
     * method has returned, so the result is true whether or not anything is exported.
     */
    public boolean exportToExcel() {
        final AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(this);
        alertDialogBuilderUserInput.setTitle("Export Transactions to Excel");

        exportDirectory = AppConfig.externalStorageDir + "/"
                + AppConfig.appFolderName  + "/"
                + AppConfig.databaseFolder + "/";
        // Date stamp for the file name, day_month_year with an abbreviated month name, so exports
        // made on the same day share a name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MMM_yy");
        java.util.Date date = new java.util.Date();
        final String typeOfTransaction;
        if (AppState.active == true) {
            typeOfTransaction = "Vendor";
        } else if (AppState.active == false) {
            typeOfTransaction = "Customer";
        } else {
            typeOfTransaction = "";
        }
        // The CSV and zip share this base name, CreditBook_Details_ then Vendor or Customer, the
        // customer name and the date stamp, and differ only in extension.
        exportBaseName = "CreditBook_Details_" + typeOfTransaction + "_" + this.customerName + "_" + dateFormat.format(date);
        String csvFileName = exportBaseName + ".csv";
        String zipFileName = exportBaseName + ".zip";
        String fName = exportDirectory + zipFileName;

        alertDialogBuilderUserInput.setMessage("Export Transaction Information as Excel file to " + fName);
        alertDialogBuilderUserInput.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogBox, int id) {
                dialogBox.cancel();
            }
        });
        alertDialogBuilderUserInput.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogBox, int id) {

                try {
                    // With no loaded entries nothing is written; a toast explains why and the
                    // dialog closes.
                    if (transactions != null && transactions.size() > 0) {
                        // Creates the CreditBook/Database folder chain under external storage if
                        // any part of it is missing.
                        File folder = new File(exportDirectory);
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }

                        // The writer uses the platform default charset, and the CSV is overwritten
                        // if a file of that name already exists.
                        FileOutputStream fos = new FileOutputStream(exportDirectory + csvFileName);
                        OutputStreamWriter osw = new OutputStreamWriter(fos);

                        osw.write(typeOfTransaction + " Transaction Information\n");
                        osw.write("Transactions for " + customerName);

                        //header
                        String colHeader = "\nDate,Customer,Credit,Payment\n";
                        osw.write(colHeader);

                        // Totals are summed as integer hundredths and divided by 100 only when
                        // written out.
                        long totalCredit = 0;
                        long totalPayment = 0;
                        Iterator it = SummaryDetailListActivity.this.transactions.iterator();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yy");
                        while (it.hasNext()) {
                            Transaction t = (Transaction) it.next();
                            String row = dateFormat.format(t.transactionDate) + ","
                                    + t.customerName;
                            // Type 1 goes in the Credit column and every other type in Payment. An
                            // amount of 12550 is written as 125.5, because a double is appended
                            // without fixed decimals.
                            if (t.transactionType == 1) {
                                row += "," + (t.amount / 100.0) + "," ;
                                totalCredit = totalCredit + t.amount;
                            } else {
                                totalPayment = totalPayment + t.amount;
                                row += "," + "," + (t.amount / 100.0) ;
                            }
                            row += "\n";
                            osw.write(row);
                        }

                        //footer
                        String creditPaymentRow = "Total,," + (totalCredit / 100.0) + "," + (totalPayment / 100.0) + "\n";
                        // The footer puts totals under the Credit and Payment columns; for
                        // example, credits of 12550 and 2000 with one payment of 5000 give
                        // Total,,145.5,50.0.
                        osw.write(creditPaymentRow);
                        // Closing flushes the writer, so the zip step below reads the complete
                        // CSV.
                        osw.close();

                        exportFiles = new ArrayList<File>();
                        exportFiles.add(new File(exportDirectory + csvFileName));
                        // Packs the single CSV into the zip at fName; a false result shows a
                        // failure message and skips the email prompt.
                        boolean zipped = SummaryDetailListActivity.this.createZipFile(fName, exportFiles);
                        if (zipped) {
                            String msg = "Exported file to " + fName + ". \nDo you want to send Excel file to Business Email?";
                            final AlertDialog.Builder dialogEmailUserInput = new AlertDialog.Builder(SummaryDetailListActivity.this);
                            dialogEmailUserInput.setTitle("Send Email!");
                            dialogEmailUserInput.setMessage(msg);
                            dialogEmailUserInput.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogBox, int id) {
                                    AlertDialog alertDialog = new AlertDialog.Builder(SummaryDetailListActivity.this).create();
                                    alertDialog.setTitle("Information!");
                                    alertDialog.setMessage("Please transfer the Excel file (" + fName + ") to your Computer");
                                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                                    alertDialog.show();
                                }
                            });

                            dialogEmailUserInput.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogBox, int id) {
                                    // The email step continues only with a network connection. The
                                    // address field is prefilled with the stored registration's
                                    // email when it is non-empty, otherwise left blank.
                                    if (InternetChecker.isInternetAvailable(SummaryDetailListActivity.this) == true) {
                                        RegistrationDao bd = new RegistrationDao(SummaryDetailListActivity.this);
                                        Registration sd = bd.findRegistration("");
                                        if (sd != null && sd.email != null && !sd.email.equals("")) {
                                            if (sd.email != null) {
                                                // showSendDialog reads actionType, which the export
                                                // menu item sets to 1 so the dialog asks for an
                                                // email address.
                                                showSendDialog(fName, sd.email);
                                            }
                                        } else {
                                            showSendDialog(fName, "");
                                        }
                                    } else {
                                        AlertDialog.Builder dialogError = new AlertDialog.Builder(SummaryDetailListActivity.this);
                                        dialogError.setTitle("No Internet Connection!");
                                        dialogError.setMessage("Please Check your Internet Connection and Try Again");
                                        dialogError.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogBox, int id) {
                                                dialogBox.cancel();
                                            }
                                        });
                                        dialogError.show();
                                    }
                                }
                            });
                            dialogEmailUserInput.show();
                        } else {
                            MessageUtil.show(SummaryDetailListActivity.this, "Creating Zip File Failed");
                        }
                    } else {
                        Context context = getApplicationContext();
                        Toast.makeText(context, "No data available for exporting to Excel", Toast.LENGTH_LONG).show();
                        dialogBox.cancel();
                    }

                    // Runs after every Yes that gets this far, zipped or not, so the CSV never
                    // stays on disk beside the zip; an exception earlier in the handler skips this
                    // step.
                    File f = new File(exportDirectory + csvFileName);
                    if (f.exists()) {
                        f.delete();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    dialogBox.cancel();
                }
            }
        });
        alertDialogBuilderUserInput.show();
        return true;
    }
    /**
     * Builds the plain-text summary shared by chat, or returns an empty string when there are no
     * entries or formatting throws; onOptionsItemSelected treats an empty result as no data.
     */
    public String buildSummaryText() {
        String txt = "";
        try {
            StringBuilder sb = new StringBuilder();
            if (this.transactions!= null && transactions.size() > 0) {
                String typeOfTransaction = "";
                if (AppState.active == true) {
                    typeOfTransaction = "Vendor";
                } else if (AppState.active == false) {
                    typeOfTransaction = "Customer";
                }
                String header = typeOfTransaction + " Transaction Information" + "\n";
                sb.append(header + "Transactions for " + this.customerName + "\n\n");
                String temp = "";
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yy");
                Iterator it = this.transactions.iterator();
                // Unlike the CSV export, these totals are summed as doubles already divided by
                // 100.
                double totalCredit = 0;
                double totalPayment = 0;
                while(it.hasNext()) {
                    Transaction t = (Transaction)it.next();
                    temp = "Date: " + dateFormat.format(t.transactionDate);
                    temp += "\nCustomer: " + t.customerName;
                    // Type 1 entries print as Credit and all others as Payment, each with two
                    // decimals; an amount of 12550 prints as 125.50.
                    if(t.transactionType == 1) {
                        temp += "\nCredit: "
                                + String.format("%.2f",(t.amount / 100.0)) + "\n\n";
                        totalCredit = totalCredit + t.amount / 100.0;
                    } else {
                        totalPayment = totalPayment + t.amount / 100.0;
                        temp += "\nPayment: "
                                + String.format("%.2f",(t.amount / 100.0)) + "\n\n";
                    }
                    sb.append(temp);
                }

                //footer
                double net = totalCredit - totalPayment;
                // Net is credit minus payment: 150.00 credited and 40.00 paid gives Net
                // Credit(name): 110.00, and it turns negative when payments exceed credits.
                String totalsFormat = "Total Credit: "
                        + String.format("%.2f", totalCredit)
                        + "\nTotal Payment: "
                        + String.format("%.2f", totalPayment) + "\n";
                totalsFormat += "Net Credit("
                        + this.customerName + "): "
                        + String.format("%.2f", net) + "\n";
                // The promotional footer from AppConfig.poweredByText closes the text after a
                // blank line.
                sb.append(totalsFormat + "\n" + AppConfig.poweredByText());
                txt = sb.toString();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return txt;
    }

    /**
     * Shows details of the last entry in selectedTransactions, which a row tap sets to exactly the
     * tapped entry; the list must hold at least one entry.
     */
    public void showTransactionInfoDialog() {

        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.transaction_dialog, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setTitle("Transaction Info");

        TextView name = (TextView) promptsView.findViewById(R.id.name_text);
        TextView type = (TextView) promptsView.findViewById(R.id.type_text);
        TextView amount = (TextView) promptsView.findViewById(R.id.amount_text);
        TextView description = (TextView) promptsView.findViewById(R.id.description_text);
        TextView entryDate = (TextView) promptsView.findViewById(R.id.transaction_entry_text);
        TextView date = (TextView) promptsView.findViewById(R.id.transaction_date_text);
        LinearLayout cumulativeAmountLayout = (LinearLayout) promptsView.findViewById(R.id.cumulativeAmountLayout);
        // The cumulative amount section of the shared layout is hidden here, since only the one
        // entry is shown.
        cumulativeAmountLayout.setVisibility(View.GONE);
        Iterator iter = selectedTransactions.iterator();
        Transaction tempT = null;
        while(iter.hasNext()) {
            tempT = (Transaction)iter.next();
        }
        String tName = tempT.customerName;
        String transactionType = "";
        // Type 1 shows as Credit and type 2 as Payment; any other type leaves the label blank.
        if (tempT.transactionType == 1) {
            transactionType = "Credit";
        } else if (tempT.transactionType == 2) {
            transactionType = "Payment";
        }
        String transactionDescription = tempT.description;
        SimpleDateFormat df = new SimpleDateFormat("dd/MMM/yy");
        // entryDate and transactionDate hold epoch milliseconds, turned into Date objects for
        // dd/MMM/yy display.
        Date transactionEntryDate = new Date(tempT.entryDate);
        Date transactionDate = new Date(tempT.transactionDate);
        // Amounts are stored in hundredths, so 4999 shows as 49.99.
        double tAmount = tempT.amount / 100.0;
        name.setText(": " + tName);
        type.setText(": " + transactionType);
        amount.setText(": " + String.format("%.2f", tAmount));
        description.setText(": " + transactionDescription);
        entryDate.setText(": " + df.format(transactionEntryDate));
        date.setText(": " + df.format(transactionDate));
        // The dialog cannot be cancelled by back key or outside touch; only Close dismisses it.
        alertDialogBuilder
                .setCancelable(false)
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Loads entries when none are held or reload is true, then totals them and rebuilds the footer
     * and adapter on every call; the return value is always false.
     */
    protected boolean refreshList(boolean reload) {

        if (this.transactionRepository == null) {
            this.transactionRepository = new TransactionDao(this);
        }
        if (this.transactions == null || reload) {
            // The range comes from currentTransaction's createdAt and updatedAt, filtered by the
            // operation type chosen in onCreate.
            this.transactions = this.transactionRepository.listInDateRange(this.currentTransaction.createdAt,
                    this.currentTransaction.updatedAt, this.operationType);
        }
        // An empty list replaces a null result, so the adapter and the export and summary code
        // always have a list to read.
        if (this.transactions == null) {
            this.transactions = new ArrayList<Transaction>();
        }
        layoutInflater = getLayoutInflater();
        totalFooterView = (ViewGroup) layoutInflater.inflate(R.layout.summary_detail_total_list_row, null);
        totalBalanceText = totalFooterView.findViewById(R.id.summary_detail_total_baki);
        totalPaymentText = totalFooterView.findViewById(R.id.summary_detail_total_payment);
        // Sums stay in integer hundredths; 2500 credited and 1000 paid display as 25.00 and 10.00.
        int totalBalance = 0, totalPayments = 0;
        if(this.transactions != null && this.transactions.size() > 0) {
            Iterator iter = this.transactions.iterator();
            while (iter.hasNext()) {
                this.currentTransaction = (Transaction) iter.next();
                // Entries with a type other than 1 or 2 are counted in neither total.
                if (this.currentTransaction.transactionType == 1) {
                    totalBalance += this.currentTransaction.amount;
                } else if (this.currentTransaction.transactionType == 2) {
                    totalPayments += this.currentTransaction.amount;
                }
            }
        }
        double tB = totalBalance / 100.0;
        double tP = totalPayments / 100.0;
        totalBalanceText.setText(String.format("%.2f", tB));
        totalPaymentText.setText(String.format("%.2f", tP));
        totalBalanceText.setTextColor(Color.WHITE);
        totalPaymentText.setTextColor(Color.WHITE);

        SummaryDetailListAdapter summaryAdapter = new SummaryDetailListAdapter(SummaryDetailListActivity.this, this.transactions);
        // The footer is added before setAdapter and marked not selectable, so tapping it is not
        // treated as a row tap.
        this.listView.addFooterView(totalFooterView, null, false);
        this.listView.setAdapter(summaryAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes transactions directly, which lines up because the adapter was
                // built from this same list and the footer comes after it.
                Transaction t = SummaryDetailListActivity.this.transactions.get(position);
                SummaryDetailListActivity.this.selectedTransactions = new ArrayList<Transaction>();
                SummaryDetailListActivity.this.selectedTransactions.add(t);
                SummaryDetailListActivity.this.showTransactionInfoDialog();
            }
        });

        // Scrolls to the last row; getCount is the adapter's own count, which does not include the
        // footer.
        this.listView.setSelection(summaryAdapter.getCount() - 1);
        return false;
    }

    /**
     * Builds an ACTION_SEND email to the given address, with the zip at fName attached and a
     * subject and body taken from the stored registration, and opens a chooser for it.
     */
    public void sendBackupByEmail(final String fName, String email) {
        RegistrationDao bd = new RegistrationDao(SummaryDetailListActivity.this);
        Registration sd = bd.findRegistration("");
        // With no registration stored, the profile lines are left blank.
        if (sd == null) {
            sd = new Registration();
        }
        // Keeps only what follows the last slash; a path without a slash is used whole, since
        // lastIndexOf returns -1 and the substring then starts at 0.
        String fileName = fName.substring(fName.lastIndexOf('/') + 1);
        String subject = "Transaction Information Backup: "
                + sd.businessName
                + "(" + sd.mobileNumber1 + ") : " + fileName;
        String text = sd.businessName + "(" + sd.shortName + ")\n"
                + sd.address
                + "\n\n\nMobile: " + sd.mobileNumber1;
        // The second mobile number and the email are added to the body only when non-empty.
        if (sd.mobileNumber2 != null && sd.mobileNumber2.length() > 0) {
            text += "\nWhatsApp: " + sd.mobileNumber2;
        }
        if (sd.email != null && sd.email.length() > 0) {
            text += "\nEmail: " + sd.email;
        }

        text += "\n\n" + AppConfig.poweredByText();
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        File fileIn = new File(fName);
        // Nothing is launched when the file is missing or unreadable, and no message tells the
        // user.
        if (fileIn.exists()) {
            if (fileIn.canRead()) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileIn));
                startActivity(Intent.createChooser(emailIntent, "Sending Email"));
            }
        }
    }


    /**
     * Starts an export only on status 0 with a non-empty FTP login and password; null strings here
     * would throw.
     */
    @Override
    public void onResult(int status, String server, String login, String password, String port, String remoteDir) {
        if (status == 0 && login.length() > 0 && password.length() > 0 ) {
            this.exportToExcel();
        }
    }

    /**
     * Packs files into a zip at fName using deflate at normal level through zip4j. It returns
     * false only when zip4j throws ZipException; other exceptions reach the caller, which in
     * exportToExcel is inside a catch-all.
     */
    protected boolean createZipFile(String fName, ArrayList<File> files)
            throws java.lang.CloneNotSupportedException {
        try {
            ZipFile fZip = new ZipFile(fName);
            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            fZip.addFiles(files, zipParameters);
        } catch (ZipException ze) {
            ze.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public void onError(String errorMessage) {}

    /**
     * Forwards server responses to registrationHandler; without it the response is dropped after a
     * message.
     */
    @Override
    public void onResult(int statusCode, Object obj) {

        if (this.registrationHandler == null) {
            MessageUtil.show(getApplicationContext(), "This shouldnt happen\nEmailSetting is null");
            return;
        }
        this.registrationHandler.onServerResponse(statusCode, obj);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary_detail_list);
        listView = (ListView) findViewById(R.id.summary_detail_list);
        // Created here, before any server result can arrive, so the two-argument onResult forwards
        // responses to it instead of showing its message.
        registrationHandler = new RegistrationHandler(this, this, this);

        // The intent must carry a non-empty list under SummaryValues. The loop leaves
        // currentTransaction on its last entry, whose note becomes customerName and whose
        // createdAt and updatedAt bound the entries loaded by refreshList.
        selectedTransactions = (ArrayList<Transaction>) getIntent().getSerializableExtra("SummaryValues");
        Iterator iter = selectedTransactions.iterator();
        while (iter.hasNext()) {
            currentTransaction = (Transaction) iter.next();
        }
        customerName = currentTransaction.note;
        setTitle("Trns: " + customerName);
        // Vendor mode loads vendor entries (operation type 1); otherwise customer entries (2).
        if (AppState.active == true) {
            this.operationType = 1;
        } else {
            this.operationType = 2;
        }
        // Passing true forces the first load, even though transactions is still null at this
        // point.
        this.refreshList(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.summary_detail_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Despite its id, this item shares the summary text through WhatsAppSender once it is
            // installed, with the number field prefilled from the registration's first mobile
            // number.
            case R.id.action_summary_detail_copy_to_clipboard:
                if (!WhatsAppSender.isInstalled(SummaryDetailListActivity.this)) {
                    MessageUtil.show(SummaryDetailListActivity.this, "Please install WhatsApp and then try again");
                } else {
                    this.actionType = 2;
                    RegistrationDao bd = new RegistrationDao(this);
                    String mobile = "";
                    Registration sd = bd.findRegistration("");
                    if (sd != null) {
                        mobile = sd.mobileNumber1;
                    }
                    String summary = this.buildSummaryText();
                    if (summary.isEmpty()) {
                        Toast.makeText(getApplicationContext(), "No data available", Toast.LENGTH_LONG).show();
                    } else {
                        this.showWhatsAppNumberDialog(mobile, summary);
                    }
                }
                return true;
            case R.id.action_summary_detail_file_export:
                // Setting 1 here makes the later send dialog ask for an email address and attach
                // the exported zip.
                actionType = 1;
                this.exportToExcel();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
