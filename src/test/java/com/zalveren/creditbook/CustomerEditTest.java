/*
 * Exercises CustomerEditActivity, reached from the customer list's add menu or from a row's
 * actions, under Robolectric. openList goes through splash, PIN login and the expired notice.
 * child builds the activity the list started last, keeps its Intent in the static started field
 * and pauses the list. back then delivers the finished child's result against that Intent and
 * resumes the list, so each back must follow its own child. save presses the form's save button,
 * answers the confirmation and goes back; add chains these for a new customer. The tests check
 * list rows and totals, stored customers and transactions, German number and date formats,
 * validation, contact and call-log import through PhoneBook, and photo cropping.
 */
package com.zalveren.creditbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.Locale;

/** Issue 7: adding and editing a customer from the customer list (CustomerEditActivity). */
@RunWith(RobolectricTestRunner.class)
public class CustomerEditTest {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * AppState.active is static, so it is cleared here together with the database to keep one
     * test's login state out of the next.
     */
    @After
    public void closeDatabase() {
        AppTestSupport.closeDatabase();
        AppState.active = false;
    }

    /**
     * Runs every task posted to the main looper, so dialogs and clicks that are posted finish
     * before anything is asserted.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Splash, PIN login, then the customer list with its Expired dialog dismissed. */
    static ActivityController<CustomerListActivity> openList() {
        // The registration expires 365 days from now, 365 × 86400000 ms.
        AppTestSupport.storeRegistration(app(), System.currentTimeMillis() + 365L * 86400000L);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Advances the main looper three seconds so the splash's delayed work runs and starts the
        // login screen that is read next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.userPinTxt)).setText("7890");
        // The login button starts the list, which is built from that Intent and left resumed by
        // setup.
        login.findViewById(R.id.login).performClick();
        ActivityController<CustomerListActivity> list =
                Robolectric.buildActivity(CustomerListActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        // The latest dialog after setup must be the expired notice; it is dismissed so later
        // dialog lookups see only the test's own dialogs.
        android.app.Dialog expired = ShadowDialog.getLatestDialog();
        assertTrue(text(expired, android.R.id.message).contains("subscription has expired"));
        expired.dismiss();
        return list;
    }

    /**
     * Intent of the last child started by the list; back needs it to match the result to its
     * request.
     */
    private static Intent started;

    /** The screen the list started last, built from its Intent, the list paused behind it. */
    static <T extends Activity> T child(ActivityController<CustomerListActivity> list, Class<T> type) {
        // Takes the next started Intent, checks that it targets the expected class, and pauses the
        // list as the platform would once a child covers it.
        started = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        list.pause();
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Back from a finished child: its result reaches the list, which resumes. */
    static void back(ActivityController<CustomerListActivity> list, Activity child) {
        // back only makes sense for a child that has finished; the result goes back with its code
        // and null data.
        assertTrue(child.isFinishing());
        shadowOf(list.get()).receiveResult(started, shadowOf(child).getResultCode(), null);
        list.resume();
    }

    /** Taps the row and picks one of its actions; a PIN asked for is given. */
    static void rowAction(CustomerListActivity list, int row, int item) {
        // A row click opens the action dialog, and the given item index is clicked in it.
        shadowOf((ListView) list.findViewById(R.id.customer_layout_list)).performItemClick(row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
        // If the newest dialog is a showing Login dialog, PIN 9999 is entered and confirmed;
        // actions that ask for no PIN skip this.
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        if (login.isShowing() && "Login".contentEquals(shadowOf(login).getTitle())) {
            ((EditText) login.findViewById(R.id.loginPinTextId)).setText("9999");
            click(login, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /** Presses a button of a dialog once it is on screen. */
    static void click(android.app.Dialog dialog, int button) {
        // Idles first so the dialog is shown and has its buttons, then casts to the platform or
        // appcompat AlertDialog, since each has its own getButton.
        idle();
        if (dialog instanceof AlertDialog)
            ((AlertDialog) dialog).getButton(button).performClick();
        else
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /** Answers Yes to the forms' appcompat question and returns the question. */
    static String yes() {
        // The message is read before the click, while the dialog still holds it.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        String question = text(dialog, android.R.id.message);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        return question;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * getError is null on a field without an error, so this throws there instead of returning.
     */
    static String error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** One text of a row of the customer list, as its adapter draws it. */
    static String row(CustomerListActivity list, int position, int id) {
        // Builds the row through the adapter with no recycled view, so the text does not depend on
        // the ListView having laid out its children.
        ListView view = list.findViewById(R.id.customer_layout_list);
        View row = view.getAdapter().getView(position, null, view);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static Customer stored(String where) {
        return new CustomerDao(app()).findCustomer(where);
    }

    private CustomerEditActivity addForm(ActivityController<CustomerListActivity> list) {
        shadowOf(list.get()).clickMenuItem(R.id.action_add);
        return child(list, CustomerEditActivity.class);
    }

    /** Save, Yes, and back to the list: returns the question asked. */
    private static String save(ActivityController<CustomerListActivity> list, CustomerEditActivity form) {
        form.findViewById(R.id.save_customer_button).performClick();
        // Every save, add or edit, asks one question; its text tells which mode the form was in.
        String question = yes();
        back(list, form);
        return question;
    }

    /**
     * An empty pending amount is allowed and saves as zero.
     */
    private void add(ActivityController<CustomerListActivity> list, String name, String mobile, String pending) {
        CustomerEditActivity form = addForm(list);
        type(form, R.id.customer_name, name);
        type(form, R.id.mobile_number, mobile);
        type(form, R.id.amount_pending_till_date, pending);
        assertEquals("Do you want to Register " + name + " as New Customer?", save(list, form));
    }

    @Test
    public void twoAddedCustomersShowTheirBalancesAndTheOpeningBalanceIsATransaction() {
        ActivityController<CustomerListActivity> list = openList();
        // Amounts are kept in hundredths: 500 typed is stored as 50000 and shown as 500.00.
        add(list, "Asha", "9876543210", "500");
        assertEquals("Asha has been added Successfully", ShadowToast.getTextOfLatestToast());
        // The second customer has no opening balance, so no transaction is written for it.
        add(list, "Ravi", "9123456780", "");

        assertEquals("Customers: 2", text(list.get(), R.id.customer_count));
        // Only the first customer owes anything: credit 500.00, and nobody is prepaid.
        assertEquals("Total(Credit: 500.00, Prepaid: 0.00)", text(list.get(), R.id.customer_total_baki));
        assertEquals("Asha", row(list.get(), 0, R.id.customerName));
        assertEquals("Credit: 500.00", row(list.get(), 0, R.id.customerBakiText));
        assertEquals("Ravi", row(list.get(), 1, R.id.customerName));
        assertEquals("Credit: 0.00", row(list.get(), 1, R.id.customerBakiText));
        assertEquals(2, stored("customer_name='Ravi'").customerId);
        // The default billing day is today's day of the month, except that the 29th to 31st become
        // 1; on the 30th the stored value is 1.
        int today = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
        assertEquals(today > 28 ? 1 : today, stored("customer_id=1").billingDateOfMonth);

        // Row action 2 opens TransactionListActivity for that customer.
        rowAction(list.get(), 0, 2);
        TransactionListActivity transactions = child(list, TransactionListActivity.class);
        // The opening balance is the customer's only transaction, stored in hundredths.
        assertEquals(1, transactions.transactions.size());
        assertEquals("Opening Balance", transactions.transactions.get(0).description);
        assertEquals(50000, transactions.transactions.get(0).amount);
        assertEquals("500.00", text(transactions, R.id.total_baki_id));
        assertEquals("Credit: 500.00", text(transactions, R.id.netBakiView));
        // A customer without transactions gets null from listByCustomer, not an empty list.
        assertNull(new TransactionDao(app()).listByCustomer("2"));
    }

    @Test
    public void inVendorModeTheFormAddsAVendorWithItsOpeningBalance() {
        ActivityController<CustomerListActivity> list = openList();
        // Drawer entry 1 picks the account type; item 1 switches the list and the form to vendors.
        shadowOf((ListView) list.get().findViewById(R.id.slider_list)).performItemClick(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        CustomerEditActivity form = addForm(list);
        assertEquals("Vendor Name", text(form, R.id.customerNameTextView));
        type(form, R.id.customer_name, "Gupta Traders");
        type(form, R.id.amount_pending_till_date, "300");
        assertEquals("Do you want to Register Gupta Traders as New Vendor?", save(list, form));

        assertEquals("Vendors: 1", text(list.get(), R.id.customer_count));
        // Vendors are stored with typeOfUser 2; their opening balance of 300 becomes a transaction
        // of 30000 with operationType 1.
        assertEquals(2, stored("customer_id=1").typeOfUser);
        Transaction opening = new TransactionDao(app()).listByCustomer("1").get(0);
        assertEquals(30000, opening.amount);
        assertEquals(1, opening.operationType);
    }

    @Test
    public void anEditFromTheRowChangesTheCustomerAndItsRow() {
        ActivityController<CustomerListActivity> list = openList();
        add(list, "Asha", "9876543210", "500");
        ListView view = list.get().findViewById(R.id.customer_layout_list);
        // populateItems lays out the rows so getChildAt returns a view whose arrow can be clicked.
        shadowOf(view).populateItems();
        view.getChildAt(0).findViewById(R.id.imageArrow).performClick();
        // Item 1 of the arrow's dialog is Edit, which starts the form with this customer loaded.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        CustomerEditActivity form = child(list, CustomerEditActivity.class);
        assertEquals("Asha", text(form, R.id.customer_name));
        assertEquals("500.00", text(form, R.id.amount_pending_till_date));
        // On edit the pending field is filled but disabled, which is why the balance in the row
        // does not change below.
        assertFalse(form.findViewById(R.id.amount_pending_till_date).isEnabled());

        type(form, R.id.customer_name, "Asha Devi");
        type(form, R.id.credit_amount, "2000");
        // A billing day of 0 is cleared from the field as it is typed, and the customer is then
        // stored with 0.
        type(form, R.id.billing_date_of_month, "0");
        assertEquals("", text(form, R.id.billing_date_of_month));
        ((Spinner) form.findViewById(R.id.sms_option_spinner)).setSelection(5);
        form.findViewById(R.id.closed_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 appears as Mar in the field.
        picker.updateDate(2025, 2, 31);
        click(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("31/Mar/2025", text(form, R.id.closed_date));
        assertEquals("Do you want to Update the details of 'Asha Devi'?", save(list, form));
        assertEquals("Asha Devi has been updated Successfully", ShadowToast.getTextOfLatestToast());

        assertEquals("Asha Devi", row(list.get(), 0, R.id.customerName));
        assertEquals("Credit: 500.00", row(list.get(), 0, R.id.customerBakiText));
        Customer asha = stored("customer_id=1");
        // The credit limit of 2000 is stored as 200000; the mobile number was not touched and
        // stays as it was.
        assertEquals(200000, asha.creditAmount);
        assertEquals(0, asha.billingDateOfMonth);
        assertEquals(5, asha.sendSmsOption);
        assertEquals("9876543210", asha.mobileNumber);
    }

    @Test
    public void onAGermanPhoneTheAmountsAndTheClosedDateAreSavedAndSavedAgain() {
        ActivityController<CustomerListActivity> list = openList();
        Locale locale = Locale.getDefault();
        // Under the German locale the form writes and reads its numbers with a comma for decimals;
        // the saved values must still be 2000.5 and 500, stored in hundredths.
        Locale.setDefault(Locale.GERMANY); // from here on: the form writes and reads its fields
        try {
            CustomerEditActivity form = addForm(list);
            type(form, R.id.customer_name, "Asha");
            type(form, R.id.amount_pending_till_date, "500");
            type(form, R.id.credit_amount, "2000.5");
            form.findViewById(R.id.closed_date).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(2025, 2, 31);
            click(picker, DialogInterface.BUTTON_POSITIVE);
            save(list, form);
            // Built in the default time zone at midnight of the picked day; the stored closedDate
            // must equal it after the first save and after the re-save.
            long closed = new GregorianCalendar(2025, 2, 31).getTimeInMillis();
            assertEquals(closed, stored("customer_id=1").closedDate);

            // Row action 3 is Info, which asks for the PIN; its positive button opens Edit, and
            // the unchanged form is saved again.
            rowAction(list.get(), 0, 3); // Info, then Edit
            click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals("Do you want to Update the details of 'Asha'?", save(list, child(list, CustomerEditActivity.class)));
            Customer asha = stored("customer_id=1");
            assertEquals(50000, asha.amountPendingTillDate);
            // 2000.5 read back through the German formatting must still be 200050, not a scaled or
            // truncated value.
            assertEquals(200050, asha.creditAmount);
            assertEquals(closed, asha.closedDate);
        } finally {
            // The default locale is global to the JVM, so it is put back even when an assertion
            // fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void anEmptyNameAndAnotherCustomersMobileAreRefusedAndCancelWritesNothing() {
        ActivityController<CustomerListActivity> list = openList();
        add(list, "Asha", "9876543210", "");
        CustomerEditActivity form = addForm(list);
        // Clears recorded dialogs so the null check below only sees dialogs opened by the refused
        // saves.
        ShadowDialog.reset();

        // A name of only spaces counts as empty and puts an error on the name field.
        type(form, R.id.customer_name, "   ");
        form.findViewById(R.id.save_customer_button).performClick();
        assertEquals("Please Enter Customer Name.", error(form, R.id.customer_name));
        type(form, R.id.customer_name, "Ravi");
        // A mobile number already stored for another customer is refused with a field error, and
        // no confirmation dialog opens.
        type(form, R.id.mobile_number, "9876543210");
        form.findViewById(R.id.save_customer_button).performClick();
        assertEquals("Mobile Number already exists", error(form, R.id.mobile_number));
        assertNull(ShadowDialog.getLatestDialog());

        // Cancel asks a question too; Yes finishes the form without writing the new customer.
        form.findViewById(R.id.cancel_button).performClick();
        yes();
        back(list, form);
        assertEquals("Customers: 1", text(list.get(), R.id.customer_count));
        assertNull(stored("customer_name='Ravi'"));
    }

    /** The contacts and call-log providers of the phone, holding two entries. */
    public static class PhoneBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                    CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER});
            cursor.addRow(new Object[] {"Meena Kumari", "+91 98450-12345", "Gopal", "098860 55555"});
            // The first row is what the call-log button reads, as the log lists the newest call
            // first.
            cursor.addRow(new Object[] {"Suresh", "9000000001", "Older Caller", "09000000001"}); // calls newest first
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aPickedContactOrTheLastCallFillsTheFormAndReachesTheRow() {
        // The same provider class is registered under both authorities before the list starts.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(PhoneBook.class, CallLog.AUTHORITY);
        ActivityController<CustomerListActivity> list = openList();
        CustomerEditActivity form = addForm(list);

        // Without READ_CALL_LOG the button fills nothing; once the permission is granted it fills
        // in the newest call.
        form.findViewById(R.id.phone_call_log).performClick();
        assertEquals("", text(form, R.id.customer_name));
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        form.findViewById(R.id.phone_call_log).performClick();
        assertEquals("Gopal", text(form, R.id.customer_name));
        // The number is stored without its space, so "098860 55555" becomes 09886055555.
        assertEquals("09886055555", text(form, R.id.mobile_number));

        form.findViewById(R.id.phone_contact_list).performClick();
        // The contact button starts a pick for phone entries; the returned Uri is answered by
        // PhoneBook's first row.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7")));
        assertEquals("Meena Kumari", text(form, R.id.customer_name));
        // Spaces and hyphens are removed but the leading plus is kept: "+91 98450-12345" becomes
        // +919845012345.
        assertEquals("+919845012345", text(form, R.id.mobile_number));

        save(list, form);
        assertEquals("Meena Kumari", row(list.get(), 0, R.id.customerName));
        assertEquals("+919845012345", row(list.get(), 0, R.id.customerMobile));
    }

    @Test
    public void aCroppedGalleryPhotoIsSavedAsTheCustomersPhoto() {
        ActivityController<CustomerListActivity> list = openList();
        CustomerEditActivity form = addForm(list);
        form.findViewById(R.id.customer_image).performClick();
        // A photo needs a name first: tapping the image with an empty name sets the name error and
        // starts nothing.
        assertEquals("Please Enter Customer Name.", error(form, R.id.customer_name));

        type(form, R.id.customer_name, "Asha");
        form.findViewById(R.id.customer_image).performClick();
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        // The gallery result starts a crop Intent for the picked image.
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/5")));
        Intent crop = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());

        // A crop result without a "data" bitmap toasts and leaves the image field empty.
        shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals("Please select an image", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(form, R.id.customer_image));

        Bitmap picture = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        // The cropped bitmap is written under the Profile folder as the name, an underscore, the
        // customer id and .jpg; the first customer gets id 1.
        String path = AppConfig.externalStorageDir + "/CreditBook/Profile/Asha_1.jpg";
        assertEquals(path, text(form, R.id.customer_image));
        assertTrue(new File(path).length() > 0);

        save(list, form);
        ListView view = list.get().findViewById(R.id.customer_layout_list);
        // The list's adapter and the stored row must both carry the photo path.
        assertEquals(path, ((Customer) ((CustomerListAdapter) view.getAdapter()).getCustomers().get(0)).photoLocation);
        assertEquals(path, stored("customer_id=1").photoLocation);
    }
}
