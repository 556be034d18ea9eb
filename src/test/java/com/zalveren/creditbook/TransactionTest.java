/*
 * Drives the credit and payment form and a customer's transaction list under Robolectric, using
 * helpers imported from CustomerEditTest to open the customer list, pick a row action and follow
 * the activity it starts. Each test seeds one customer, Asha, with transactions whose amounts are
 * in paise and whose dates are days before now, storing her running totals to match. The form
 * tests type amounts, save, answer the confirmation and read the SMS or WhatsApp Intent that
 * follows. The list tests read every adapter row into one string and drive the filter, edit,
 * delete, message, info and export dialogs. The default locale is restored after each test because
 * some tests switch to German.
 */
package com.zalveren.creditbook;

import static com.zalveren.creditbook.CustomerEditTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalveren.creditbook.dao.CustomerDao;
import com.zalveren.creditbook.dao.TransactionDao;
import com.zalveren.creditbook.model.Customer;
import com.zalveren.creditbook.model.Transaction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.ZipFile;

/** Issue 8: new credit and payment (TransactionEditActivity) and a customer's transaction list. */
@RunWith(RobolectricTestRunner.class)
public class TransactionTest {
    /**
     * One day in milliseconds, used to place seeded dates and to format day offsets.
     */
    static final long DAY = 86400000L;
    private final Locale locale = Locale.getDefault();

    @After
    public void closeDatabase() {
        AppTestSupport.closeDatabase();
        Locale.setDefault(locale);
    }

    /** Stores customer 1, Asha, with transactions as (days ago, amount; a payment below 0) and her totals. */
    private static void seed(int smsOption, int limit, int... daysAndAmounts) {
        CustomerDao customers = new CustomerDao(app());
        TransactionDao transactions = new TransactionDao(app());
        customers.open();
        Customer asha = new Customer();
        asha.customerId = 1;
        asha.customerName = "Asha";
        asha.mobileNumber = "9876543210";
        asha.typeOfUser = 1;
        // In these tests, option 2 leads to an SMS, option 3 to WhatsApp with the SMS box ticked,
        // and option 0 to a question before anything is sent.
        asha.sendSmsOption = smsOption;
        // Credit limit in paise: 0 shows as "Credit Limit: None", and 100000 as 1000.00.
        asha.creditAmount = limit;
        for (int i = 0; i < daysAndAmounts.length; i += 2) {
            Transaction t = new Transaction();
            // Ids 1, 2, 3 follow the pair order, so transaction_id=1 is the first pair.
            t.id = i / 2 + 1;
            t.customerId = 1;
            t.amount = Math.abs(daysAndAmounts[i + 1]);
            // The sign chooses the type: above 0 gives a credit (1), otherwise a payment (2). The
            // stored amount is always positive.
            t.transactionType = daysAndAmounts[i + 1] > 0 ? 1 : 2;
            // An int day count times the long DAY is computed in long, so 40 days, which is
            // 3,456,000,000 ms, does not overflow.
            t.transactionDate = System.currentTimeMillis() - daysAndAmounts[i] * DAY;
            t.description = "t" + t.id;
            transactions.insert(t);
            // The totals follow the seeded rows; for example, (40, 10000, 20, -3000) gives 10000
            // pending and 3000 paid.
            if (t.transactionType == 1) asha.amountPendingTillDate += t.amount; else asha.amountPaidTillDate += t.amount;
        }
        // Inserted after the loop so the row carries the totals just summed.
        customers.insertCustomer(asha);
        customers.close();
    }

    /** New Credit (action 0) or New Payment (action 1) from the row. */
    private static TransactionEditActivity open(ActivityController<CustomerListActivity> list, int action) {
        // Row 0 is Asha, the only customer seeded.
        rowAction(list.get(), 0, action);
        return child(list, TransactionEditActivity.class);
    }

