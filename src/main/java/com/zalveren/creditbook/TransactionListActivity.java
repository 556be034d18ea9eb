/*
 * Shows one customer's transactions in a list framed by an opening-balance header row and a totals
 * footer row, and lets the user filter them by date range and type, edit, delete, inspect or
 * message one transaction, and export or share the list. The customer comes from the
 * "CustomerValues" intent extra. loadTransactions fetches the last 30 days through TransactionDao,
 * sorts them, writes a running balance into each transaction and wires the row taps. A tap stores
 * the tapped transaction in selectedTransactions, which every item action then reads. Edits and
 * deletes change the customer's totals inside an explicit BEGIN/COMMIT/ROLLBACK on the shared
 * database and then reload the list, and amounts are stored as ints in hundredths and divided by
 * 100 for display.
 */
package com.zalveren.creditbook;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ExportableTable;
import app.network.NetworkTask;
import app.common.util.IntentUtil;
import app.util.MessageUtil;
import app.util.PhoneUtil;
import app.util.WhatsAppSender;
import app.log.Logger;

import com.zalveren.creditbook.dao.CustomerDao;
import com.zalveren.creditbook.dao.RegistrationDao;
import com.zalveren.creditbook.dao.TransactionDao;
import com.zalveren.creditbook.model.Contact;
import com.zalveren.creditbook.model.Customer;
import com.zalveren.creditbook.model.Registration;
import com.zalveren.creditbook.model.Transaction;
import com.zalveren.creditbook.net.ParamsCallback;
import com.zalveren.creditbook.net.RegistrationHandler;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Also receives the filter spinner's selections, the network result that restarts an export, and
 * params results that are forwarded to settingsHandler.
 */
