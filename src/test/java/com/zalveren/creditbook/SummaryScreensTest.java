/*
 * Drives the sales and purchase summary screens under Robolectric against a database seeded before
 * each test with three customers and ten transactions, amounts in paise. Each test starts
 * SummaryListActivity from a plain Intent and reads rows through the adapter's getView. It reaches
 * SummaryDetailListActivity by tapping a period row and building the Intent that the tap produced.
 * The static AppState.active flag picks the side: false shows the customers' sales, true the
 * vendors' purchases, and it is reset after each test. Dialogs are driven through their buttons,
 * with the main looper idled after each click so the next dialog or toast can be read at once.
 */
package com.zalveren.creditbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.ExportableTable;

import com.zalveren.creditbook.dao.CustomerDao;
import com.zalveren.creditbook.dao.RegistrationDao;
import com.zalveren.creditbook.dao.TransactionDao;
import com.zalveren.creditbook.model.Customer;
import com.zalveren.creditbook.model.Registration;
import com.zalveren.creditbook.model.Transaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The sales and purchase summaries: SummaryListActivity as the customer list starts it (a plain
 * Intent after the admin PIN, with the database the list keeps open) and SummaryDetailListActivity
 * as a tap on a period row starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SummaryScreensTest {
    /**
     * Operation types stored on each transaction: CUSTOMER rows feed the sales summary and VENDOR
     * rows the purchase summary, as switching AppState.active in the tests shows.
     */
    private static final int CUSTOMER = 2;
    private static final int VENDOR = 1;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Seeded transactions take ids in insertion order from 1, so the third one seeded carries the
     * description "entry 3" that the info dialog shows.
     */
    private int nextId = 1;

    /**
     * Credits (type 1) and payments (type 2) on several days, for two customers and one vendor.
     */
    @Before
    public void store() {
        AppTestSupport.storeRegistration(app, 0);
        // False selects the customers' side for every screen started afterwards; a test sets it to
        // true to see purchases.
        AppState.active = false;
        CustomerDao customers = new CustomerDao(app);
        customers.open();
        customers.insertCustomer(customer(1, "Asha Verma", 1));
        customers.insertCustomer(customer(2, "Ravi", 1));
        customers.insertCustomer(customer(3, "Metro Wholesale", 2));
        // Worked sums at today's date: Last 1 Week takes credits 1250 + 300 = 15.50 and payments
        // 500 + 200 = 7.00. The credit eight days back joins only from Last 1 Year on, giving
        // 56.50 and 9.50.
        transaction(1, CUSTOMER, 1, day(0), 1250);
        transaction(2, CUSTOMER, 2, day(0), 500);
        transaction(2, CUSTOMER, 1, day(-1), 300);
        transaction(1, CUSTOMER, 2, day(-7), 200);
        transaction(1, CUSTOMER, 1, day(-8), 4000);
        transaction(2, CUSTOMER, 1, monthDay(-3, 1), 100);
        transaction(2, CUSTOMER, 2, monthDay(-3, 31), 250);
        // More than a year back, so only the unbounded filter and the Before bound count it: All
        // Transactions reaches 63.50.
        transaction(1, CUSTOMER, 1, day(-400), 700);
        // Vendor rows, counted only when AppState.active is true: 99.00 of credit today and 10.00
        // paid two days back.
        transaction(3, VENDOR, 1, day(0), 9900);
        transaction(3, VENDOR, 2, day(-2), 1000);
    }

    @After
    public void close() {
        // Closes the database that the DAOs and screens share. The static side switch is reset
        // too, since otherwise it would carry into the next test.
        AppTestSupport.closeDatabase();
        AppState.active = false;
    }

    @Test
    public void periodRowsSumTheCustomersOrTheVendorsTransactions() {
        SummaryListActivity sales = startSummary();
        ListView list = sales.findViewById(R.id.summary_list);
        assertEquals("Sales Summary", sales.getTitle().toString());
        // The list has a fixed set of period rows: row 2 is Last 1 Week, row 8 Last 1 Year, and
        // row 11 the month three back.
        assertEquals(21, list.getAdapter().getCount());
        // Each row is read as label, credit and payment. The date inside the label uses the
        // default-locale ddMMMyy pattern.
        assertEquals("Today(" + new SimpleDateFormat("ddMMMyy").format(day(0)) + ") 12.50 5.00", row(list, 0));
        assertEquals("Yesterday(" + new SimpleDateFormat("ddMMMyy").format(day(-1)) + ") 3.00 0.00", row(list, 1));
        // The payment seven days back counts, so the week reaches day -7 inclusive, while the
        // 40.00 credit at day -8 falls out.
        assertEquals("Last 1 Week 15.50 7.00", row(list, 2));
        assertEquals("Last 1 Year 56.50 9.50", row(list, 8));
        // The month three back: its first and its last day both count.
        String month = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(monthDay(-3, 1));
        // That month row holds 1.00 of credit and 2.50 of payment from the two transactions seeded
        // on its edges.
        assertEquals(month + " 1.00 2.50", row(list, 11));

        // Setting the flag before the next start turns the same screen into the vendor view.
        AppState.active = true;
        SummaryListActivity purchases = startSummary();
        list = purchases.findViewById(R.id.summary_list);
        assertEquals("Purchase Summary", purchases.getTitle().toString());
        // Today's label carries the date, so only the sums are compared: the vendor's 99.00 credit
        // and no payment.
        assertTrue(row(list, 0).endsWith(" 99.00 0.00"));
        assertEquals("Last 1 Week 99.00 10.00", row(list, 2));
    }

    @Test
    public void filterShowsOneRowForTheChosenBounds() {
        SummaryListActivity activity = startSummary();
        ListView list = activity.findViewById(R.id.summary_list);
        SimpleDateFormat label = new SimpleDateFormat("ddMMMyy");

        // With no bound ticked there is one row for everything: credits 1250 + 300 + 4000 + 100 +
        // 700 = 63.50 and payments 500 + 200 + 250 = 9.50.
        assertEquals("All Transactions 63.50 9.50", filter(activity, null, null));
        // A filtered list has a single row, so tapping row 0 opens the detail for exactly the
        // filtered span, and its footer must match the row.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("63.50 9.50", detailTotals(activity));
        // The from date starts 30 days back.
        assertEquals("After: " + label.format(day(-30)) + " 55.50 7.00", filter(activity, 0, null));
        // Ending at day -1 drops today's 12.50 credit and 5.00 payment: 63.50 - 12.50 = 51.00 and
        // 9.50 - 5.00 = 4.50.
        assertEquals("Before: " + label.format(day(-1)) + " 51.00 4.50", filter(activity, null, -1));
        assertEquals("51.00 4.50", detailTotals(activity));
        // Both bounds are inclusive: day -7 keeps its 2.00 payment and day -1 its 3.00 credit.
        assertEquals(label.format(day(-7)) + "-" + label.format(day(-1)) + " 3.00 2.00", filter(activity, -7, -1));
    }

    @Test
    public void filterReadsItsDatesUnderAnotherLocale() {
        Locale locale = Locale.getDefault();
        // Under the German default, the month names in the dialog's dates change and the totals
        // use a decimal comma, so the expected sums go through String.format.
        Locale.setDefault(Locale.GERMANY);
        try {
            SummaryListActivity activity = startSummary();
            SimpleDateFormat label = new SimpleDateFormat("ddMMMyy");
            // The from date keeps its default, the to date is picked.
            assertEquals(label.format(day(-30)) + "-" + label.format(day(-1)) + String.format(" %.2f %.2f", 43.0, 2.0),
                    filter(activity, 0, -1));
        } finally {
            // Restored in finally so that a failed assertion cannot leave later tests running in
            // German.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void exportZipsTheSummaryCsvAndOffersItByEmail() throws Exception {
        SummaryListActivity activity = startSummary();
        File zip = export(activity, R.id.action_summary_list_file_export);
        String csv = csvIn(zip);
        // The summary CSV writes raw amounts such as 15.5 rather than the two-decimal text the
        // screen shows.
        assertTrue(csv, csv.startsWith("Customer Transaction Summary\nPeriod,Credit,Payment\n"));
        assertTrue(csv, csv.contains("\nLast 1 Week,15.5,7.0\n"));
        // Two heading lines plus the 21 period rows.
        assertEquals(23, csv.split("\n").length);

        // Each branch after the first exports again, so the zip is rewritten before the final
        // comparison.
        sendPrompts(activity, R.id.action_summary_list_file_export, zip,
                "Transaction Summary Backup: Sharma Stores(9876500000) : " + zip.getName());
        // The same day's exports share the zip: it still holds the one CSV.
        assertEquals(csv, csvIn(zip));
    }

    @Test
    public void whatsAppSendsTheSummaryTextToTheNumberGiven() {
        SummaryListActivity activity = startSummary();
        // Without a package named com.whatsapp installed, the menu item only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.action_summary_list_copy_to_clipboard);
        assertEquals("Please install WhatsApp and then try again", ShadowToast.getTextOfLatestToast());

        installWhatsApp();
        // The text comes back from the text query parameter of the chat Uri.
        String text = whatsApp(activity, R.id.action_summary_list_copy_to_clipboard);
        assertTrue(text, text.startsWith("Customer Transaction Summary\n\nToday("));
        assertTrue(text, text.contains("\n\nLast 1 Week\nCredit: 15.50\nPayment: 7.00\n\n"));
        assertTrue(text, text.endsWith(AppConfig.poweredByText()));
    }

    @Test
    public void aPeriodRowListsItsTransactionsWithTotalsAndInfo() {
        // Row 2 is Last 1 Week, so the detail lists the four customer transactions from day -7 to
        // today.
        SummaryDetailListActivity detail = startDetail(2);
        assertEquals("Trns: Last 1 Week", detail.getTitle().toString());
        ListView list = detail.findViewById(R.id.summary_detail_list);
        SimpleDateFormat date = new SimpleDateFormat("dd/MMM/yy");
        ArrayList<String> rows = new ArrayList<String>();
        // The last adapter position is the totals footer, so it is left out of the rows.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            rows.add(detailRow(list, i));
        }
        // Names are cut to "Asha Ver.." in the list. A row fills either the credit or the payment
        // column and leaves the other empty, which gives the doubled spaces.
        ArrayList<String> expected = new ArrayList<String>(Arrays.asList(
                date.format(day(0)) + " Asha Ver.. 12.50 ", date.format(day(0)) + " Ravi  5.00",
                date.format(day(-1)) + " Ravi 3.00 ", date.format(day(-7)) + " Asha Ver..  2.00"));
        // Both lists are sorted because the test does not depend on the order in which the screen
        // lists its rows.
        Collections.sort(rows);
        Collections.sort(expected);
        assertEquals(expected, rows);
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("15.50", text(footer, R.id.summary_detail_total_baki));
        assertEquals("7.00", text(footer, R.id.summary_detail_total_payment));

        int position;
        // Finds Ravi's 3.00 credit by scanning, since its position follows the screen's order.
        for (position = 0; !detailRow(list, position).contains("Ravi 3.00"); position++) { }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        View info = latestAlert().getWindow().getDecorView();
        assertEquals("Transaction Info", shadowOf(latestAlert()).getTitle().toString());
        // Every info field begins with ": ". "entry 3" is the description of the third seeded
        // transaction.
        assertEquals(": Ravi : Credit : 3.00 : entry 3 : " + date.format(day(-1)), text(info, R.id.name_text) + " "
                + text(info, R.id.type_text) + " " + text(info, R.id.amount_text) + " "
                + text(info, R.id.description_text) + " " + text(info, R.id.transaction_date_text));

        // The vendor view lists the vendors' credits and payments.
        AppState.active = true;
        // Under the vendor flag, row 2 gives two vendor rows plus the footer.
        list = startDetail(2).findViewById(R.id.summary_detail_list);
        assertEquals(3, list.getAdapter().getCount());
        footer = list.getAdapter().getView(2, null, list);
        assertEquals("99.00 10.00", text(footer, R.id.summary_detail_total_baki) + " " + text(footer, R.id.summary_detail_total_payment));
    }

    @Test
    public void detailExportZipsThePeriodsCsvAndOffersItByEmail() throws Exception {
        SummaryDetailListActivity detail = startDetail(2);
        File zip = export(detail, R.id.action_summary_detail_file_export);
        String csv = csvIn(zip);
        SimpleDateFormat date = new SimpleDateFormat("dd/MMM/yy");
        assertTrue(csv, csv.startsWith("Customer Transaction Information\nTransactions for Last 1 Week\nDate,Customer,Credit,Payment\n"));
        // A credit leaves the payment column empty, and a payment the credit column. The CSV
        // writes the full customer name, unlike the shortened list.
        assertTrue(csv, csv.contains("\n" + date.format(day(-1)) + ",Ravi,3.0,\n"));
        assertTrue(csv, csv.contains("\n" + date.format(day(-7)) + ",Asha Verma,,2.0\n"));
        // The CSV ends with a total row carrying the same sums as the footer.
        assertTrue(csv, csv.endsWith("\nTotal,,15.5,7.0\n"));
        sendPrompts(detail, R.id.action_summary_detail_file_export, zip,
                "Transaction Information Backup: Sharma Stores(9876500000) : " + zip.getName());

        // A period without transactions writes nothing.
        SummaryDetailListActivity empty = startDetail(12);
        shadowOf(empty).clickMenuItem(R.id.action_summary_detail_file_export);
        // Yes on the confirmation finds no rows and shows only a toast, so no zip is checked.
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("No data available for exporting to Excel", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendDialogStartsEmptyWithoutAStoredEmail() {
        RegistrationDao registrations = new RegistrationDao(app);
        registrations.open();
        Registration registration = registrations.findRegistration("");
        registration.email = null;
        // The registration is kept but has no e-mail, so the send dialog has nothing to prefill.
        registrations.updateRegistration(registration);
        sendTypedAddress(startDetail(2), R.id.action_summary_detail_file_export);

        // No registration stored at all.
        ExportableTable.database.delete("registration", null, null);
        // Both screens must still reach the send dialog and mail the typed address with no
        // registration row at all.
        sendTypedAddress(startSummary(), R.id.action_summary_list_file_export);
        sendTypedAddress(startDetail(2), R.id.action_summary_detail_file_export);
    }

    @Test
    public void detailWhatsAppTextListsThePeriodWithItsTotals() {
        installWhatsApp();
        SummaryDetailListActivity detail = startDetail(2);
        String text = whatsApp(detail, R.id.action_summary_detail_copy_to_clipboard);
        SimpleDateFormat date = new SimpleDateFormat("dd/MMM/yy");
        assertTrue(text, text.startsWith("Customer Transaction Information\nTransactions for Last 1 Week\n\nDate: "));
        assertTrue(text, text.contains("Date: " + date.format(day(-7)) + "\nCustomer: Asha Verma\nPayment: 2.00\n\n"));
        // Net Credit is total credit less total payment: 15.50 - 7.00 = 8.50.
        assertTrue(text, text.endsWith("Total Credit: 15.50\nTotal Payment: 7.00\nNet Credit(Last 1 Week): 8.50\n\n"
                + AppConfig.poweredByText()));

        // Row 12 has no seeded transactions, so the WhatsApp item only shows a toast.
        SummaryDetailListActivity empty = startDetail(12);
        shadowOf(empty).clickMenuItem(R.id.action_summary_detail_copy_to_clipboard);
        assertEquals("No data available", ShadowToast.getTextOfLatestToast());
    }

    /**
     * setup() runs create, start and resume, so the list and its options menu exist before the
     * test reads them.
     */
    private SummaryListActivity startSummary() {
        return Robolectric.buildActivity(SummaryListActivity.class, new Intent(app, SummaryListActivity.class))
                .setup().get();
    }

    /** Taps the period row as a person would and starts the detail screen with the Intent made. */
    private SummaryDetailListActivity startDetail(int position) {
        return startDetail(startSummary(), position);
    }

    private SummaryDetailListActivity startDetail(SummaryListActivity summary, int position) {
        ListView list = summary.findViewById(R.id.summary_list);
        // getView builds the row view that the click passes; the position also serves as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The Intent is taken from the shadow rather than started, then built into a new activity
        // so that its extras reach onCreate as in a real launch.
        Intent intent = shadowOf(summary).getNextStartedActivity();
        assertEquals(SummaryDetailListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SummaryDetailListActivity.class, intent).setup().get();
    }

    /** The totals of the detail list that a tap on the first row opens. */
    private String detailTotals(SummaryListActivity activity) {
        // Takes the summary as given, so a filtered summary's single row can be followed into its
        // detail.
        ListView list = startDetail(activity, 0).findViewById(R.id.summary_detail_list);
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        return text(footer, R.id.summary_detail_total_baki) + " " + text(footer, R.id.summary_detail_total_payment);
    }

    /** Opens Filter, ticks the bounds given (days from today, 0 keeps the default) and presses Show. */
    private String filter(SummaryListActivity activity, Integer from, Integer to) {
        shadowOf(activity).clickMenuItem(R.id.action_summary_filter);
        AlertDialog dialog = latestAlert();
        bound(dialog, R.id.check_from_date, R.id.from_date, from);
        bound(dialog, R.id.check_to_date, R.id.to_date, to);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Row 0 is the only row after a filter.
        return row(activity.findViewById(R.id.summary_list), 0);
    }

    /**
     * Null leaves a bound unticked and 0 ticks it but keeps the date already in the field. Any
     * other value also picks that day in the date picker; for example, -7 sets the picker to
     * midnight a week back.
     */
    private void bound(AlertDialog dialog, int check, int field, Integer days) {
        if (days == null) {
            return;
        }
        ((CheckBox) dialog.findViewById(check)).performClick();
        if (days != 0) {
            dialog.findViewById(field).performClick();
            // The field opens a DatePickerDialog, which is read back as the newest dialog.
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            Calendar c = Calendar.getInstance();
            c.setTime(day(days));
            picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            click(picker, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /** Export from the menu, Yes: returns the zip named in the notice, the notice left showing. */
    private File export(android.app.Activity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        String confirm = message(latestAlert());
        // The confirmation ends with the zip path after " file to "; 9 is that marker's length.
        File zip = new File(confirm.substring(confirm.indexOf(" file to ") + 9));
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(zip.exists());
        // No CSV of the same name may remain beside the zip.
        assertFalse(new File(zip.getPath().replace(".zip", ".csv")).exists());
        assertEquals("Exported file to " + zip.getPath() + ". \nDo you want to send Excel file to Business Email?",
                message(latestAlert()));
        return zip;
    }

    /**
     * The prompt after an export (left showing): No tells where the zip is; exported again, Yes
     * offline gives a notice only; exported again, Yes online offers the business e-mail and Send
     * opens an e-mail chooser with the zip.
     */
    private void sendPrompts(android.app.Activity activity, int menuItem, File zip, String subject) {
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Please transfer the Excel file (" + zip.getPath() + ") to your Computer", message(latestAlert()));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline branch.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, Yes on the send prompt must stop at the connection notice.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        export(activity, menuItem);
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please Check your Internet Connection and Try Again", message(latestAlert()));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        export(activity, menuItem);
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog send = latestAlert();
        // Prefilled with the business e-mail of the stored registration.
        assertEquals("shop@example.com", ((EditText) send.findViewById(R.id.sendDetailTextId)).getText().toString());
        click(send, DialogInterface.BUTTON_POSITIVE);
        // The e-mail goes out wrapped in a chooser; the actual send Intent is the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("shop@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attachment is a file Uri pointing at the zip itself.
        assertEquals(Uri.fromFile(zip), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Export, Yes to send: the address field is empty, and Send mails the zip to the one typed. */
    private void sendTypedAddress(android.app.Activity activity, int menuItem) {
        File zip = export(activity, menuItem);
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        EditText address = latestAlert().findViewById(R.id.sendDetailTextId);
        // Empty, since no stored e-mail is available to prefill it.
        assertEquals("", address.getText().toString());
        address.setText("owner@example.com");
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("owner@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(Uri.fromFile(zip), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The WhatsApp menu item, OPEN on the number offered: the text of the chat opened. */
    private String whatsApp(android.app.Activity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        // Idles the main looper so that anything the menu click posted has run before the dialog
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = latestAlert();
        assertEquals("9876500000", ((EditText) dialog.findViewById(R.id.txtMobileNumber)).getText().toString());
        // The positive button opens the chat, and the dialog must be closed after it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        // The chat Uri carries the number and the message as the phone and text query parameters.
        assertEquals("9876500000", chat.getData().getQueryParameter("phone"));
        assertFalse(dialog.isShowing());
        return chat.getData().getQueryParameter("text");
    }

    private void installWhatsApp() {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Registering a package under this name is enough for the screens' install check to pass.
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
    }

    private static String csvIn(File zip) throws Exception {
        try (ZipFile file = new ZipFile(zip)) {
            assertEquals(1, file.size());
            ZipEntry entry = file.entries().nextElement();
            assertEquals(zip.getName().replace(".zip", ".csv"), entry.getName());
            // The entry's bytes are decoded with the platform default charset.
            return new String(file.getInputStream(entry).readAllBytes());
        }
    }

    private static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click lets dismiss handlers, follow-up dialogs and toasts run before
        // the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static String row(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        // Label, credit and payment text joined by single spaces, as the assertions compare them.
        return text(view, R.id.summary_id) + " " + text(view, R.id.summary_baki) + " " + text(view, R.id.summary_payment);
    }

    private static String detailRow(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        return text(view, R.id.summary_detail_date) + " " + text(view, R.id.summary_detail_customer) + " "
                + text(view, R.id.summary_detail_baki) + " " + text(view, R.id.summary_detail_payment);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Type 1 marks the two customers and type 2 the vendor; mobile numbers differ by id.
     */
    private static Customer customer(int id, String name, int typeOfUser) {
        Customer c = new Customer();
        c.customerId = id;
        c.customerName = name;
        c.mobileNumber = "9876543" + id;
        c.typeOfUser = typeOfUser;
        return c;
    }

    /**
     * Amounts are in paise. The entry date is always today and only the transaction date varies. A
     * DAO is opened for each call.
     */
    private void transaction(int customerId, int operationType, int type, java.util.Date date, int amount) {
        Transaction t = new Transaction();
        t.id = nextId++;
        t.customerId = customerId;
        t.operationType = operationType;
        t.transactionType = type;
        t.transactionDate = date.getTime();
        t.entryDate = day(0).getTime();
        t.amount = amount;
        t.description = "entry " + t.id;
        TransactionDao dao = new TransactionDao(app);
        dao.open();
        dao.insert(t);
    }

    /** Local midnight, the given number of days from today, as the app stores a transaction date. */
    private static java.util.Date day(int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The time fields are zeroed first, so the shift keeps midnight across month and year
        // ends; for example, -400 lands in the year before.
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    /** Midnight of a day of the month so many months back; 31 means its last day. */
    private static java.util.Date monthDay(int months, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.setTime(day(0));
        // Day 1 first, then the month shift, then the wanted day.
        c.set(Calendar.DATE, 1);
        c.add(Calendar.MONTH, months);
        // The day is clamped to that month's length, so asking for 31 in a 30-day month gives the
        // 30th, and in February the 28th or 29th.
        c.set(Calendar.DATE, Math.min(dayOfMonth, c.getActualMaximum(Calendar.DATE)));
        return c.getTime();
    }
}