    /** Types the amount, moves on to the description as a person would, and saves. */
    private static TransactionEditActivity fill(TransactionEditActivity form, String amount, String description) {
        type(form, R.id.amountText, amount);
        form.findViewById(R.id.descriptionText).requestFocus();
        type(form, R.id.descriptionText, description);
        form.findViewById(R.id.btnSave).performClick();
        return form;
    }

    private static String smsBody(TransactionEditActivity form) {
        // With send option 2, a saved transaction starts an sms: Intent to her number, with the
        // message in the sms_body extra.
        Intent sms = shadowOf(form).getNextStartedActivity();
        assertEquals("sms:9876543210", sms.getDataString());
        return sms.getStringExtra("sms_body");
    }

    private static TransactionListActivity transactions(ActivityController<CustomerListActivity> list) {
        // Row action 2 opens the transaction list.
        rowAction(list.get(), 0, 2);
        return child(list, TransactionListActivity.class);
    }

    /** The list as shown: opening balance, rows as credit/payment/balance, then the totals. */
    private static String shown(TransactionListActivity screen) {
        ListView view = screen.findViewById(R.id.transaction_list);
        StringBuilder shown = new StringBuilder();
        // Each row shows only the ids its layout has, so the opening row, the transaction rows and
        // the totals row each add their own fields in this order.
        int[] ids = {R.id.opening_balance_amount_id, R.id.transaction_amount, R.id.transaction_payment,
                R.id.transaction_cumulative, R.id.total_baki_id, R.id.total_payment_id, R.id.total_balance_id};
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            // " | " follows the opening balance and each running balance, and "/" follows anything
            // else. For example, opening 0.00 then a 250 credit reads "0.00 | 250.00//250.00 | ",
            // where the empty payment leaves two slashes.
            for (int id : ids)
                if (row.findViewById(id) != null)
                    shown.append(((TextView) row.findViewById(id)).getText()).append(id == ids[3] || id == ids[0] ? " | " : "/");
        }
        return shown.toString();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static String day(int offset) {
        // Formatted under whatever default locale is current at the call, so after a switch to
        // German the month names match what the German screens write.
        return new SimpleDateFormat("dd/MMM/yyyy").format(System.currentTimeMillis() + offset * DAY);
    }

