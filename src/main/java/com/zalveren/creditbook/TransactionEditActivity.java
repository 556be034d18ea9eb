/*
 * Records one credit or payment for a single customer or vendor received through the launching
 * intent, and can then send a receipt by SMS or WhatsApp. onCreate takes the last entry of the
 * "CustomerValues" list and the "MODE" extra, fills the title, photo and old balance, and reserves
 * the next transaction id as one above the largest stored id. The save button checks the date, the
 * amount and the credit limit, then calls onClickAdd. The activity overrides the BaseFormActivity
 * hooks validateForm, getDialogMessage, getDialogTitle, saveData and resetForm. saveData writes
 * the transaction and the customer totals in one SQL transaction and then hands over to
 * handleSmsFlow. handleSmsFlow either finishes at once or has prepareMessage fill pendingMessage,
 * and handleSendChoice routes that message to SMS, WhatsApp or a choice dialog.
 */
package com.zalveren.creditbook;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.BaseFormActivity;
import app.ui.ExportableTable;
import app.log.Logger;
import app.common.util.IntentUtil;
import app.util.MessageUtil;
import app.util.WhatsAppSender;
import com.zalveren.creditbook.dao.CustomerDao;
import com.zalveren.creditbook.dao.RegistrationDao;
import com.zalveren.creditbook.dao.TransactionDao;
import com.zalveren.creditbook.model.CircleDrawable;
import com.zalveren.creditbook.model.Contact;
import com.zalveren.creditbook.model.Customer;
import com.zalveren.creditbook.model.Registration;
import com.zalveren.creditbook.model.Transaction;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TransactionEditActivity extends BaseFormActivity {

    /**
     * Today's date as dd/MMM/yyyy, captured once in onCreate. saveData parses it back to get the
     * entry date.
     */
    private String todayDate;
    private EditText dateField;
    /**
     * One more than the largest transaction_id at the time the screen opened, kept as text.
     * saveData parses it back to an int.
     */
    private String transactionId;
    /**
     * Id of the last Customer in customerValues. It keys both the inserted transaction and the
     * CUSTOMER update.
     */
    private int customerId;
    private TransactionDao transactionDao = null;
    /**
     * Created empty in onCreate and filled field by field in saveData just before the insert.
     */
    private Transaction transactionRecord = null;
    /**
     * Read from the intent extra "CustomerValues". Every method walks the whole list but keeps
     * only its last element.
     */
    private ArrayList<Customer> customerValues;

    /**
     * Shows the outstanding balance (pending minus paid) with two decimals. The focus listeners,
     * prepareMessage and showMaxLimitDialog parse this text back into a number.
     */
    private TextView oldAmountView;
    private EditText amountField;
    /**
     * Holds no text until an amount focus listener runs with a non-empty amount. It then shows old
     * plus amount for credit and old minus amount for payment.
     */
    private TextView newAmountView;
    private EditText descriptionField;
    /**
     * Its starting state comes from sendSmsOption in onCreate. handleSmsFlow reads it at save
     * time, so a change made by the user overrides that default.
     */
    private CheckBox smsOptionCheck;
    private TextView smsOptionLabel;
    /**
     * Decides whether the description goes into the message. Its state is kept across sessions in
     * the "SmsPreference" preferences under "send_description".
     */
    private CheckBox sendDescriptionCheck;
    private ImageView contactImage;
    private CircleDrawable contactDrawable;
    private SharedPreferences smsPreferences;
    /**
     * A single editor is held for the whole activity and committed after each change of the
     * description checkbox.
     */
    private SharedPreferences.Editor smsPreferencesEditor;

    private TextView contactNameView;
    private TextView contactMobileView;

    /**
     * Filled by prepareMessage. sendSmsMessage and the WhatsApp dialog read name, phone, message
     * and typeOfUser from it, so they may run only after prepareMessage has set those fields.
     */
    private Contact pendingMessage = null;


    private TextView oldAmountLabel;
    private TextView amountLabel;
    private TextView newAmountLabel;

    /**
     * Starts at the current moment and holds the day picked in the date dialog. It also seeds the
     * date the picker opens on.
     */
    Calendar myCalendar = Calendar.getInstance();
    /**
     * Reached from handleSmsFlow when sendSmsOption is outside 1 to 7. "No" reports success and
     * closes. "Yes" calls prepareMessage with both flags true, so text is built whether the mode
     * is credit or payment.
     */
    private void showSendMessageDialog(final Customer customer) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Send Message");
        dialog.setMessage("Do you want to send message?");
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showSuccessAndFinish(customer.customerName, customer.typeOfUser);
                finish();
            }
        });
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prepareMessage(customer, true, true);
            }
        });
        dialog.show();
    }

    /**
     * type is the customer's sendSmsOption. 2, 4 and 6 send by SMS, and 3, 5 and 7 open the
     * WhatsApp dialog. Every other value, including 1, lets the user choose. Example: option 5
     * opens WhatsApp directly.
     */
    private void handleSendChoice(int type) {
        switch(type) {
            case 2:
            case 4:
            case 6:
                sendSmsMessage();
                break;
            case 3:
            case 5:
            case 7:
                showWhatsAppDialog();
                break;
            default:
                showSendChoiceDialog();
                break;
        }
    }

    /**
     * customer.sendSmsOption selects the message behaviour. 1 to 7 follow the checkbox; any other value
     * asks with a dialog. Modes 4 to 7 build only the message for the current transaction mode.
     */
    private void handleSmsFlow(Customer customer) {
        try {
            int type = customer.sendSmsOption;
            String customerName = customer.customerName;
            int typeOfUser = customer.typeOfUser;
            // The checkbox is read now, at save time, rather than the default chosen in onCreate.
            boolean isChecked = smsOptionCheck.isChecked();
            switch (type) {
                case 1:
                    if (isChecked) {
                        prepareMessage(customer, true, true);
                    } else {
                        showSuccessAndFinish(customerName, typeOfUser);
                        finish();
                    }
                    break;
                case 2:
                case 3:
                    if (isChecked)
                        prepareMessage(customer, true, true);
                    else {
                        showSuccessAndFinish(customerName, typeOfUser);
                        finish();
                    }
                    break;
                case 4:
                case 5:
                    if (isChecked) {
                        // A mode that is neither credit nor payment builds no message here and
                        // does not finish the activity.
                        if (transactionMode == CustomerListActivity.MODE_CREDIT)
                            prepareMessage(customer, true, false);
                        else if (transactionMode == CustomerListActivity.MODE_PAYMENT)
                            prepareMessage(customer, false, true);
                    } else {
                        showSuccessAndFinish(customerName, typeOfUser);
                        finish();
                    }
                    break;
                case 6:
                case 7:
                    if (isChecked) {
                        if (transactionMode == CustomerListActivity.MODE_CREDIT)
                            prepareMessage(customer, true, false);
                        else if (transactionMode == CustomerListActivity.MODE_PAYMENT)
                            prepareMessage(customer, false, true);
                    } else {
                        showSuccessAndFinish(customerName, typeOfUser);
                        finish();
                    }
                    break;
                default:
                    showSendMessageDialog(customer);
                    break;
            }
        } catch(Exception e) {
            // Any exception in this flow is only printed, so the activity can stay open after the
            // transaction is saved.
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be dismissed by touching outside or by the back key, so the user leaves
     * through OPEN or CANCEL, and both end in showSuccessAndFinish.
     */
    private void showWhatsAppDialog() {
        try {
            final LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated layout supplies the instruction label and the editable number field
            // used below.
            final View view = inflater.inflate(R.layout.mobile_number_layout, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            builder.setTitle("Open WhatsApp");
            final TextView message = view.findViewById(R.id.lblInstruction);
            message.setVisibility(View.VISIBLE);
            message.setText("*Please prefix the country code to the mobile number");

            final EditText mobileNumberField = view.findViewById(R.id.txtMobileNumber);
            // The number starts as the customer's phone and can be edited before OPEN.
            mobileNumberField.setText(pendingMessage.phone); // set this from VO object

            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    showSuccessAndFinish(pendingMessage.name, pendingMessage.typeOfUser);
                }
            });
            // The button gets no listener here. Its click handler is attached in onShow below,
            // because getButton only returns the button once the dialog has been shown.
            builder.setPositiveButton("OPEN", null ); // not used

            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // When the handler runs, it cancels the dialog itself and reports success
                    // afterwards.
                    if (b != null) {
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The trimmed, possibly edited number is passed to WhatsAppSender.
                                // It is not written back into pendingMessage.
                                String mobileNumber = mobileNumberField.getText().toString().trim();

                                WhatsAppSender.openChat(TransactionEditActivity.this, mobileNumber, pendingMessage.message);
                                dialog.cancel();
                                showSuccessAndFinish(pendingMessage.name, pendingMessage.typeOfUser);
                            }
                        });
                    }
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The success message and finish come first. The SMS hand-off on the next line still runs,
     * because finish only schedules the activity to close.
     */
    private void sendSmsMessage() {
        showSuccessAndFinish(pendingMessage.name, pendingMessage.typeOfUser);
        IntentUtil.sendSms(this, pendingMessage.phone, pendingMessage.message);
    }

    /**
     * Copies the picked year, month and day into myCalendar, then rewrites the date field. The
     * time-of-day fields stay as they were.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDateField();
        }
    };

    /**
     * Overwritten in onCreate from the "MODE" intent extra, with credit as the fallback. Every
     * branch compares against MODE_CREDIT or MODE_PAYMENT.
     */
    public int transactionMode = CustomerListActivity.MODE_CREDIT;

    /**
     * typeOfUser 1 is worded for a customer and 2 for a vendor. Any other value shows no message,
     * but the activity still finishes.
     */
    private void showSuccessAndFinish(final String customerName, int typeOfUser) {
        // typeOfUser 1 with credit reads "Credit for Customer ..."; typeOfUser 2 with payment
        // reads "Payment for Vendor ...".
        if(typeOfUser == 1) {
            if(transactionMode == CustomerListActivity.MODE_CREDIT)
                MessageUtil.show(getApplicationContext(), "Credit for Customer " + customerName + " has been added Successfully");
            if(transactionMode == CustomerListActivity.MODE_PAYMENT)
                MessageUtil.show(getApplicationContext(), "Payment from Customer " + customerName + " has been added Successfully");

        } else if (typeOfUser == 2) {
            if(transactionMode == CustomerListActivity.MODE_CREDIT)
                MessageUtil.show(getApplicationContext(), "Credit from Vendor " + customerName + " has been added Successfully");
            if(transactionMode == CustomerListActivity.MODE_PAYMENT)
                MessageUtil.show(getApplicationContext(), "Payment for Vendor " + customerName + " has been added Successfully");
        }
        finish();
    }

    /**
     * Uses the same dd/MMM/yyyy pattern and US locale that the save listener and saveData parse,
     * so the field text always parses back.
     */
    private void updateDateField() {
        String myFormat = "dd/MMM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        dateField.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * All input checks run in the save button listener before onClickAdd, so this hook has nothing
     * left to reject.
     */
    @Override
    protected boolean validateForm()
    { return true; }

    /**
     * Uses the last customer and the raw amount text. Example: amount "250" in credit mode gives
     * "Do you want to add Credit of  250/- for " plus the name. Any mode other than credit is
     * worded as a payment.
     */
    @Override
    protected String getDialogMessage()
    {
        Customer c = null;
        for(Customer record : customerValues)
            c = record;
        String message = "";
        if(transactionMode == CustomerListActivity.MODE_CREDIT)
            message = "Do you want to add Credit of  " + amountField.getText().toString() + "/- for " + c.customerName;
        else
            message = "Do you want to add Payment of  " + amountField.getText().toString() + "/- for " + c.customerName;

        return message;
    }
    /**
     * Fills transactionRecord from the form, then inserts it and updates the customer's running
     * totals between BEGIN and COMMIT. Last, it starts the message flow. A ParseException from
     * either date is caught before any database write.
     */
    @Override
    protected void saveData() {
        Customer c = null;
        try {
            for(Customer c_object : customerValues)
                c = c_object;

            int typeOfUser = c.typeOfUser;
            // typeOfUser 1 (customer) maps to operationType 2 and typeOfUser 2 (vendor) to 1; any
            // other value leaves operationType unset.
            if(typeOfUser == 1)
                transactionRecord.operationType = 2;
            else if (typeOfUser == 2)
                transactionRecord.operationType = 1;

            // Parses back the id reserved in onCreate.
            transactionRecord.id = Integer.valueOf(transactionId);
            transactionRecord.customerId = customerId;

            // Dividing by 100.0 and multiplying back leaves the stored integer, rounded to int:
            // credit 2500 gives 2500.
            int oldAmountPaid = (int)Math.round((c.amountPaidTillDate/100.0)*100.0);
            int oldAmountPending = (int)Math.round((c.amountPendingTillDate/100.0)*100.0);
            double total_amount = 0.0;
            // The save listener has already rejected an empty or non-positive amount.
            total_amount = Double.valueOf(amountField.getText().toString());
            if(transactionMode == CustomerListActivity.MODE_CREDIT) {
                // Amounts are stored as integer hundredths. The value is rounded to two decimals
                // first, then scaled and rounded: 12.5 becomes "12.50", then 1250.0, then 1250.
                String temp = String.format(Locale.US, "%.2f", total_amount);
                total_amount = Double.valueOf(temp);
                total_amount = total_amount * 100;
                transactionRecord.amount = (int)Math.round(total_amount);
                // transactionType records the mode: 1 for credit, 2 for payment.
                transactionRecord.transactionType = 1;
            } else if(transactionMode == CustomerListActivity.MODE_PAYMENT) {
                String temp = String.format(Locale.US, "%.2f", total_amount);
                total_amount = Double.valueOf(temp);
                total_amount = total_amount * 100;
                transactionRecord.amount = (int)Math.round(total_amount);
                transactionRecord.transactionType = 2;
            }

            SimpleDateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy", Locale.US);
            // The pattern has no time part, so the transaction date is midnight of the picked day
            // in the device's default time zone.
            Date date = formatter.parse(dateField.getText().toString());
            Long booking_date = date.getTime();
            transactionRecord.transactionDate = booking_date;

            transactionRecord.description = descriptionField.getText().toString();

            // The entry date is the day the screen was opened, not the picked transaction date.
            date = formatter.parse(todayDate);
            booking_date = date.getTime();
            transactionRecord.entryDate = booking_date;
            transactionRecord.organizationId = c.organizationId;

            String updateCustomerQuery = null;
            // The insert and the CUSTOMER update share this raw SQL transaction on
            // ExportableTable.database, so a rollback undoes both.
            ExportableTable.database.execSQL("BEGIN TRANSACTION;");
            long val = transactionDao.insert(transactionRecord);
            // A nonzero insert result is handled as failure: it rolls back, sets RESULT_CANCELED
            // and closes without any message.
            if (val != 0) {
                ExportableTable.database.execSQL("ROLLBACK;");
                Logger.log((byte) 4, "Database updation failed");
                setResult(RESULT_CANCELED);
                finish();
                return;

            } else if(transactionMode == CustomerListActivity.MODE_CREDIT) {
                // last_baki_date only moves forward: it takes the later of the new transaction
                // date and the stored lastBakiDate.
                long compare = (transactionRecord.transactionDate > c.lastBakiDate)? transactionRecord.transactionDate: c.lastBakiDate;
                // Amounts are in hundredths. Example: pending 2500 plus a new credit of 1250
                // stores 3750.
                updateCustomerQuery = "Update CUSTOMER SET amount_pending_till_date =" + (oldAmountPending + transactionRecord.amount) + ",last_baki_date = " + compare + " where CUSTOMER_ID=" + transactionRecord.customerId + ";";
            } else {
                // In payment mode last_payment_date becomes the later of the transaction date and
                // c.lastPaymentDate, and the paid total grows by the amount.
                long compare = (transactionRecord.transactionDate > c.lastPaymentDate)? transactionRecord.transactionDate : c.lastPaymentDate;
                updateCustomerQuery = "Update CUSTOMER SET amount_paid_till_date =" + (oldAmountPaid + transactionRecord.amount) + ",last_payment_date = " + compare + " where CUSTOMER_ID=" + transactionRecord.customerId + ";";
            }

            try {
                // The query only concatenates numbers computed above into the SQL text.
                ExportableTable.database.execSQL(updateCustomerQuery);
                ExportableTable.database.execSQL("COMMIT;");
                Logger.enqueue((byte) 4, "Database updated successfully");
            } catch (Exception e) {
                // When the update fails, the rollback also removes the inserted transaction. The
                // failure is only logged, and the steps below still run.
                ExportableTable.database.execSQL("ROLLBACK;");
                Logger.enqueue((byte) 4, "DataBase updation failed");
            }

            // Depending on sendSmsOption and the checkbox, this either finishes now or leaves a
            // send dialog open.
            handleSmsFlow(c);

            setResult(RESULT_OK);

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getDialogTitle() {
        return "Transaction";
    }

    /**
     * Cancelling closes the screen instead of clearing the fields.
     */
    @Override
    protected void resetForm() {
        finish();
    }

    /**
     * Reloads the customer by id so the current credit limit is used. Example: creditAmount 500000
     * shows a limit of 5000.00. With an old balance of 1200.00, the available limit is 3800.00.
     */
    public void showMaxLimitDialog() {
        AlertDialog.Builder maxLimtDialog = new AlertDialog.Builder(this);
        maxLimtDialog.setTitle("Error!");
        Customer c = null;
        for(Customer c_object : customerValues)
            c = c_object;

        String message = null;
        Customer customer;
        CustomerDao customerdao = new CustomerDao(getApplicationContext());
        try {
            customer = customerdao.findCustomer("customer_id = " + c.customerId);
        } catch (SQLException e) {
            Logger.log((byte) 4, "Error opening Registration table");
            Logger.logException(e);
            return;
        }
        String customerName = customer.customerName;
        double maxlimit = customer.creditAmount/100.0;
        // String.format is called without a locale here, so the decimal separator follows the
        // device's default locale.
        String aEdit = String.format("%.2f", maxlimit);
        double availablelimit = maxlimit - Double.valueOf(oldAmountView.getText().toString().trim());
        String availablelimitString = String.format("%.2f", availablelimit);
        String name = customer.customerName;
        // Names longer than 10 characters are cut to 10 characters and ".." is appended.
        if(name.length() > 10)
            name = customerName.substring(0,10) + "..";
        message = "Maximum Credit Limit for " +  name + " is " + aEdit + "/-";
        String availableMessage = "Available Limit is " + availablelimitString + "/-";
        message = message + "\n" + availableMessage;
        maxLimtDialog.setMessage(message);

        maxLimtDialog.setNegativeButton("Close", null);
        maxLimtDialog.create().show();
    }

    /**
     * which is the index into the options array of showSendChoiceDialog: 0 is "SMS" and 1 is
     * "Whatsapp".
     */
    DialogInterface.OnClickListener sendChoiceListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch(which){
                case 0:
                    sendSmsMessage();
                    break;
                case 1:
                    showWhatsAppDialog();
                    break;
            }
        }
    };

    protected void showSendChoiceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Send Message");
        String[] options = {
                "SMS",
                "Whatsapp"
        };

        builder.setItems(options, sendChoiceListener);

        // "Close" only dismisses the dialog. The transaction is already saved and the activity
        // stays open.
        builder.setNegativeButton("Close", null);
        builder.create().show();
    }

    /**
     * This returns without building anything when the mobile number is shorter than 10 characters.
     * If typeOfUser is neither 1 nor 2, or the flags do not match the mode, message stays empty;
     * then no send step runs and the activity stays open.
     */
    private void prepareMessage(Customer c, boolean creditFlag, boolean paymentFlag) {
        int typeOfUser = c.typeOfUser;
        RegistrationDao registrationDao = new RegistrationDao(getApplicationContext());
        // The lookup uses an empty filter. The shortName of the registration found becomes the
        // sender in the message.
        Registration registration = registrationDao.findRegistration("");

        pendingMessage = new Contact();

        ReceiptMessageBuilder builder = new ReceiptMessageBuilder();
        String mobileNo = c.mobileNumber;
        String customerName = c.customerName;
        // Values are parsed back from the views and reformatted to two decimals. newAmountView is
        // not empty at this point, because the save listener refuses to continue while it is.
        String oldAmount = String.format("%.2f", Double.valueOf(oldAmountView.getText().toString()));
        String pendingAmount = String.format("%.2f", Double.valueOf(amountField.getText().toString()));
        String newAmount = String.format("%.2f", Double.valueOf(newAmountView.getText().toString()));
        String sender = registration.shortName; //Registration name;
        String remarks = descriptionField.getText().toString();
        boolean printRemarks = sendDescriptionCheck.isChecked();
        String currentDateFormat = "dd-MMM-yyyy";
        // No locale is given, so the month abbreviation in the message follows the device locale.
        // The form fields use US.
        SimpleDateFormat sdf = new SimpleDateFormat(currentDateFormat);
        String currDate = sdf.format(new Date());
        String message = "";
        // A number under 10 characters opens a warning dialog whose "Close" finishes the activity.
        // The transaction is already saved by then.
        if(mobileNo.equals("") || mobileNo.length() < 10) {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle("Invalid Mobile Number!");
            dialogBuilder.setMessage("Please enter a valid Mobile Number and try again.");
            dialogBuilder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            dialogBuilder.show();
            return;
        }
        if(transactionMode == CustomerListActivity.MODE_CREDIT && creditFlag) {
        	// The credit builders receive the old balance as a double, while the payment builders
        	// below get it as a formatted string.
        	double debitAmount = Double.valueOf(oldAmountView.getText().toString());
        	if(typeOfUser == 1) //Customer
        		message = builder.buildCreditSummary(debitAmount, printRemarks, remarks, customerName, newAmount, pendingAmount, sender, currDate);
        	if(typeOfUser == 2)
        		message = builder.buildCreditNotice(debitAmount, printRemarks, remarks, customerName, newAmount, pendingAmount, sender, currDate);
        }
        if(transactionMode == CustomerListActivity.MODE_PAYMENT && paymentFlag) {
            if (typeOfUser == 1)//Customer
                message = builder.buildPaymentMessage(printRemarks, remarks, customerName, oldAmount, pendingAmount, newAmount, sender, currDate);
            if (typeOfUser == 2)
                message = builder.buildPaymentNotice(printRemarks, remarks, customerName, oldAmount, pendingAmount, newAmount, sender, currDate);
        }

        if(message.length() > 0) {
            // All four fields are set before handleSendChoice, because each send path reads them.
            pendingMessage.name = customerName;
            pendingMessage.message = message;
            pendingMessage.phone = mobileNo;
            pendingMessage.typeOfUser = typeOfUser;

            // Channel choice uses the same sendSmsOption that decided whether a message was built.
            handleSendChoice(c.sendSmsOption);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);
        dateField = findViewById(R.id.dateText);
        oldAmountView = findViewById(R.id.oldAmountText);
        oldAmountLabel = findViewById(R.id.oldAmountTextView);
        amountLabel = findViewById(R.id.amountTextView);
        newAmountLabel = findViewById(R.id.newAmountTextView);
        newAmountView = findViewById(R.id.newAmountText);
        contactImage = findViewById(R.id.contact_image);
        Intent in = getIntent();
        // Unchecked cast of the serialized list. The code expects it to be non-empty and uses its
        // last element.
        customerValues = (ArrayList<Customer>) in.getSerializableExtra("CustomerValues");

        Customer c = null;
        for(Customer c_object : customerValues)
            c = c_object;

        String customerName = c.customerName;
        customerId = c.customerId;

        CustomerDao customerDao = new CustomerDao(getApplicationContext());
        // The customer is read again from the database to get the stored photo path.
        Customer customer = customerDao.findCustomer("customer_id=" + customerId);

        String remarks = customer.photoLocation;
        // A null or empty path, or a file that does not exist, falls back to the bundled customer
        // image. Both branches scale to 96 by 96 and wrap the bitmap in a CircleDrawable.
        if(remarks == null || remarks.equals("") || !(new File(customer.photoLocation).exists()))
        {
            Bitmap originalImage = BitmapFactory.decodeResource(getResources(),R.drawable.customer_image);
            int image_size = 96;
            Bitmap scaledImage = Bitmap.createScaledBitmap(originalImage, image_size, image_size, true);
            contactDrawable = new CircleDrawable(scaledImage);
        }
        else
        {
            Bitmap originalImage = BitmapFactory.decodeFile(customer.photoLocation);
            int image_size = 96;
            Bitmap scaledImage = Bitmap.createScaledBitmap(originalImage, image_size, image_size, true);
            contactDrawable = new CircleDrawable(scaledImage);
        }


        contactImage.setImageDrawable(contactDrawable);
        transactionMode = in.getIntExtra("MODE", CustomerListActivity.MODE_CREDIT);
        double oldAmountInt = 0;
        // Stored totals are in hundredths. Dividing by 100.0 gives currency units, for example
        // 150000 becomes 1500.0.
        oldAmountInt = c.amountPaidTillDate/100.0;
        double creditInt = 0.0;
        creditInt = c.amountPendingTillDate/100.0;
        if(transactionMode == CustomerListActivity.MODE_CREDIT) {
            // Titles cut names longer than 15 characters to 15 plus "..". A typeOfUser other than
            // 1 or 2 leaves the default title.
            if(customerName.length()>15) {
                customerName = customerName.substring(0,15) + "..";
                if(c.typeOfUser == 1)
                    setTitle("Credit to " + customerName);
                else if (c.typeOfUser == 2)
                    setTitle("Credit from " + customerName);

            } else {
                if(c.typeOfUser == 1)
                setTitle("Credit to " + customerName);
                else if (c.typeOfUser == 2)
                    setTitle("Credit from " + customerName);
            }

            oldAmountLabel.setText("Old Credit Amount");
            // Old balance is pending minus paid. Example: pending 1500.0 and paid 400.0 show
            // "1100.00".
            oldAmountInt = creditInt - oldAmountInt;
            String oldCreditAmnt = String.format(Locale.US, "%.2f", oldAmountInt);
            oldAmountView.setText(oldCreditAmnt);
            amountLabel.setText("Credit Amount");
            newAmountLabel.setText("New Credit");
        } else if (transactionMode == CustomerListActivity.MODE_PAYMENT) {
            if(customerName.length()>15) {
                customerName = customerName.substring(0,15) + "..";
                if(c.typeOfUser == 1)
                    setTitle("Payment made by " + customerName);
                else if (c.typeOfUser == 2)
                    setTitle("Payment to " + customerName);
            } else {
                if(c.typeOfUser == 1)
                    setTitle("Payment made by " + customerName);
                else if (c.typeOfUser == 2)
                    setTitle("Payment to " + customerName);
            }
            oldAmountLabel.setText("Old Credit Amount");
            oldAmountInt = creditInt - oldAmountInt;
            String oldCreditAmnt = String.format(Locale.US, "%.2f", oldAmountInt);
            oldAmountView.setText(oldCreditAmnt);
            // In payment mode the old balance view is disabled as well.
            oldAmountView.setEnabled(false);
            amountLabel.setText("Payment Amount");
            newAmountLabel.setText("New Credit");
        }
        transactionRecord = new Transaction();
        // The DAO is created only on the first creation of this instance.
        if (transactionDao == null)
            transactionDao = new TransactionDao(this);
        amountField = findViewById(R.id.amountText);
        amountField.setFocusable(true);
        amountField.requestFocus();

        // The listener fires when focus is gained or lost, and recomputes only when the amount is
        // not empty. Example: old 1100.00 plus credit 250 shows "1350.00"; payment 250 shows
        // "850.00".
        if(transactionMode == CustomerListActivity.MODE_CREDIT)
            amountField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!amountField.getText().toString().equals("")) {
                        double oldamount = Double.valueOf(oldAmountView.getText().toString());
                        double amount = Double.valueOf(amountField.getText().toString());
                        double newAmount = oldamount + amount;
                        String newAmountString = String.format(Locale.US, "%.2f", newAmount);
                        newAmountView.setText(newAmountString);
                    }
                }
            });

        else if(transactionMode == CustomerListActivity.MODE_PAYMENT)
            amountField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!amountField.getText().toString().equals("")) {
                        double oldamount = Double.valueOf(oldAmountView.getText().toString());
                        double amount = Double.valueOf(amountField.getText().toString());
                        double newAmount = oldamount - amount;
                        String newAmountString = String.format(Locale.US, "%.2f", newAmount);
                        newAmountView.setText(newAmountString);
                    }
                }
            });

        descriptionField = findViewById(R.id.descriptionText);

        smsOptionCheck = findViewById(R.id.check_sms_option);

        smsOptionLabel = findViewById(R.id.check_sms_text);

        sendDescriptionCheck = findViewById(R.id.checkSendDescriptionSms);
        smsPreferences = this.getSharedPreferences("SmsPreference", Context.MODE_PRIVATE);
        smsPreferencesEditor = smsPreferences.edit();

        boolean remarksFlag = false;
        // Restores the last saved choice of sending the description, with unchecked as the
        // default.
        remarksFlag =  smsPreferences.getBoolean("send_description", false);
        if(remarksFlag)
            sendDescriptionCheck.setChecked(true);
        sendDescriptionCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            /**
             * Called when the checked state of a compound button has changed.
             *
             * @param buttonView The compound button view whose state has changed.
             * @param isChecked  The new checked state of buttonView.
             */
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    smsPreferencesEditor.putBoolean("send_description", true);
                } else {
                    // Unchecking clears every key in "SmsPreference" instead of writing false. The
                    // next read then falls back to false.
                    smsPreferencesEditor.clear();
                }
                // commit writes the change synchronously before returning.
                smsPreferencesEditor.commit();
            }
        });

        // Starting state of the SMS checkbox: option 1 off, 2 and 3 on, 4 and 5 on only for
        // credit, 6 and 7 on only for payment. Other options hide the checkbox and its label, and
        // handleSmsFlow then asks through a dialog.
        switch(c.sendSmsOption) {
            case 1:
                smsOptionCheck.setChecked(false);
                break;
            case 2:
            case 3:
                smsOptionCheck.setChecked(true);
                break;
            case 4:
            case 5:
                if(transactionMode == CustomerListActivity.MODE_CREDIT)
                    smsOptionCheck.setChecked(true);
                else
                    smsOptionCheck.setChecked(false);
                break;
            case 6:
            case 7:
                if(transactionMode == CustomerListActivity.MODE_PAYMENT)
                    smsOptionCheck.setChecked(true);
                else
                    smsOptionCheck.setChecked(false);
                break;
            default:
                smsOptionCheck.setVisibility(View.GONE);
                smsOptionLabel.setVisibility(View.GONE);
        }

        final Button cancelButton = findViewById(R.id.btnCancel);
        final Button saveButton = findViewById(R.id.btnSave);

        contactNameView = findViewById(R.id.contact_name);
        contactMobileView = findViewById(R.id.contact_mobile);

        // customerName may already be shortened by the title code above. Cutting to 15 and adding
        // ".." gives the same visible text either way.
        if(customerName.length()>15) {
            customerName = customerName.substring(0,15);
            contactNameView.setText(customerName + "..");
        } else {
            contactNameView.setText(customerName);
        }

        contactMobileView.setText("Mob : " + c.mobileNumber);

        // The next id is the current largest transaction_id plus one, taken when the screen opens.
        long maxIdLong = transactionDao.aggregate("max", "transaction_id", null);
        long transactionId_long = maxIdLong + 1;
        transactionId = Long.toString(transactionId_long);

        String myFormat = "dd/MMM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        String currentDate =  sdf.format(new Date());
        // Keeps the opening date apart from the editable field, which the picker may change later.
        todayDate = currentDate;
        dateField.setText(currentDate);
        dateField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Clears the date error as soon as the field has any text.
                if (dateField.getText().length() > 0)
                    dateField.setError(null);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on myCalendar, so it shows the last picked day or today.
                new DatePickerDialog(TransactionEditActivity.this, dateSetListener, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });


        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                try {


                    // Checks run in order: future date, empty amount, non-positive amount, empty
                    // new amount, credit over the limit, amount field still focused. Only if all
                    // pass does onClickAdd run.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy", Locale.US);
                    Date date2 = new Date();
                    Date date1 = formatter.parse(dateField.getText().toString());
                    Customer c = null;
                    for(Customer c_object : customerValues)
                        c = c_object;
                    		double maxlimit = c.creditAmount/100.0;
                    // The parsed date is midnight, so today's date is never later than the current
                    // moment.
                    if(date1.compareTo(date2) > 0) {
                        dateField.setError("Please Enter Correct Date.");
                    }
                    else if(amountField.getText().toString().equals("")) {
                        amountField.setError("Amount cannot be empty.");
                    }
                    else if(Double.valueOf(amountField.getText().toString()) <= 0) {
                        amountField.setError("Please Enter a Valid Amount.");
                    }
                    else if(newAmountView.getText().toString().equals("")) {
                        // Moving focus off the amount field makes its listener fill newAmountView,
                        // so a second tap on save can pass this check.
                        descriptionField.setFocusable(true);
                        descriptionField.requestFocus();
                    }

                    else if((Double.valueOf(newAmountView.getText().toString().trim()) > (maxlimit)) && maxlimit != 0.0 && transactionMode == CustomerListActivity.MODE_CREDIT) {
                        amountField.setFocusable(true);
                        amountField.requestFocus();
                        amountField.setText("");
                        newAmountView.setText("");
                        showMaxLimitDialog();
                    } else if(amountField.hasFocus()){
                        descriptionField.setFocusable(true);
                        descriptionField.requestFocus();
                    } else {
                        onClickAdd(v);
                    }
                } catch(ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRevert(v);
            }
        });

    }


    /**
     * Returns true without inflating anything, so the menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Returning false leaves any menu item event to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return false;
    }

}