@SuppressLint("InflateParams")
public class TransactionListActivity extends AppCompatActivity
        implements AdapterView.OnItemSelectedListener, NetworkTask.ResultListener, ParamsCallback {

    // Arraylist used to store multiple customers
    private ArrayList<Customer> customers;

    // holds multiple Selected transactions
    private ArrayList<Transaction> selectedTransactions;

    // Used to access Database Table
    private TransactionDao        dataHandler  = null;
    /**
     * Rows currently shown. Each element's balance field is overwritten with the running balance
     * whenever the list is loaded or filtered, and the row-tap handler, buildTransactionText and
     * the message text all read from this list.
     */
    ArrayList<Transaction>        transactions = null;
    /**
     * Id of the customer whose rows are listed, copied from the customer object at each load or
     * filter.
     */
    private int                   customerId;
    /**
     * Holds the last transaction visited by the balance loops.
     */
    private Transaction           currentTransaction = null;

    /**
     * Shared by the filter defaults and all three date pickers: each picker opens at this
     * calendar's date and writes the chosen date back into it, so the next picker opens at the
     * last date picked.
     */
    Calendar   calendar = Calendar.getInstance();
    private LayoutInflater layoutInflater      = null;

    // used in edit dialog
    private EditText            editDateField;
    private EditText            editAmountField;
    private EditText            editDescriptionField;
    /**
     * Created on first use in showEditDialog and kept afterwards.
     */
    private TransactionDao      editRepository = null;
    @SuppressWarnings("CanBeFinal")
    Transaction         editTransaction = null;

    private CheckBox  fromDateCheck;
    private CheckBox toDateCheck;
    private EditText  fromDateField;
    private EditText    toDateField;
    private Spinner     transactionTypeSpinner;
    /**
     * Label last reported by the filter spinner, compared as text against "Credit & Payment",
     * "Credit Only" and "Payment Only" when the filter is applied.
     */
    private String      selectedType;
    private ListView    transactionListView;
    String              title;
    /**
     * The header and footer rows are inflated once and then reused, so every reload removes them
     * from the list view before adding them again.
     */
    private ViewGroup   openingBalanceRow;
    private ViewGroup   totalRow;
    private TextView openingBalanceDateView;

    private RegistrationHandler settingsHandler;

    private TextView openingBalanceAmountView;
    private TextView totalCreditView;
    private TextView totalPaymentView;
    private TextView totalBalanceView;
    private TextView creditLimitView;
    private TextView netBalanceView;

    private SharedPreferences smsPreferences;

    /**
     * 1 after the file-export menu item (email) and 2 after the WhatsApp item; sendFile and
     * showSendDialog branch on this value.
     */
    private int sendMode = 0;

    @SuppressWarnings("CanBeFinal")
    String       exportDirectory = "";
    private String fileNameToSave  = "";
    @SuppressWarnings("CanBeFinal")
    ArrayList<File> exportFiles     = null;

    /**
     * Passed as the parent to every inflate call here, so each layout is inflated without being
     * attached to a parent.
     */
    ViewGroup dialogRoot = null;
    /**
     * Set after a successful edit or delete; from then on loadTransactions re-reads the customer
     * from the database instead of using the copy from the intent.
     */
    private boolean dataChanged = false;

    /**
     * Handles the choice made in the item menu of a list row
     */
    DialogInterface.OnClickListener itemActionListener = new DialogInterface.OnClickListener() {

        // The cases follow the order of the items array in showItemMenu: edit, delete, send
        // message, info.
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0 -> showEditDialog();
                case 1 -> confirmDelete();
                case 2 -> confirmSendMessage();
                case 3 -> showTransactionInfo();
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppState receives this activity as its context before any data access happens.
        super.onCreate(savedInstanceState);
        AppState.setContext(this);
        setContentView(R.layout.activity_transaction_list);
        transactionListView = findViewById(R.id.transaction_list);

        // loadTransactions is where the header and footer text views are looked up and the title
        // is set, so it has to run before the title is applied and the views are coloured below.
        loadTransactions(true);

        setTitle(title);

        totalCreditView.setTextColor(Color.WHITE);
        totalPaymentView.setTextColor(Color.WHITE);
        totalBalanceView.setTextColor(Color.WHITE);

        openingBalanceAmountView.setTextColor(Color.WHITE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_transaction_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch returns true to consume the menu event; unknown items fall through to the
        // superclass.
        switch (item.getItemId()) {

            case R.id.action_transaction_filter -> {
                showFilterDialog();
                return true;
            }
            case R.id.action_transaction_file_export -> {
                // The mode is set before the export dialog opens, so that sendFile later takes the
                // email path.
                sendMode = 1;
                return exportToExcel();
            }
            case R.id.action_transaction_copy_to_clipboard -> {
                // Mode 2 makes sendFile and showSendDialog take the WhatsApp path.
                sendMode = 2;
                if (WhatsAppSender.isInstalled(this)) {
                    // The first customer in the list supplies the mobile number that pre-fills the
                    // dialog.
                    Customer customer = null;
                    if (customers != null) {
                        for (Customer temp : customers) {
                            customer = temp;
                            break;
                        }
                    }
                    // Empty when no transactions are listed or when building the text fails.
                    String transactionText =  buildTransactionText();
                    if (transactionText.isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Transaction data is not available",
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Opens the number dialog pre-filled with the customer's mobile; the
                        // number can be changed before sending.
                        openWhatsApp(customer.mobileNumber, transactionText);
                    }
                } else {
                    MessageUtil.show(this, "Please install WhatsApp and then try again");
                }
                return true;
            }
            default -> {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Showing Filter Dialog
     */
    private void showFilterDialog() {

        // The views are looked up again every time the dialog opens, and the fields that hold them
        // are reassigned, so the Show handler always reads the dialog currently on screen.
        View view = LayoutInflater.from(this).inflate(R.layout.transaction_list_filter, dialogRoot);

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(view);
        alertDialog.setTitle("Filter");

        fromDateCheck = view.findViewById(R.id.check_from_date);
        toDateCheck = view.findViewById(R.id.check_to_date);

        fromDateField = view.findViewById(R.id.from_date);
        toDateField = view.findViewById(R.id.to_date);

        SimpleDateFormat format = new SimpleDateFormat("dd/MMM/yyyy", Locale.US);

        // The from-date defaults to 30 days before today and the to-date to today. Moving the
        // shared calendar back 30 days also makes both pickers open at that date.
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, -30);
        String strDate = format.format(calendar.getTime());
        fromDateField.setText(strDate);

        String endDate = format.format(new Date());
        toDateField.setText(endDate);

        // The check boxes only enable or disable their date fields. The Show handler uses the
        // check states to pick a query, but it still parses both fields whatever their state.
        fromDateCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (fromDateCheck.isChecked()) {
                    fromDateField.setEnabled(true);
                } else {
                    fromDateField.setEnabled(false);
                }

            }
        });

        toDateCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (toDateCheck.isChecked()) {
                    toDateField.setEnabled(true);
                } else {
                    toDateField.setEnabled(false);
                }
            }
        });

        // Both pickers start at the shared calendar and send the result to their own listener,
        // which writes the field.
        fromDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog dialog =
                        new DatePickerDialog(TransactionListActivity.this, fromDateListener,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        toDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog dialog =
                        new DatePickerDialog(TransactionListActivity.this, toDateListener,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        transactionTypeSpinner = view.findViewById(R.id.transaction_type_spinner);

        // Selections are reported to onItemSelected, which stores the label in selectedType.
        transactionTypeSpinner.setOnItemSelectedListener(this);

        List<String> transactionType = new ArrayList<>();
        transactionType.add("Credit & Payment");
        transactionType.add("Credit Only");
        transactionType.add("Payment Only");

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, transactionType);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        transactionTypeSpinner.setAdapter(dataAdapter);

        // Rebuilds the list from the filter choices. It removes the header and footer, reloads the
        // customer, runs one of nine queries, recomputes the opening balance, the running balances
        // and the totals, and then re-attaches the rows with a new adapter.
        alertDialog.setPositiveButton("Show",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        try {

                            // The rows are re-added near the end of this handler; removing them
                            // first keeps each of them in the list only once.
                            transactionListView.removeHeaderView(openingBalanceRow);
                            transactionListView.removeFooterView(totalRow);
                            SimpleDateFormat DateFormat =
                                    new SimpleDateFormat("dd/MMM/yyyy", Locale.US);
                            String strFromDate = fromDateField.getText().toString();
                            String strToDate = toDateField.getText().toString();
                            // Both fields must hold dd/MMM/yyyy text in US month names. A parse
                            // failure goes to the catch below, and none of the new values are
                            // shown.
                            Date fromDate = DateFormat.parse(strFromDate);
                            Date toDate = DateFormat.parse(strToDate);

                            Intent i = getIntent();
                            // The customer is the last element of the intent list, the same one
                            // loadTransactions uses.
                            customers =
                                    (ArrayList<Customer>) i.getSerializableExtra("CustomerValues");
                            Customer customer = null;
                            for (Customer temp : customers) {
                                customer = temp;
                            }

                            SimpleDateFormat PDFDateFormat =
                                    new SimpleDateFormat("dd/MMM/yy");

                            customerId = customer.customerId;
                            SimpleDateFormat MinDateFormate = new SimpleDateFormat("ddMMMyy");

                            // dataHandler is normally already created by loadTransactions and is
                            // only built here if it is missing.
                            if (dataHandler == null)
                                dataHandler = new TransactionDao(TransactionListActivity.this);

                            // There are two check states for each of the two boxes and three type
                            // labels, giving nine branches, and at most one of them matches. The
                            // string passed to listByCustomer is the customer id, optionally
                            // followed by " and " and conditions on transaction_date (epoch
                            // milliseconds) and transaction_type (1 credit, 2 payment). If no
                            // branch matches, transactions and title keep their previous values.
                            if (!fromDateCheck.isChecked() && !toDateCheck.isChecked() &&
                                    selectedType.equals("Credit & Payment")) {
                                transactions = dataHandler.listByCustomer(Integer.toString(customerId));
                                title = "All the Transactions";
                            }
                            if (!fromDateCheck.isChecked() && !toDateCheck.isChecked() &&
                                    selectedType.equals("Credit Only")) {
                                String constraints = Integer.toString(customerId) + " and " + // constraints
                                        "transaction_type = 1";
                                transactions = dataHandler.listByCustomer(constraints);
                                title = "All the Credit Trns";
                            }
                            if (!fromDateCheck.isChecked() && !toDateCheck.isChecked() &&
                                    selectedType.equals("Payment Only")) {
                                String constraints = Integer.toString(customerId) + " and " + // constraints
                                        "transaction_type = 2";
                                transactions = dataHandler.listByCustomer(constraints);
                                title = "All the Payment Trns";
                            }

                            // These stay 0 in the branches without a from-date, so the "all" and
                            // "till" views open with a balance of 0.00.
                            int credit = 0;
                            int payment = 0;
                            String fBalanceDate = "";
                            if (fromDateCheck.isChecked() && !toDateCheck.isChecked() &&
                                    selectedType.equals("Credit & Payment")) {
                                String constraints = Integer.toString(customerId) + " and " + // constraints
                                        "transaction_date >= " + fromDate.getTime();
                                transactions = dataHandler.listByCustomer(constraints);
                                // The opening balance always sums both types before the from-date,
                                // even when the list shows only one type, so the running balance
                                // continues from the customer's full position.
                                credit = dataHandler.sumAmountBefore(customerId, 1, fromDate.getTime());
                                payment = dataHandler.sumAmountBefore(customerId, 2, fromDate.getTime());
                                fBalanceDate = PDFDateFormat.format(fromDate);
                                title = "Trns After " + MinDateFormate.format(fromDate);
                            }
                            if (fromDateCheck.isChecked() && !toDateCheck.isChecked() &&
                                    selectedType.equals("Credit Only")) {
                                String constraints = Integer.toString(customerId) + " and " + // constraints
                                        "transaction_date >= " + fromDate.getTime() + " and " + "transaction_type = 1";
                                transactions = dataHandler.listByCustomer(constraints);
                                credit = dataHandler.sumAmountBefore(customerId, 1, fromDate.getTime());
                                payment = dataHandler.sumAmountBefore(customerId, 2, fromDate.getTime());
                                fBalanceDate = PDFDateFormat.format(fromDate);
                                title = "Credit After " + MinDateFormate.format(fromDate);
                            }
                            if (fromDateCheck.isChecked() && !toDateCheck.isChecked() &&
                                    selectedType.equals("Payment Only")) {
                                String constraints = Integer.toString(customerId) + " and " + // constraints
                                        "transaction_date >= " + fromDate.getTime() + " and " + "transaction_type = 2";
                                transactions = dataHandler.listByCustomer(constraints);
                                credit = dataHandler.sumAmountBefore(customerId, 1, fromDate.getTime());
                                payment = dataHandler.sumAmountBefore(customerId, 2, fromDate.getTime());
                                fBalanceDate = PDFDateFormat.format(fromDate);
                                title = "Payment After " + MinDateFormate.format(fromDate);
                            }
                            // These branches leave fBalanceDate empty, so further down the header
                            // is labelled with the date of the first returned transaction.
                            if (!fromDateCheck.isChecked() && toDateCheck.isChecked() &&
                                    selectedType.equals("Credit & Payment")) {
                                String constraints = Integer.toString(customerId) + " and " + // constraints
                                        "transaction_date <= " + toDate.getTime();
                                transactions = dataHandler.listByCustomer(constraints);
                                title = "Trns Till " + MinDateFormate.format(toDate);
                            }
                            if (!fromDateCheck.isChecked() && toDateCheck.isChecked() &&
                                    selectedType.equals("Credit Only")) {
                                String constraints = Integer.toString(customerId) + " and " + // constraints
                                        "transaction_date <= " + toDate.getTime() + " and " + "transaction_type = 1";
                                transactions = dataHandler.listByCustomer(constraints);
                                title = "Credit Till " + MinDateFormate.format(toDate);
                            }
                            if (!fromDateCheck.isChecked() && toDateCheck.isChecked() &&
                                    selectedType.equals("Payment Only")) {
                                String constraints = Integer.toString(customerId) + " and " + // constraints
                                        "transaction_date <= " + toDate.getTime() + " and " + "transaction_type = 2";
                                transactions = dataHandler.listByCustomer(constraints);
                                title = "Payment Till " + MinDateFormate.format(toDate);
                            }
                            if (fromDateCheck.isChecked() && toDateCheck.isChecked() &&
                                    selectedType.equals("Credit & Payment")) {
                                // SQL BETWEEN includes both ends. The to-date is parsed to
                                // midnight, so only rows stored at or before midnight of that day
                                // fall inside the range.
                                String constraints = Integer.toString(customerId) + " and " + // constraints
                                        "transaction_date between " + fromDate.getTime() + " and " +
                                        toDate.getTime();
                                transactions = dataHandler.listByCustomer(constraints);
                                credit = dataHandler.sumAmountBefore(customerId, 1, fromDate.getTime());
                                payment = dataHandler.sumAmountBefore(customerId, 2, fromDate.getTime());
                                fBalanceDate = PDFDateFormat.format(fromDate);
                                title = "Trns:" + MinDateFormate.format(fromDate) + "-" + MinDateFormate.format(toDate);
                            }
                            if (fromDateCheck.isChecked() && toDateCheck.isChecked() &&
                                    selectedType.equals("Credit Only")) {
                                String constraints = Integer.toString(customerId) + " and " + // constraints
                                        "transaction_date between " + fromDate.getTime() + " and " +
                                        toDate.getTime() + " and " + "transaction_type = 1";
                                transactions = dataHandler.listByCustomer(constraints);
                                credit = dataHandler.sumAmountBefore(customerId, 1, fromDate.getTime());
                                payment = dataHandler.sumAmountBefore(customerId, 2, fromDate.getTime());
                                fBalanceDate = PDFDateFormat.format(fromDate);
                                title = "Credit:" + MinDateFormate.format(fromDate) + "-" + MinDateFormate.format(toDate);
                            }
                            if (fromDateCheck.isChecked() && toDateCheck.isChecked() &&
                                    selectedType.equals("Payment Only")) {
                                String constraints = Integer.toString(customerId) + " and " + // constraints
                                        "transaction_date between " + fromDate.getTime() + " and " +
                                        toDate.getTime() + " and " + "transaction_type = 2";
                                transactions = dataHandler.listByCustomer(constraints);
                                credit = dataHandler.sumAmountBefore(customerId, 1, fromDate.getTime());
                                payment = dataHandler.sumAmountBefore(customerId, 2, fromDate.getTime());
                                fBalanceDate = PDFDateFormat.format(fromDate);
                                title = "Pymnt:" + MinDateFormate.format(fromDate) + "-" + MinDateFormate.format(toDate);
                            }

                            // Keeps the first transaction as returned by the query; its date
                            // labels the header when no from-date was chosen.
                            Transaction minstrans = null;
                            if (transactions != null && transactions.size() > 0)
                                for (Transaction temp : transactions) {
                                    minstrans = temp;
                                    break;
                                }

                            setTitle(title);

                            if (transactions == null) {
                                transactions = new ArrayList<>();
                            }

                            // Every running balance depends on all rows before it, so the list is
                            // sorted with Transaction.BY_DATE before the loop below.
                            Collections.sort(transactions, Transaction.BY_DATE);

                            // Example: credits of 150000 and payments of 50000 before the
                            // from-date give (150000 - 50000) / 100 = 1000.00.
                            double openingBalance = (credit - payment) / 100d;

                            openingBalanceAmountView.setText(String.format("%.2f", openingBalance));
                            if (fBalanceDate.equals("") && minstrans != null) {
                                long minday = minstrans.transactionDate;
                                fBalanceDate = PDFDateFormat.format(new Date(minday));
                            }
                            openingBalanceDateView.setText(fBalanceDate);

                            int totalCredit = 0;
                            int totalPayment = 0;
                            double totalCreditInRs;
                            double totalPaymentInRs;
                            double balance = openingBalance;
                            // Example: starting from 1000.00, a credit of 25050 gives 1250.50 and
                            // a following payment of 5000 gives 1200.50, and each value is stored
                            // on its row. Rows whose type is neither 1 nor 2 add nothing to the
                            // totals and keep their old balance.
                            if (transactions != null && transactions.size() > 0) {
                                for (Transaction trans : transactions) {
                                    currentTransaction = trans;
                                    if (currentTransaction.transactionType == 1) {
                                        totalCredit += currentTransaction.amount;
                                        balance += (currentTransaction.amount / 100d);
                                        currentTransaction.balance = balance;
                                    } else if (currentTransaction.transactionType == 2) {
                                        totalPayment += currentTransaction.amount;
                                        balance -= (currentTransaction.amount / 100d);
                                        currentTransaction.balance = balance;
                                    }
                                }
                            }

                            totalCreditInRs = (totalCredit / 100d);
                            totalPaymentInRs = (totalPayment / 100d);
                            totalCreditView.setText(String.format("%.2f", totalCreditInRs));
                            totalPaymentView.setText(String.format("%.2f", totalPaymentInRs));
                            totalBalanceView.setText(String.format("%.2f", balance));

                            // The item click listener set in loadTransactions stays in place. It
                            // reads the transactions field, which now points at the filtered list,
                            // so taps still map to the right row.
                            TransactionListAdapter adapter =
                                    new TransactionListAdapter(TransactionListActivity.this, transactions);

                            // Added with isSelectable false, so taps on the header or footer do
                            // not reach the item handler; they are added before setAdapter.
                            transactionListView.addHeaderView(openingBalanceRow, null, false);
                            transactionListView.addFooterView(totalRow, null, false);
                            transactionListView.setAdapter(adapter);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        // Setting Negative "Close" Button
        alertDialog.setNegativeButton("Close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Passing null for OPEN creates the button without a handler. WhatsAppShowListener attaches
     * SendButtonListener once the dialog is shown, so the click goes to that listener, which sends
     * and then cancels the dialog itself. Touching outside the dialog does not close it.
     */
    private void openWhatsApp(String mobile, String message) {

        try {
            View mobileNumberView =
                    LayoutInflater.from(this).inflate(R.layout.mobile_number_layout, null);
            final AlertDialog.Builder MobileDialog = new AlertDialog.Builder(this);
            MobileDialog.setView(mobileNumberView);
            MobileDialog.setTitle("Open WhatsApp");
            TextView lblInstruction = mobileNumberView.findViewById(R.id.lblInstruction);
            lblInstruction.setVisibility(View.VISIBLE);
            lblInstruction.setText("*Please prefix the country code to the mobile number");
            EditText editMobileNumber = mobileNumberView.findViewById(R.id.txtMobileNumber);
            editMobileNumber.setText(mobile);
            MobileDialog.setNegativeButton("CANCEL",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            MobileDialog.setPositiveButton("OPEN", null);
            AlertDialog dialog = MobileDialog.create();
            dialog.setOnShowListener(
                    new WhatsAppShowListener(this, dialog, editMobileNumber, message));
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Yes leads to prepareMessage, which builds the text from the selected transaction.
     */
    private void confirmSendMessage() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Send Message");
        alertDialog.setMessage("Do you want to send message?");
        alertDialog.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alertDialog.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prepareMessage();
                    }
                });

        alertDialog.show();
    }

    /**
     * The item order (SMS, Whatsapp) matches the cases in sendMethodListener.
     */
    protected void showSendMethodDialog() {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setTitle("Send Message");
        String[] items = {
                "SMS",
                "Whatsapp"
        };
        builder.setItems(items, sendMethodListener);
        builder.setNegativeButton("Close", null);
        builder.create().show();
    }

    /**
     * The order of these labels is what itemActionListener switches on.
     */
    protected void showItemMenu() {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setTitle("Select");
        String[] items = {
                "Edit Transaction",
                "Delete Transaction",
                "Send Message",
                "Transaction Info"
        };
        builder.setItems(items, itemActionListener);
        builder.setNegativeButton("Close", null);
        builder.create().show();
    }

    private void sendSmsMessage() {
        // Needs pendingMessage, which prepareMessage fills in before it opens the method dialog.
        IntentUtil.sendSms(this, pendingMessage.phone, pendingMessage.message);
    }

    /**
     * Holds a message waiting for a send method: its text in message and the mobile number in phone.
     */
    Contact pendingMessage = null;

    /**
     * Both cases read pendingMessage; SMS goes through IntentUtil and WhatsApp through the number
     * dialog in openWhatsApp.
     */
    DialogInterface.OnClickListener sendMethodListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {

            switch (which) {

                case 0: {
                    //send using SMS compose dialog
                    sendSmsMessage();
                    break;
                }
                case 1: {
                    openWhatsApp(pendingMessage.phone, pendingMessage.message);
                    break;
                }
            }

        }
    };


    /**
     * Builds the text for the last selected transaction and, if any text results, asks how to send
     * it. Nothing is offered when the mobile has fewer than 10 characters or when the customer's
     * type of user is neither 1 nor 2.
     */
    private void prepareMessage() {
        Registration settings = null;
        RegistrationDao db = new RegistrationDao(this);
        try {
            // The registration supplies the business name that the message builders receive.
            settings = db.findRegistration("");
        } catch (SQLException e) {
            Logger.log((byte) 4, "Error opening Registration table");
            Logger.logException(e);
            finish();
        }
        Transaction transaction = null;

        // The list holds only the tapped transaction, so the last element is that transaction.
        for (Transaction temp : selectedTransactions) {
            transaction = temp;
        }
        CustomerDao customerDao = new CustomerDao(this);
        // The customer is read fresh from the database by the transaction's customer id, so the
        // mobile number and message type are current.
        Customer customer = customerDao.findCustomer("customer_id=" + transaction.customerId);
        ReceiptMessageBuilder builder = new ReceiptMessageBuilder();
        String mobile = customer.mobileNumber;
        String message = "";
        String customerName = customer.customerName;

        String baki;
        // Example: an amount of 12550 becomes 125.50, which is formatted as "125.50".
        double bakiD = transaction.amount / 100d;
        // This is the running balance written by the last load or filter, not a value stored in
        // the database.
        double bakiDtemp = transaction.balance;
        baki = String.format("%.2f", bakiD);
        String bal = String.format("%.2f", bakiDtemp);
        String busName = settings.businessName;
        String description = transaction.description;
        int transType = transaction.transactionType;
        int msgConfg = customer.typeOfUser;

        smsPreferences = getSharedPreferences("SmsPreference", MODE_PRIVATE);
        // Whether the description goes into the message is read from the "SmsPreference" store,
        // and it is left out unless the user turned it on.
        boolean sendDesc = smsPreferences.getBoolean("send_description", false);

        SimpleDateFormat transDate = new SimpleDateFormat("dd-MMM-yyyy");
        String fServiceDate = transDate.format(new Date(transaction.transactionDate));

        // The mobile number must be non-empty and at least 10 characters long; anything shorter
        // shows the error alert instead.
        if (!mobile.equals("") && mobile.length() >= 10) {
            if (transType == CustomerListActivity.MODE_CREDIT) {
                // This is the balance before this credit. Example: a running balance of 1250.50
                // minus this 250.50 credit gives 1000.00.
                double credit = transaction.balance - bakiD;
                // typeOfUser 1 and 2 choose between the two message builders; any other value
                // leaves the message empty.
                if (msgConfg == 1) {
                    message = builder
                            .buildCreditSummary(credit, sendDesc, description,
                                    customerName, bal, baki, busName, fServiceDate);
                }
                if (msgConfg == 2) {
                    message = builder
                            .buildCreditNotice(credit, sendDesc, description,
                                    customerName, bal, baki, busName, fServiceDate);
                }
            }
            if (transType == CustomerListActivity.MODE_PAYMENT) {
                // This is the balance before this payment. Example: a running balance of 1000.00
                // plus this 200.00 payment gives 1200.00.
                double payment = transaction.balance + bakiD;
                String payBal = String.format("%.2f", payment);
                if (msgConfg == 1) {
                    message = builder
                            .buildPaymentMessage(sendDesc, description,
                                    customerName, payBal, baki, bal, busName, fServiceDate);
                }
                if (msgConfg == 2) {
                    message = builder
                            .buildPaymentNotice(sendDesc, description,
                                    customerName, payBal, baki, bal, busName, fServiceDate);

                }
            }
        } else {
            // The message stays empty on this path, so the check below offers nothing; Close
            // finishes the activity.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Invalid Mobile Number!");
            alertDialog.setMessage("Please enter a valid Mobile Number and try again.");
            alertDialog.setNegativeButton("Close",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            alertDialog.show();
        }

        // A send method is offered only when one of the builders produced text.
        if (message.length() > 0) {
            pendingMessage = new Contact();
            pendingMessage.message = message;
            pendingMessage.phone = mobile;
            showSendMethodDialog();
        }
    }

    /**
     * OK reopens the edit dialog. That dialog reloads the stored transaction's values, so the text
     * the user typed is not carried over.
     */
    private void showError(String message) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Error Message");
        alertDialog.setMessage(message);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showEditDialog();
            }
        });
        alertDialog.show();
    }


    /**
     * Used to show edit dialog window
     */
    private void showEditDialog() {

        try {

            View view = LayoutInflater.from(this).inflate(R.layout.transaction_amount_edit_dialog, dialogRoot);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setView(view);
            alertDialog.setTitle("Edit Transaction");

            editDateField      = view.findViewById(R.id.cashBalanceDateText);
            editAmountField    = view.findViewById(R.id.cashBalanceAmountText);
            editDescriptionField = view.findViewById(R.id.cashBalanceDescriptionText);

            SimpleDateFormat df = new SimpleDateFormat("dd/MMM/yyyy", Locale.US);
            String date = df.format(new Date());
            // Today's date is shown first and then replaced below by the transaction's own date.
            editDateField.setText(date);

            if (editRepository == null) {
                editRepository = new TransactionDao(this);
            }

            // The first selected transaction becomes editTransaction, which the Save button later
            // passes to updateTransaction.
            for (Transaction temp : selectedTransactions) {
                editTransaction = temp;
                break;
            }

            Date d = new Date(editTransaction.transactionDate);
            date = df.format(d);

            editDateField.setText(date);

            // Example: an amount of 12550 is shown as "125.50". Locale.US keeps the decimal point
            // a dot, so Double.valueOf can read it back on save.
            double amountInRs = editTransaction.amount / 100d;

            editAmountField.setText(String.format(Locale.US, "%.2f", amountInRs));

            editDescriptionField.setText(editTransaction.description);

            // The picker opens at the shared calendar's date, not at the date of the transaction
            // being edited.
            editDateField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DatePickerDialog dialog =
                            new DatePickerDialog(TransactionListActivity.this,
                                    editDateListener, calendar.get(Calendar.YEAR),
                                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                    dialog.show();
                }
            });

            alertDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    String strBaki = editAmountField.getText().toString();

                    // An empty amount or a negative value shows an error and reopens the dialog,
                    // while zero is accepted.
                    if (strBaki.equals("")) {
                        showError("Amount cannot be empty.");
                    } else {
                        double finalBaki = Double.valueOf(strBaki);
                        if (finalBaki < 0) {
                            showError("Please Enter a Valid Amount.");
                        } else {
                            updateTransaction(editTransaction);
                        }
                    }
                }
            });

            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Receive Date from DatePicker
     **/
    DatePickerDialog.OnDateSetListener editDateListener =
            new DatePickerDialog.OnDateSetListener() {
        // Writes the picked day into the shared calendar and then shows it in the edit dialog's
        // date field.
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateEditDateText();
        }
    };
    /**
     * Writes the picked day into the shared calendar and then shows it in the filter's from-date
     * field.
     */
    DatePickerDialog.OnDateSetListener fromDateListener =
            new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateFromDateText();
        }
    };
    /**
     * Writes the picked day into the shared calendar and then shows it in the filter's to-date
     * field.
     */
    DatePickerDialog.OnDateSetListener toDateListener =
            new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateToDateText();
        }
    };

    /**
     * Used to set date to Text Field
     */
    private void updateEditDateText() {
        // All three text setters use dd/MMM/yyyy in US month names, the format the filter and Save
        // handlers parse.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy", Locale.US);
        editDateField.setText(sdf.format(calendar.getTime()));
    }

    private void updateFromDateText() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy", Locale.US);
        fromDateField.setText(sdf.format(calendar.getTime()));
    }

    private void updateToDateText() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy", Locale.US);
        toDateField.setText(sdf.format(calendar.getTime()));
    }

    /**
     * Asks to confirm deleting the selected transaction
     */

    private void confirmDelete() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Delete");
        alertDialog.setMessage("Do you want to delete selected transaction?");
        alertDialog.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alertDialog.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTransaction();
                    }
                });

        alertDialog.show();
    }

    /**
     * Deleting Selected Transactions
     */
    private void deleteTransaction() {

        // Takes the selected transaction off the customer's totals and deletes its row. On success
        // it commits and reloads the list; on any other status it rolls back and closes the
        // activity.
        try {

            CustomerDao customerDao = new CustomerDao(this);
            TransactionDao transactionDao = new TransactionDao(this);
            Transaction deleteTransaction = null;

            // The list holds only the tapped transaction.
            for (Transaction temp : selectedTransactions) {
                deleteTransaction = temp;
            }

            int transactionId = deleteTransaction.id;
            int transactionType = deleteTransaction.transactionType;
            int amount = deleteTransaction.amount;

            Customer customer = customerDao.findCustomer("customer_id=" + deleteTransaction.customerId);

            // A credit is taken off the pending total and a payment off the paid total. Example:
            // deleting a 5000 credit from a pending total of 52550 leaves 47550.
            if (transactionType == 1) {
                customer.amountPendingTillDate -= amount;
            } else if (transactionType == 2) {
                customer.amountPaidTillDate -= amount;
            }

            // The row delete and the customer update are grouped here, so they are committed or
            // rolled back together.
            ExportableTable.database.execSQL("BEGIN TRANSACTION;");

            //deleting Transaction records based on transaction Id.
            long updateStatus = transactionDao.deleteWhere("transaction_id=" + transactionId);

            // A status of 0 is the only case treated as success, for both the delete and the
            // customer update.
            if (updateStatus == 0) {
                Logger.enqueue((byte) 4, "Transaction deleted successfully");
                long latestTransactionDate;
                // The last credit or payment date is read again after the delete, so it reflects
                // only the remaining rows.
                if (transactionType == 1) {
                    latestTransactionDate =
                            transactionDao.latestTransactionDate(customer.customerId, transactionType);
                    customer.lastBakiDate = latestTransactionDate;
                } else if (transactionType == 2) {
                    latestTransactionDate =
                            transactionDao.latestTransactionDate(customer.customerId, transactionType);
                    customer.lastPaymentDate = latestTransactionDate;
                }

                updateStatus = customerDao.updateCustomer(customer);

                if (updateStatus == 0) {
                    ExportableTable.database.execSQL("COMMIT;");
                    Logger.enqueue((byte) 4, "Customer DataBase updated successfully");
                    dataChanged = true;
                    // loadTransactions adds the header and footer back, so they are removed first.
                    // The reload returns to the last 30 days, which drops any filter that was
                    // applied.
                    transactionListView.removeHeaderView(openingBalanceRow);
                    transactionListView.removeFooterView(totalRow);
                    transactionListView.invalidateViews();
                    loadTransactions(true);
                    // RESULT_OK tells the caller the data changed.
                    setResult(RESULT_OK);
                    return;
                }
            }
            // Reached when either status is not 0; the activity then ends with RESULT_CANCELED.
            ExportableTable.database.execSQL("ROLLBACK;");
            MessageUtil.show(this, "Transaction List deleting FAILED");
            Logger.log((byte) 4, "Database deleting failed");
            setResult(RESULT_CANCELED);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Save Edit updateTransaction to Data Handler class
     */
    private void updateTransaction(Transaction transaction) {

        // Validates the edited date, writes the new date, amount and description into the
        // transaction, and shifts the customer's totals by the difference. The row and the
        // customer are then updated in one database transaction, which is committed and followed
        // by a reload only if both return 0.
        try {

            TransactionDao transactionDao = new TransactionDao(this);
            // The old amount is kept so the customer's totals can be shifted by the difference.
            int currentAmount = transaction.amount;

            SimpleDateFormat DateFormat = new SimpleDateFormat("dd/MMM/yyyy", Locale.US);
            String strDate = editDateField.getText().toString();
            Date currentDate = DateFormat.parse(strDate);
            // Formatting today and parsing it back drops the time of day, so the comparison below
            // works on whole days.
            DateFormat = new SimpleDateFormat("dd/MMM/yyyy");
            String strCurrentDate2 = DateFormat.format(new Date());
            Date currentDate2 = DateFormat.parse(strCurrentDate2);

            int ret = currentDate.compareTo(currentDate2);

            // A date after today shows an error, and its OK button reopens the edit dialog.
            if (ret > 0) {
                showError("Please enter correct date.");
            } else {
                // The transaction date is midnight of the chosen day, and the entry date is
                // midnight of today.
                transaction.transactionDate = currentDate.getTime();
                transaction.entryDate = currentDate2.getTime();

                // rounded with a fixed locale so that the text parses back as a number
                double baki = Double.valueOf(String.format(Locale.ENGLISH, "%.2f",
                        Double.valueOf(editAmountField.getText().toString())));

                // Rounding rather than casting keeps values like 0.29 right, since 0.29 * 100 is
                // 28.999999999999996, which would truncate to 28.
                transaction.amount = (int) Math.round(baki * 100);

                transaction.description = editDescriptionField.getText().toString();

                // Same object as transaction here, because the Save handler passes
                // editTransaction.
                int transactionType = editTransaction.transactionType;

                CustomerDao customerDao = new CustomerDao(this);

                long updateStatus;
                long latestTransactionDate;

                Customer customer = customerDao.findCustomer("customer_id=" + transaction.customerId);

                // Example: a credit edited from 10000 to 12550 on a pending total of 50000 gives
                // 50000 - 10000 + 12550 = 52550.
                if (transactionType == 1) {
                    customer.amountPendingTillDate = customer.amountPendingTillDate - currentAmount + transaction.amount;
                } else if (transactionType == 2) {
                    customer.amountPaidTillDate = customer.amountPaidTillDate - currentAmount + transaction.amount;
                }

                // The totals above are computed before this point but only written inside the
                // database transaction.
                ExportableTable.database.execSQL("BEGIN TRANSACTION;");

                updateStatus = transactionDao.update(transaction);

                if (updateStatus == 0) {
                    // The edit may have moved this row's date, so the latest date for its type is
                    // read again after the update.
                    if (transactionType == 1) {
                        latestTransactionDate =
                                transactionDao.latestTransactionDate(customer.customerId, transactionType);
                        customer.lastBakiDate = latestTransactionDate;
                    } else if (transactionType == 2) {
                        latestTransactionDate =
                                transactionDao.latestTransactionDate(customer.customerId, transactionType);
                        customer.lastPaymentDate = latestTransactionDate;
                    }
                    Logger.enqueue((byte) 4, "Transaction DataBase updated successfully");
                    updateStatus = customerDao.updateCustomer(customer);
                    if (updateStatus == 0) {
                        ExportableTable.database.execSQL("COMMIT;");
                        Logger.enqueue((byte) 4,
                                "Customer DataBase updated successfully");
                        dataChanged = true;
                        // The header and footer are removed because loadTransactions adds them
                        // again; the reload shows the last 30 days.
                        transactionListView.removeHeaderView(openingBalanceRow);
                        transactionListView.removeFooterView(totalRow);
                        transactionListView.invalidateViews();
                        loadTransactions(true);
                        setResult(RESULT_OK);
                        return;
                    }
                }
                // Reached when either status is not 0; the edit is undone and the activity ends
                // with RESULT_CANCELED.
                ExportableTable.database.execSQL("ROLLBACK;");
                MessageUtil.show(this, "Transaction List updation FAILED");
                Logger.log((byte) 4, "Database updation failed");
                setResult(RESULT_CANCELED);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stores the chosen spinner label for the filter's Show handler.
        selectedType = parent.getItemAtPosition(position).toString();
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        // Do nothing
    }

    /**
     * Fills a read-only dialog with the name, type, amounts and dates of the selected transaction
     * for the last customer in the intent list.
     */
    public void showTransactionInfo() {
        final AlertDialog.Builder builder;
        View view = LayoutInflater.from(this).inflate(R.layout.transaction_dialog, dialogRoot);
        builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle("Transaction Info");

        TextView name = view.findViewById(R.id.name_text);
        TextView type = view.findViewById(R.id.type_text);
        TextView amount = view.findViewById(R.id.amount_text);
        TextView cumAmount = view.findViewById(R.id.cumulative_amount_text);
        TextView description = view.findViewById(R.id.description_text);
        TextView entryDate = view.findViewById(R.id.transaction_entry_text);
        TextView transactionDate = view.findViewById(R.id.transaction_date_text);

        Customer customer = null;
        double amountInRs;
        double cumAmountInRs;
        Transaction transObj = null;

        for (Customer temp : customers) {
            customer = temp;
        }

        for (Transaction temp : selectedTransactions) {
            transObj = temp;
        }

        String customerName = customer.customerName;
        String typeText = "";
        // Types other than 1 and 2 are shown with an empty type label.
        if (transObj.transactionType == 1)
            typeText = "Credit";
        else if (transObj.transactionType == 2)
            typeText = "Payment";
        String transDescription = transObj.description;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yy");
        Date entdate = new Date(transObj.entryDate);
        Date transdate = new Date(transObj.transactionDate);

        amountInRs = (transObj.amount / 100d);
        // The cumulative amount is the running balance written by the last load or filter.
        cumAmountInRs = transObj.balance;

        name.setText(": " + customerName);
        type.setText(": " + typeText);
        amount.setText(": " + String.format("%.2f", amountInRs));
        cumAmount.setText(": " + String.format("%.2f", cumAmountInRs));
        description.setText(": " + transDescription);
        entryDate.setText(": " + dateFormat.format(entdate));
        transactionDate.setText(": " + dateFormat.format(transdate));

        // The dialog cannot be dismissed with back, so only Close closes it.
        builder.setCancelable(false)
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the export paths and asks for confirmation; Yes goes to an ExportClickListener built
     * from the csv name, customer name, mobile number and zip path. It returns true so the menu
     * event counts as handled.
     */
    @SuppressWarnings("deprecation")
    public boolean exportToExcel() {
        /*
      Dialog box for asking user to confirm for export transactions to Excel file
     */
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Export Transactions to Excel");

        // The export directory is built from the AppConfig storage root, the app folder and the
        // database folder, each followed by "/".
        exportDirectory = AppConfig.externalStorageDir + "/" + AppConfig.appFolderName + "/" +
                AppConfig.databaseFolder + "/";

        SimpleDateFormat serviceDFormate = new SimpleDateFormat("dd_MMM_yy");
        Date serviceDate = new Date();

        Customer customer = null;
        if (customers != null)
            for (Customer temp : customers) {
                customer = temp;
            }
        String customerName = customer.customerName;
        String mobile = customer.mobileNumber;

        // The name is "CreditBook_Trns_" followed by the customer name and today's date as
        // dd_MMM_yy. The csv file and the zip file share this base name.
        fileNameToSave = "CreditBook_Trns_" + customerName + "_" + serviceDFormate.format(serviceDate);
        String fileNameForExport = fileNameToSave + ".csv";

        String zipFileName = fileNameToSave + ".zip";

        String zipFileforExport = exportDirectory + zipFileName;

        alertDialog.setMessage("Export Transactions as Excel file to " + zipFileforExport);

        alertDialog.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        ExportClickListener exportClickListener = new ExportClickListener(this, fileNameForExport, customerName,
                mobile, zipFileforExport);
        alertDialog.setPositiveButton("Yes", exportClickListener);

        alertDialog.show();
        return true;
    }

    /**
     * Builds a plain-text statement of the listed transactions, the totals and the customer's last
     * dates. It returns "" when nothing is listed or when building fails, and the menu handler
     * then shows a toast.
     */
    public String buildTransactionText()  {
        try {

            Customer customer = null;
            if (customers != null)
                for (Customer temp : customers) {
                    customer = temp;
                    break;
                }
            if (transactions != null && transactions.size() > 0) {

                StringBuilder builder;
                builder = new StringBuilder();
                String customerName = customer.customerName;

                builder.append("Transaction Details\n");

                // The title names the current filter or the 30-day view, so the text says which
                // rows it covers.
                builder.append("Customer Name:" + customerName + "\nMobile:" + customer.mobileNumber + "\n" + title + "\n\n");

                Iterator<Transaction> trans_iterator = transactions.iterator();

                Transaction currentTrans = null;
                double totalCredit = 0;
                double totalPayment = 0;
                SimpleDateFormat serviceDFormate = new SimpleDateFormat("dd/MMM/yyyy");

                while (trans_iterator.hasNext()) {
                    currentTrans = trans_iterator.next();
                    long serviceDay = currentTrans.transactionDate;
                    String strServiceDate = serviceDFormate.format(serviceDay);

                    builder.append("Date: " + strServiceDate + "\n");

                    // Every type other than 1 is written and totalled as a payment here.
                    if (currentTrans.transactionType == 1) {
                        builder.append("Credit: " + String.format(
                                "%.2f", currentTrans.amount / 100d) + "\n");
                        totalCredit += currentTrans.amount / 100d;
                    } else {
                        builder.append("Payment: " + String.format(
                                "%.2f", currentTrans.amount / 100d) + "\n");
                        totalPayment += currentTrans.amount / 100d;
                    }
                    // Reuses the running balance stored on each row by the last load or filter.
                    builder.append(
                            "Balance: " + String.format("%.2f",
                                    (currentTrans.balance)) + "\n");
                    builder.append(
                            "Description: " + currentTrans.description + "\n\n");

                }
                builder.append("Total Credit: " +
                        String.format("%.2f", (totalCredit)) + "\n");
                builder.append("Total Payment: " +
                        String.format("%.2f", (totalPayment)) + "\n");
                // Taken from the customer's stored totals, not from the listed rows. Example:
                // 52550 pending and 20000 paid give 325.50.
                builder.append("Net Pending Credit:" +
                        String.format("%.2f", (customer.amountPendingTillDate - customer.amountPaidTillDate) / 100d) + "\n");

                // Each last-date line is added only when its date is set (greater than 0).
                if (customer.lastBakiDate > 0) {
                    builder.append("Last Credit Date:" +
                            serviceDFormate.format(customer.lastBakiDate) + "\n");
                }
                if (customer.lastPaymentDate > 0) {
                    builder.append("Last Payment Date:" +
                            serviceDFormate.format(customer.lastPaymentDate) + "\n");
                }
                builder.append("\n" + AppConfig.poweredByText());
                return builder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Loading Transactions
     */
    @SuppressLint({"DefaultLocale", "UseValueOf"})
    protected boolean loadTransactions(boolean initial) {
        // Formatting today and parsing it back gives today at midnight, which is the upper end of
        // the range.
        try {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy");
            Calendar startDate = Calendar.getInstance();
            startDate.setTime(new Date());
            String endDate = dateFormat.format(startDate.getTime());
            Date currentDateTo = dateFormat.parse(endDate);

            startDate.setTime(new Date());
            // The lower end is midnight 30 days back. Because the upper end is today's midnight,
            // rows dated today are included only if their stored time is midnight.
            startDate.add(Calendar.DAY_OF_MONTH, -30);
            String strDateFrom = dateFormat.format(startDate.getTime());
            Date currentDateFrom = dateFormat.parse(strDateFrom);

            CustomerDao customerDao = new CustomerDao(this);

            // The customer is the last element of the intent list.
            Intent i = getIntent();
            //noinspection unchecked
            customers = (ArrayList<Customer>) i.getSerializableExtra("CustomerValues");
            Customer customer = null;
            for (Customer temp : customers) {
                customer = temp;
            }

            // After an edit or delete the customer is read again and replaces the last list
            // element, so the credit and balance labels below show the new totals.
            if (dataChanged) {
                customer = customerDao.findCustomer("customer_id=" + customer.customerId);
                customers.set(customers.size() - 1, customer);
            }

            title = "Trns: Last 30 days";
            setTitle(title);
            customerId = customer.customerId;

            if (dataHandler == null) {
                dataHandler = new TransactionDao(this);
            }
            String constraints = Integer.toString(customerId) + " and " + // constraints
                    "transaction_date between " + currentDateFrom.getTime() + " and " + currentDateTo.getTime();
            // Returns this customer's rows whose transaction_date lies between the two midnights;
            // a null result is replaced with an empty list.
            transactions = dataHandler.listByCustomer(constraints);
            if (transactions == null) {
                transactions = new ArrayList<>();
            }

            // Sorted before the balance loop because each running balance depends on the rows
            // before it.
            Collections.sort(transactions, Transaction.BY_DATE);

            if (layoutInflater == null) {
                layoutInflater = getLayoutInflater();
            }

            // The header and footer rows are inflated only on the first load, but their text views
            // are looked up again on every load.
            if (openingBalanceRow == null) {
                openingBalanceRow = (ViewGroup) layoutInflater
                        .inflate(R.layout.transaction_opening_balance_list_row, dialogRoot);
            }

            openingBalanceDateView =
                    openingBalanceRow.findViewById(R.id.opening_balance_date_id);
            openingBalanceAmountView =
                    openingBalanceRow.findViewById(R.id.opening_balance_amount_id);

            // Opening balance = credits minus payments before the range start. Example: 150000 and
            // 50000 give 1000.00.
            int credit = dataHandler.sumAmountBefore(customerId, 1, currentDateFrom.getTime());

            int payment = dataHandler.sumAmountBefore(customerId, 2, currentDateFrom.getTime());

            double openingBalance = (credit - payment) / 100d;

            openingBalanceAmountView.setText(String.format("%.2f", openingBalance));

            SimpleDateFormat PDFDateFormat = new SimpleDateFormat("dd/MMM/yy");
            // startDate now holds the range start, so the header shows the date 30 days back.
            String fBalanceDate = PDFDateFormat.format(startDate.getTime());
            openingBalanceDateView.setText(fBalanceDate);

            if (totalRow == null) {
                totalRow = (ViewGroup) layoutInflater
                        .inflate(R.layout.transaction_total_amount_list_row, dialogRoot);
            }

            totalCreditView = totalRow.findViewById(R.id.total_baki_id);
            totalPaymentView = totalRow.findViewById(R.id.total_payment_id);
            totalBalanceView = totalRow.findViewById(R.id.total_balance_id);

            int totalCredit = 0;
            int totalPayment = 0;
            double totalCreditInRs;
            double totalPaymentInRs;
            double balance = openingBalance;

            // Same running balance as in the filter. Example: 1000.00, then a 25050 credit gives
            // 1250.50, then a 5000 payment gives 1200.50; other types are skipped.
            if (transactions != null && transactions.size() > 0) {
                totalCredit = 0;
                totalPayment = 0;
                Transaction transObj;
                for (Transaction temp : transactions) {
                    currentTransaction = temp;
                    transObj = currentTransaction;
                    if (transObj.transactionType == 1) {
                        totalCredit += transObj.amount;
                        balance += (transObj.amount / 100d);
                        transObj.balance = balance;
                    } else if (transObj.transactionType == 2) {
                        totalPayment += transObj.amount;
                        balance -= (transObj.amount / 100d);
                        transObj.balance = balance;
                    }
                }
            }
            totalCreditInRs = (totalCredit / 100d);
            totalPaymentInRs = (totalPayment / 100d);
            totalCreditView.setText(String.format("%.2f", totalCreditInRs));
            totalPaymentView.setText(String.format("%.2f", totalPaymentInRs));
            totalBalanceView.setText(String.format("%.2f", balance));

            creditLimitView = findViewById(R.id.creditLimitView);

            double creditLimit = customer.creditAmount / 100d;
            // A limit of 0 is shown as "None".
            if (creditLimit == 0) {
                creditLimitView.setText("Credit Limit: None");
            } else {
                String strCreditLimit = String.format("%.2f", creditLimit);
                creditLimitView.setText("Credit Limit: " + strCreditLimit);
            }

            netBalanceView = findViewById(R.id.netBakiView);

            double netBaki = (customer.amountPendingTillDate / 100d)
                              - (customer.amountPaidTillDate / 100d);

            String strNetBaki = Double.toString(netBaki);
            String strNetBakiDisplay;

            // A negative net value is detected by the minus sign in its text, shown without the
            // sign and labelled "Prepaid". Example: 20000 pending and 30000 paid give -100.0,
            // shown as "Prepaid: 100.00".
            if (strNetBaki.contains("-")) {
                strNetBakiDisplay = String.format("%.2f", netBaki);
                strNetBakiDisplay = strNetBakiDisplay.replace("-", "");
                netBalanceView.setText("Prepaid: " + strNetBakiDisplay);
            } else {
                strNetBakiDisplay = String.format("%.2f", netBaki);
                netBalanceView.setText("Credit: " + strNetBakiDisplay);
            }

            TransactionListAdapter adapter = new TransactionListAdapter(this, transactions);

            // The header and footer are not selectable, and they are added before setAdapter.
            transactionListView.addHeaderView(openingBalanceRow, null, false);
            transactionListView.addFooterView(totalRow, null, false);
            transactionListView.setAdapter(adapter);

            transactionListView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The header takes list position 0, so position i maps to transactions index i
                    // - 1. The tap replaces selectedTransactions with a one-element list before
                    // the menu opens.
                    Transaction selectedTransaction = transactions.get(i - 1);
                    selectedTransactions = new ArrayList<>();
                    selectedTransactions.add(selectedTransaction);
                    showItemMenu();
                }
            });

            // Scrolls toward the end of the list so the latest rows are in view on opening.
            int listPos = adapter.getCount() - 1;
            transactionListView.setSelection(listPos);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every path returns false, and onCreate does not use the result.
        return false;
    }


    /**
     * Prepares a plain-text email with the owner's contact lines and attaches the file at
     * fileNameForExport. The chooser opens only when that file exists and is readable; otherwise
     * nothing is shown.
     */
    public void sendEmail(String fileNameForExport, String email) {
        RegistrationDao registration = new RegistrationDao(this);
        Registration settings = registration.findRegistration("");
        // With no registration stored, the owner's lines are left blank.
        if (settings == null) {
            settings = new Registration();
        }
        // Keeps only the part after the last "/" so the subject names the file without its folder.
        String fileName =
                fileNameForExport.substring(fileNameForExport.lastIndexOf('/') + 1);

        String subject =
                "Transaction Backup: " + settings.contactPerson + "(" + settings.mobileNumber1 + ") : " + fileName;

        String emailText =
                settings.contactPerson + "(" + settings.businessName + ")\n"
                + settings.address + "\n\n\n" +
                "Mobile: " + settings.mobileNumber1;

        String wa = settings.mobileNumber2;
        // The WhatsApp and Email lines are added only when those fields are non-empty.
        if (wa != null && wa.length() > 0) {
            emailText += "\nWhatsApp: " + settings.mobileNumber2;
        }
        String em = settings.email;
        if (em != null && em.length() > 0) {
            emailText += "\nEmail: " + settings.email;
        }

        emailText += "\n\n" + AppConfig.poweredByText();

        android.content.Intent emailIntent =
                new android.content.Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // sendFile passes "" here, so the recipient is left for the user to fill in the email app.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
        File root = new File(fileNameForExport);
        if (root.exists() && root.canRead()) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(root));
            startActivity(Intent.createChooser(emailIntent, "Sending Email"));
        }
    }

    /**
     * Routes a finished export by sendMode: mode 1 emails the file directly, and mode 2 opens the
     * mobile dialog, pre-filled with the customer's formatted number when one is stored.
     */
    public void sendFile(String fileNameForExport) {

        try {
            Customer customer = null;
            if (customers != null) {
                for (Customer temp : customers) {
                    // The last customer in the intent list is used, as in loadTransactions.
                    customer = temp;
                }
            }
            if (sendMode == 1) {
                sendEmail(fileNameForExport, "");

            } else if (sendMode == 2) {
                if (customer.mobileNumber != null && !customer.mobileNumber.equals("")) {
                    String mobile = PhoneUtil.formatNumber(customer.mobileNumber);
                    showSendDialog("", mobile);
                } else {
                    showSendDialog("", "");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The same form serves email and mobile entry: sendMode picks the title, label and keyboard
     * type, and also what Send does. In mode 2 Send opens a WhatsApp chat with the formatted
     * number and sends no file.
     */
    public void showSendDialog(final String fileNameForExport, String phoneOrEmail) {
        try {
            View form = LayoutInflater.from(this)
                                      .inflate(R.layout.transaction_list_send_to_customer, dialogRoot);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(form);
            final TextView detailTv = form.findViewById(R.id.sendDetailTextView);
            final EditText detail = form.findViewById(R.id.sendDetailTextId);
            detail.setText(phoneOrEmail);

            // A sendMode of 0 leaves the title and label unset.
            if (sendMode == 1) {
                builder.setTitle("Customer Email");
                detail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                detailTv.setText("Email ID");

            } else if (sendMode == 2) {
                builder.setTitle("Customer Mobile");
                detail.setInputType(InputType.TYPE_CLASS_PHONE);
                detailTv.setText("Mobile");
            }

            builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (sendMode == 1) {
                        String email = detail.getText().toString();
                        sendEmail(fileNameForExport, email);
                    } else if (sendMode == 2) {
                        String mobile = PhoneUtil.formatNumber(detail.getText().toString());
                        WhatsAppSender.openChat(TransactionListActivity.this, mobile);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog dlg = builder.create();
            dlg.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs the given files into a zip archive
     *
     * @param fileNameForExport path of the zip file to create
     */
    protected boolean zipFiles(String fileNameForExport,
                               ArrayList<File> exportFiles) throws CloneNotSupportedException {
        // Adds the given files to the zip at fileNameForExport using deflate at normal level. It
        // returns false only when zip4j reports a ZipException.
        try {

            ZipFile zipFile = new ZipFile(fileNameForExport);
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); // set compression level. Higher the compression
            // level, higher the compression.

            zipFile.addFiles(exportFiles, parameters);

        } catch (ZipException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onResult(int status, String server, String login,
                         String password, String port, final String remoteDir) {
        // The export starts again only when status is 0 and both login and password are
        // non-empty.
        if (status == 0 && login.length() > 0 && password.length() > 0) {
            exportToExcel();
        }
    }

    /**
     * Network errors are ignored.
     */
    @Override
    public void onError(String errMsg) {
    }

    @Override
    public void onResult(int callBackVal, Object result) {
        // Params results are forwarded only when settingsHandler has been set; otherwise a toast
        // is shown.
        if (settingsHandler == null) {
            MessageUtil.show(getApplicationContext(), "This shouldnt happen\nEmailSetting is null");
        } else {
            settingsHandler.onServerResponse(callBackVal, result);
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves as default; the result is whatever setResult last recorded.
        super.onBackPressed();
    }
}