    /**
     * Row menu items as used below: 0 edits, 1 deletes, 2 sends a message and 3 shows info.
     */
    private static AlertDialog tapRow(TransactionListActivity screen, int position, int item) {
        // Position 0 is the opening balance row, so transactions start at position 1.
        shadowOf((ListView) screen.findViewById(R.id.transaction_list)).performItemClick(position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void twoCreditsAndAPaymentChangeTheBalanceAndTheTransactionList() throws Exception {
        seed(2, 0);
        ActivityController<CustomerListActivity> list = openList();
        TransactionEditActivity form = fill(open(list, 0), "250", "rice");
        // The form shows the balance before and after the entry: 0.00 becomes 250.00.
        assertEquals("0.00", text(form, R.id.oldAmountText));
        assertEquals("250.00", text(form, R.id.newAmountText));
        // yes() answers the confirmation and returns its text.
        assertEquals("Do you want to add Credit of  250/- for Asha", yes());
        assertTrue(smsBody(form).startsWith("Dear Asha,\nNew Balance: 250.00\nSharma\n"));
        assertEquals("Credit for Customer Asha has been added Successfully", ShadowToast.getTextOfLatestToast());
        back(list, form);
        assertEquals("Credit: 250.00", row(list.get(), 0, R.id.customerBakiText));

        // 100.5 is saved as 10050 paise and shown as 100.50: 250.00 + 100.50 = 350.50.
        form = fill(open(list, 0), "100.5", "oil");
        yes();
        assertTrue(smsBody(form).startsWith("Dear Asha,\nCredit Amount: 100.50\nNew Balance: 350.50\n"));
        back(list, form);
        form = fill(open(list, 1), "200", "cash");
        assertEquals("350.50", text(form, R.id.oldAmountText));
        assertEquals("Do you want to add Payment of  200/- for Asha", yes());
        // The payment message carries the old balance: 350.50 - 200.00 = 150.50.
        assertTrue(smsBody(form).startsWith("Dear Asha,\nOld Credit: 350.50\nPayment: 200.00\nNew Balance: 150.50\n"));
        back(list, form);
        assertEquals("Credit: 150.50", row(list.get(), 0, R.id.customerBakiText));
        // The stored last dates are midnight of the day, so today's formatted date is parsed back
        // for the comparison.
        long today = new SimpleDateFormat("dd/MMM/yyyy").parse(day(0)).getTime();
        assertEquals(today, stored("customer_id=1").lastBakiDate);
        assertEquals(today, stored("customer_id=1").lastPaymentDate);

        TransactionListActivity screen = transactions(list);
        // Opening 0.00, then two credits and a payment, each with its running balance, then totals
        // of 350.50 credit, 200.00 paid and 150.50 net.
        assertEquals("0.00 | 250.00//250.00 | 100.50//350.50 | /200.00/150.50 | 350.50/200.00/150.50/", shown(screen));
        assertEquals("Credit: 150.50", text(screen, R.id.netBakiView));
        assertEquals("Credit Limit: None", text(screen, R.id.creditLimitView));
    }

    @Test
    public void theWhatsAppReceiptCarriesThePaymentAndTheDescriptionBoxIsKept() {
        // Option 3, with 500.00 owed from a credit three days back.
        seed(3, 0, 3, 50000);
        ActivityController<CustomerListActivity> list = openList();
        TransactionEditActivity form = open(list, 1);
        assertTrue(((CheckBox) form.findViewById(R.id.check_sms_option)).isChecked());
        // The description box is stored as a preference and kept for the next form.
        form.findViewById(R.id.checkSendDescriptionSms).performClick();
        assertTrue(form.getSharedPreferences("SmsPreference", 0).getBoolean("send_description", false));
        fill(form, "200", "paid in cash");
        yes();

        AlertDialog whatsApp = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("9876543210", text(whatsApp, R.id.txtMobileNumber));
        ((EditText) whatsApp.findViewById(R.id.txtMobileNumber)).setText("+91 98765 43210");
        // Spaces and the plus sign are stripped from the typed number before it goes into the chat
        // link.
        click(whatsApp, DialogInterface.BUTTON_POSITIVE);
        Uri chat = shadowOf(form).getNextStartedActivity().getData();
        assertEquals("919876543210", chat.getQueryParameter("phone"));
        // The description line appears because the box was ticked.
        assertTrue(chat.getQueryParameter("text").startsWith(
                "Dear Asha,\nOld Credit: 500.00\nPayment: 200.00\nNew Balance: 300.00\npaid in cash\nSharma\n"));
        back(list, form);

        // A new credit form opens with the box still ticked, read from the preference.
        assertTrue(((CheckBox) open(list, 0).findViewById(R.id.checkSendDescriptionSms)).isChecked());
    }

    @Test
    public void aCreditPastTheLimitAZeroAmountAndAFutureDateAreRefused() {
        // Limit 1000.00 with 900.00 already owed, leaving 100.00 available.
        seed(0, 100000, 3, 90000);
        ActivityController<CustomerListActivity> list = openList();
        // 150 is more than the 100 available, so it is refused with a notice and the amount field
        // is cleared.
        TransactionEditActivity form = fill(open(list, 0), "150", "");
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Maximum Credit Limit for Asha is 1000.00/-\nAvailable Limit is 100.00/-", message(limit));
        assertEquals("", text(form, R.id.amountText));
        // Zero is not accepted as an amount.
        fill(form, "0", "");
        assertEquals("Please Enter a Valid Amount.", error(form, R.id.amountText));
        // Tomorrow is refused as a transaction date.
        pickDate(form.findViewById(R.id.dateText), 1);
        fill(form, "50", "");
        assertEquals("Please Enter Correct Date.", error(form, R.id.dateText));
        // None of the refused entries were saved: there is still only the seeded transaction, with
        // 90000 owed.
        assertEquals(1, new TransactionDao(app()).listByCustomer("1").size());
        assertEquals(90000, stored("customer_id=1").amountPendingTillDate);

        pickDate(form.findViewById(R.id.dateText), 0);
        // 100 exactly fills the available limit and is accepted.
        fill(form, "100", "");
        yes();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // With option 0 the form asks before sending, and No closes it without a message.
        assertEquals("Do you want to send message?", message(ask));
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(form.isFinishing());
        // 900.00 + 100.00 = 1000.00 owed.
        assertEquals(100000, stored("customer_id=1").amountPendingTillDate);
    }

    /** Taps a date field and sets its picker to the day given. */
    private static void pickDate(View field, int daysFromToday) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysFromToday);
        // The picker gets year, month and day only; its positive button writes the date into the
        // field.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        click(picker, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aFilterByDatesAndByTypeShowsTheRightRows() {
        // Pairs: a 100 credit at day 40, a 30 payment at day 20, a 50 credit at day 5 and a 20
        // payment at day 2.
        seed(0, 0, 40, 10000, 20, -3000, 5, 5000, 2, -2000);
        ActivityController<CustomerListActivity> list = openList();
        TransactionListActivity screen = transactions(list);
        // The default span is the last 30 days, so the day-40 credit becomes the 100.00 opening
        // balance. The rows run 70.00, 120.00 and 100.00, and the totals count only rows inside
        // the span: 50.00 credit, 50.00 paid, 100.00 net including the opening.
        assertEquals("100.00 | /30.00/70.00 | 50.00//120.00 | /20.00/100.00 | 50.00/50.00/100.00/", shown(screen));

        filter(screen, day(-30), null, 1);
        // Credits from day 30: opening 100 plus the 50 credit. Payments are hidden and totalled as
        // 0.00.
        assertEquals("100.00 | 50.00//150.00 | 50.00/0.00/150.00/", shown(screen));
        assertTrue(screen.getTitle().toString().startsWith("Credit After "));
        filter(screen, null, null, 2);
        assertEquals("All the Payment Trns", screen.getTitle().toString());
        // Payments only, with no dates: the opening is 0.00 and the balance goes negative, first
        // -30 and then -50.
        assertEquals("0.00 | /30.00/-30.00 | /20.00/-50.00 | 0.00/50.00/-50.00/", shown(screen));
        filter(screen, day(-25), day(-4), 0);
        // Days 25 to 4 drop the day-2 payment; type 0 keeps both kinds.
        assertEquals("100.00 | /30.00/70.00 | 50.00//120.00 | 50.00/30.00/120.00/", shown(screen));
    }

    @Test
    public void inGermanAPickedDateAndAnAmountInPaiseAreSaved() {
        seed(0, 0);
        ActivityController<CustomerListActivity> list = openList();
        Locale.setDefault(Locale.GERMANY);
        TransactionEditActivity form = open(list, 0);
        pickDate(form.findViewById(R.id.dateText), -1);
        // Typed with a dot under German and still read as 0.29, stored as 29 paise.
        fill(form, "0.29", "");
        yes();
        Transaction saved = new TransactionDao(app()).listByCustomer("1").get(0);
        assertEquals(29, saved.amount);
        // Dates are compared as formatted days; the time of day is not checked.
        assertEquals(day(-1), new SimpleDateFormat("dd/MMM/yyyy").format(saved.transactionDate));
        assertEquals(29, stored("customer_id=1").amountPendingTillDate);
    }

    @Test
    public void inGermanAPickedFilterDateAndAnEditedRowAreTaken() {
        seed(0, 0, 40, 10000, 5, 5000);
        ActivityController<CustomerListActivity> list = openList();
        Locale.setDefault(Locale.GERMANY);
        TransactionListActivity screen = transactions(list);
        shadowOf(screen).clickMenuItem(R.id.action_transaction_filter);
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) filter.findViewById(R.id.check_from_date)).setChecked(true);
        pickDate(filter.findViewById(R.id.from_date), -30);
        click(filter, DialogInterface.BUTTON_POSITIVE);
        // The title "Trns After" marks a from date with all types.
        assertTrue(screen.getTitle().toString().startsWith("Trns After "));

        // Row 1 is the day-5 credit, because the day-40 credit is folded into the opening balance.
        AlertDialog edit = tapRow(screen, 1, 0);
        assertEquals("50.00", text(edit, R.id.cashBalanceAmountText));
        ((EditText) edit.findViewById(R.id.cashBalanceAmountText)).setText("60.5");
        pickDate(edit.findViewById(R.id.cashBalanceDateText), -3);
        click(edit, DialogInterface.BUTTON_POSITIVE);
        // Index 1 in the stored list is the second seeded transaction, the one edited.
        Transaction edited = new TransactionDao(app()).listByCustomer("1").get(1);
        assertEquals(6050, edited.amount);
        assertEquals(day(-3), new SimpleDateFormat("dd/MMM/yyyy").format(edited.transactionDate));
    }

    /** Filter: the dates given are checked and set; a type other than 0 is picked in the spinner. */
    private static void filter(TransactionListActivity screen, String from, String to, int type) {
        shadowOf(screen).clickMenuItem(R.id.action_transaction_filter);
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) filter.findViewById(R.id.check_from_date)).setChecked(from != null);
        ((CheckBox) filter.findViewById(R.id.check_to_date)).setChecked(to != null);
        // Dates are typed directly as dd/MMM/yyyy under the current default locale; an unticked
        // box leaves its field unused. Spinner value 1 keeps credits and 2 keeps payments.
        if (from != null) ((EditText) filter.findViewById(R.id.from_date)).setText(from);
        if (to != null) ((EditText) filter.findViewById(R.id.to_date)).setText(to);
        if (type > 0) ((Spinner) filter.findViewById(R.id.transaction_type_spinner)).setSelection(type);
        click(filter, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void anEditAndADeleteChangeTheTotalsAndTheCustomer() {
        // Credits of 100 at day 3 and 50 at day 2, and a payment of 30 at day 1.
        seed(0, 0, 3, 10000, 2, 5000, 1, -3000);
        ActivityController<CustomerListActivity> list = openList();
        TransactionListActivity screen = transactions(list);

        // Row 2 is the day-2 credit of 50.00.
        AlertDialog edit = tapRow(screen, 2, 0);
        assertEquals("50.00", text(edit, R.id.cashBalanceAmountText));
        ((EditText) edit.findViewById(R.id.cashBalanceAmountText)).setText("");
        click(edit, DialogInterface.BUTTON_POSITIVE);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Amount cannot be empty.", message(error));
        click(error, DialogInterface.BUTTON_POSITIVE);
        // Dismissing the error leaves the edit dialog as the newest dialog to continue with.
        edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.cashBalanceDateText)).setText(day(1));
        click(edit, DialogInterface.BUTTON_POSITIVE);
        error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enter correct date.", message(error));
        click(error, DialogInterface.BUTTON_POSITIVE);
        edit = ShadowAlertDialog.getLatestAlertDialog();
        // After the date error, the field shows the row's own date, day -2, again.
        assertEquals(day(-2), text(edit, R.id.cashBalanceDateText));
        ((EditText) edit.findViewById(R.id.cashBalanceAmountText)).setText("80.35");
        click(edit, DialogInterface.BUTTON_POSITIVE);
        // The edited credit of 80.35 replaces 50.00: 100 + 80.35 = 180.35, and less the 30 payment
        // gives 150.35. The stored pending total becomes 18035 paise.
        assertEquals("0.00 | 100.00//100.00 | 80.35//180.35 | /30.00/150.35 | 180.35/30.00/150.35/", shown(screen));
        assertEquals(18035, stored("customer_id=1").amountPendingTillDate);

        // Row 3 is the payment.
        AlertDialog delete = tapRow(screen, 3, 1);
        assertEquals("Do you want to delete selected transaction?", message(delete));
        click(delete, DialogInterface.BUTTON_POSITIVE);
        assertEquals("0.00 | 100.00//100.00 | 80.35//180.35 | 180.35/0.00/180.35/", shown(screen));
        Customer asha = stored("customer_id=1");
        // With no payment left, both the paid total and the last payment date go back to 0.
        assertEquals(0, asha.amountPaidTillDate);
        assertEquals(0, asha.lastPaymentDate);
        assertEquals("Credit: 180.35", text(screen, R.id.netBakiView));
        assertTrue(screen.buildTransactionText().contains("\nNet Pending Credit:180.35\n"));
        // After the edit and the delete, the screen's result code is RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void aRowsMessageGoesBySmsOrWhatsAppAndItsInfoIsShown() {
        // A credit of 100 at day 2 and a payment of 40 at day 1.
        seed(0, 0, 2, 10000, 1, -4000);
        ActivityController<CustomerListActivity> list = openList();
        TransactionListActivity screen = transactions(list);

        // Row 2 is the payment; its message item confirms and then offers SMS (0) or WhatsApp (1).
        click(tapRow(screen, 2, 2), DialogInterface.BUTTON_POSITIVE);
        AlertDialog how = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send Message", shadowOf(how).getTitle().toString());
        shadowOf(how).clickOnItem(0);
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals("sms:9876543210", sms.getDataString());
        // The row's message shows the balances around that row: 100.00 before, 40.00 paid and
        // 60.00 after.
        assertTrue(sms.getStringExtra("sms_body").startsWith("Dear Asha,\nOld Credit: 100.00\nPayment: 40.00\nNew Balance: 60.00\nSharma Stores\n"));

        click(tapRow(screen, 1, 2), DialogInterface.BUTTON_POSITIVE);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog whatsApp = ShadowAlertDialog.getLatestAlertDialog();
        click(whatsApp, DialogInterface.BUTTON_POSITIVE);
        Uri chat = shadowOf(screen).getNextStartedActivity().getData();
        assertEquals("9876543210", chat.getQueryParameter("phone"));
        // The first row's message carries only its new balance, 100.00.
        assertTrue(chat.getQueryParameter("text").startsWith("Dear Asha,\nNew Balance: 100.00\n"));

        AlertDialog info = tapRow(screen, 2, 3);
        assertEquals(": Asha", text(info, R.id.name_text));
        assertEquals(": Payment", text(info, R.id.type_text));
        // The info dialog shows the running balance at that row.
        assertEquals(": 60.00", text(info, R.id.cumulative_amount_text));
    }

    @Test
    public void theExportZipHoldsTheCsvOfTheRowsShown() throws Exception {
        seed(0, 0, 2, 10000, 1, -4000);
        ActivityController<CustomerListActivity> list = openList();
        TransactionListActivity screen = transactions(list);
        String[] export = exportCsv(screen);
        String zipPath = export[0], csv = export[1];

        String csvName = new File(zipPath).getName().replace(".zip", ".csv");
        // No CSV may remain beside the zip.
        assertFalse(new File(new File(zipPath).getParent(), csvName).exists());
        // "Trns: Last 30 days" names the default span. The CSV lists raw amounts such as 100.0.
        assertTrue(csv.startsWith("Transaction Details\nCustomer Name:,Asha\nMobile:,9876543210\nTrns: Last 30 days\nDate,Credit,Payment,Balance,Description\n"));
        assertTrue(csv.contains(",100.0,,100.0,t1\n"));
        // Total row: 100.0 credit, 40.0 paid and 60.0 balance.
        assertTrue(csv.endsWith(",,40.0,60.0,t2\nTotal,100.0,40.0,60.0\n"));
        // Here, Yes on the send prompt goes straight to an e-mail chooser with the zip attached.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(zipPath)), email.getParcelableExtra(Intent.EXTRA_STREAM));

        // A second export reuses the same path, and No at the send prompt names it.
        shadowOf(screen).clickMenuItem(R.id.action_transaction_file_export);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Please transfer the Excel file (" + zipPath + ") to your Computer",
                message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void theExportQuotesADescriptionWithACommaAndTotalsALargeAmountToThePaisa() throws Exception {
        // 123456789 paise as one credit a day back.
        seed(0, 0, 1, 123456789);
        ActivityController<CustomerListActivity> list = openList();
        TransactionDao dao = new TransactionDao(app());
        Transaction rice = dao.findFirst("transaction_id=1");
        // One description holding a comma, a line break and double quotes.
        rice.description = "rice, 10 kg\n\"best\"";
        dao.update(rice);
        String csv = exportCsv(transactions(list))[1];
        // The field is wrapped in quotes, inner quotes are doubled and the line break is kept.
        // 123456789 paise totals to 1234567.89 with no rounding.
        assertTrue(csv, csv.endsWith(",1234567.89,,1234567.89,\"rice, 10 kg\n\"\"best\"\"\"\nTotal,1234567.89,0.0,1234567.89\n"));
    }

    /** Exports the screen's rows from the menu; returns the zip's path and the CSV inside it. */
    private static String[] exportCsv(TransactionListActivity screen) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.action_transaction_file_export);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the zip path after a fixed prefix.
        String zipPath = message(ask).replace("Export Transactions as Excel file to ", "");
        click(ask, DialogInterface.BUTTON_POSITIVE);
        String csvName = new File(zipPath).getName().replace(".zip", ".csv");
        try (ZipFile zip = new ZipFile(zipPath)) {
            // The CSV entry is named like the zip, with .csv in place of .zip.
            return new String[] {zipPath, new String(zip.getInputStream(zip.getEntry(csvName)).readAllBytes())};
        }
    }

    @Test
    public void theClipboardMenuSendsTheListAsWhatsAppTextToTheNumberAskedFor() {
        seed(0, 0, 2, 10000, 1, -4000);
        ActivityController<CustomerListActivity> list = openList();
        TransactionListActivity screen = transactions(list);
        shadowOf(screen).clickMenuItem(R.id.action_transaction_copy_to_clipboard);
        assertEquals("Please install WhatsApp and then try again", ShadowToast.getTextOfLatestToast());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app().getPackageManager()).installPackage(whatsApp);
        shadowOf(screen).clickMenuItem(R.id.action_transaction_copy_to_clipboard);
        AlertDialog number = ShadowAlertDialog.getLatestAlertDialog();
        // The number dialog is prefilled with her mobile number.
        assertEquals("9876543210", text(number, R.id.txtMobileNumber));
        ((EditText) number.findViewById(R.id.txtMobileNumber)).setText("919876543210");
        click(number, DialogInterface.BUTTON_POSITIVE);
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        assertEquals("919876543210", chat.getData().getQueryParameter("phone"));
        String text = chat.getData().getQueryParameter("text");
        // Headings have no space after the colon, then there is one block per row and finally the
        // totals.
        assertTrue(text.startsWith("Transaction Details\nCustomer Name:Asha\nMobile:9876543210\nTrns: Last 30 days\n\n"));
        assertTrue(text.contains("Payment: 40.00\nBalance: 60.00\nDescription: t2\n\nTotal Credit: 100.00\nTotal Payment: 40.00\nNet Pending Credit:60.00\n"));
    }
}
