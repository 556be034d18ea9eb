/*
 * Checks CustomerListActivity against customers stored directly through CustomerDao before each
 * test: three of type 1 and one of type 2, with dates a whole number of days after a fixed base so
 * every sort order is known. open logs in through LoginTest's helpers and lays out the ListView so
 * its rows can be read and tapped; names reads the adapter's current order. The tests cover count
 * and totals, search, each sort, the vendor view, row actions (info, call, SMS, the chat app,
 * delete) and the drawer and back keys. After each test the static sort mode and AppState flags
 * are reset and the database closed, since they outlive the activity.
 */
package com.zalveren.creditbook;

import static com.zalveren.creditbook.LoginTest.answerLoginDialog;
import static com.zalveren.creditbook.LoginTest.choose;
import static com.zalveren.creditbook.LoginTest.idle;
import static com.zalveren.creditbook.LoginTest.latestDialog;
import static com.zalveren.creditbook.LoginTest.openList;
import static com.zalveren.creditbook.LoginTest.tapDrawerItem;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zalveren.creditbook.dao.CustomerDao;
import com.zalveren.creditbook.dao.TransactionDao;
import com.zalveren.creditbook.model.CircleDrawable;
import com.zalveren.creditbook.model.Customer;
import com.zalveren.creditbook.model.Transaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Issue 6: the customer list after login, with three stored customers and one vendor. */
@RunWith(RobolectricTestRunner.class)
public class CustomerListTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Fixed epoch-millisecond base for every stored date, so orders by date do not depend on when
     * the test runs.
     */
    private static final long BASE = 1700000000000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private CustomerDao customers;
    private CustomerListActivity list;
    private ListView rows;

    @Before
    public void storeRegistrationAndCustomers() {
        // The registration stays valid for a year.
        AppTestSupport.storeRegistration(context, System.currentTimeMillis() + 365 * DAY);
        customers = new CustomerDao(context);
        customers.open();
        // id, name, mobile, pending, paid, limit, last credit day, last payment day, type
        store(1, "Ravi Kumar", "9876500010", 10000, 0, 0, 7, 5, 1);
        store(2, "Asha Devi", "9876500020", 20000, 50000, 0, 4, 3, 1);
        store(3, "Mohan Lal", "9876500030", 30000, 0, 32000, 8, 1, 1);
        // The type-2 entry is a vendor and appears only in the vendor view.
        store(4, "Gupta Traders", "9876500040", 5000, 0, 0, 2, 2, 2);
    }

    @After
    public void resetProcessState() {
        AppState.active = false;
        AppState.setReady(false);
        CustomerListActivity.sortMode = 0;
        AppTestSupport.closeDatabase();
    }

    /**
     * Registration dates follow the id, so a lower id means an earlier registration; the email is
     * the name lowercased with spaces turned to dots.
     */
    private Customer store(int id, String name, String mobile, int pending, int paid, int limit,
            int creditDay, int paymentDay, int type) {
        Customer c = new Customer();
        c.customerId = id;
        c.customerName = name;
        c.mobileNumber = mobile;
        c.amountPendingTillDate = pending;
        c.amountPaidTillDate = paid;
        c.creditAmount = limit;
        c.lastBakiDate = BASE + creditDay * DAY;
        c.lastPaymentDate = BASE + paymentDay * DAY;
        c.registrationDate = BASE + id * DAY;
        c.typeOfUser = type;
        c.email = name.toLowerCase().replace(' ', '.') + "@example.com";
        customers.insertCustomer(c);
        return c;
    }

    private void open() throws Exception {
        list = openList("7890");
        rows = list.findViewById(R.id.customer_layout_list);
        // populateItems lays out the rows so getChildAt works for the taps below.
        shadowOf(rows).populateItems();
    }

    private String text(int id) {
        return ((TextView) list.findViewById(id)).getText().toString();
    }

    /**
     * Reads the adapter's list rather than the row views, so it reflects the current filter and
     * sort even for rows not laid out.
     */
    private String[] names() {
        return ((CustomerListAdapter) rows.getAdapter()).getCustomers().stream()
                .map(c -> c.customerName).toArray(String[]::new);
    }

    /** Types in the search field; the filter runs on its own thread and then sets the count. */
    private void search(String text, String count) throws InterruptedException {
        ((EditText) list.findViewById(R.id.searchText)).setText(text);
        // awaitMain keeps running the main looper until the count text matches and returns false
        // if it never does.
        assertTrue(AppTestSupport.awaitMain(() -> text(R.id.customer_count).equals(count)));
    }

    private void tapRow(int position) {
        // The row view, its position and an id equal to the position are passed, so the list's
        // click listener sees a normal tap.
        rows.performItemClick(rows.getChildAt(position), position, position);
        idle();
    }

    private void tapArrow(int position) {
        rows.getChildAt(position).findViewById(R.id.imageArrow).performClick();
        idle();
    }

    private Intent started() {
        return shadowOf(list).getNextStartedActivity();
    }

    /** Lets the drawer's slide run: it moves as frames are drawn. */
    private void drawFrames() {
        // Forty steps of 20 ms, 800 ms in all, each drawing the whole window, since the drawer
        // only moves on drawn frames.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            list.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void theListShowsTheCustomersWithCountTotalAndRows() throws Exception {
        open();
        assertEquals("Customers: 3", text(R.id.customer_count));
        // Credit 100.00 + 300.00 = 400.00 from the first and third customers; the second
        // customer's 300.00 is prepaid; the vendor is left out.
        assertEquals("Total(Credit: 400.00, Prepaid: 300.00)", text(R.id.customer_total_baki));
        // With sort mode 0 the rows keep their stored order.
        assertArrayEquals(new String[] {"Ravi Kumar", "Asha Devi", "Mohan Lal"}, names());

        View ravi = rows.getChildAt(0);
        assertEquals("9876500010", ((TextView) ravi.findViewById(R.id.customerMobile)).getText().toString());
        assertEquals("Credit: 100.00", ((TextView) ravi.findViewById(R.id.customerBakiText)).getText().toString());
        // The contact image is drawn as a CircleDrawable.
        assertTrue(((ImageView) ravi.findViewById(R.id.contactImage)).getDrawable() instanceof CircleDrawable);
        assertEquals("Prepaid: 300.00",
                ((TextView) rows.getChildAt(1).findViewById(R.id.customerBakiText)).getText().toString());
        // Mohan's 300.00 is within 10% of his 320.00 limit.
        assertEquals(R.drawable.customer_list_selector, shadowOf(ravi.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.customer_baki_limit_list_selector,
                shadowOf(rows.getChildAt(2).getBackground()).getCreatedFromResId());
        assertNotNull(list.findViewById(R.id.adView));
    }

    @Test
    public void aSearchByNameOrPhoneFiltersTheListAndTheCount() throws Exception {
        open();
        // Search matches the name or the mobile number; the count becomes matches/total.
        search("Asha", "Customers: 1/3");
        assertArrayEquals(new String[] {"Asha Devi"}, names());
        search("9876500030", "Customers: 1/3");
        assertArrayEquals(new String[] {"Mohan Lal"}, names());
        // With no match, the empty text appears and asks for a new Customer to be added.
        search("Zubin", "Customers: 0/3");
        assertEquals(0, names().length);
        TextView empty = list.findViewById(R.id.emptyText);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(empty.getText().toString().endsWith("icon to add new Customer"));
        search("", "Customers: 3");
        assertEquals(3, names().length);
    }

    @Test
    public void eachSortOrdersTheListAsItsNameSays() throws Exception {
        open();
        // One expected order per Sort By item index; credit is pending minus paid, so the three
        // customers have 100, -300 and 300.
        String[][] expected = {
                {"Asha Devi", "Mohan Lal", "Ravi Kumar"}, // Name
                {"Mohan Lal", "Ravi Kumar", "Asha Devi"}, // Highest Credit: 300, 100, -300
                {"Asha Devi", "Ravi Kumar", "Mohan Lal"}, // Lowest Credit
                {"Mohan Lal", "Ravi Kumar", "Asha Devi"}, // Last Credit Date: days 8, 7, 4
                {"Ravi Kumar", "Asha Devi", "Mohan Lal"}, // Last Payment Date: days 5, 3, 1
                {"Ravi Kumar", "Asha Devi", "Mohan Lal"}, // Earliest Registration
                {"Mohan Lal", "Asha Devi", "Ravi Kumar"}, // Latest Registration
        };
        for (int option = 0; option < expected.length; option++) {
            tapDrawerItem(list, 2); // Sort By
            choose(option);
            assertArrayEquals("sort option " + option, expected[option], names());
        }
        tapDrawerItem(list, 2);
        // Picking Earliest Registration right after Latest checks that the order turns back, not
        // just that it is kept.
        choose(5); // Earliest Registration again, from the latest-first order
        assertArrayEquals(expected[5], names());
    }

    @Test
    public void aReusedRowShowsNoOtherCustomersRegistrationDate() throws Exception {
        open();
        tapDrawerItem(list, 2);
        choose(5); // Earliest Registration: the rows show the registration date
        CustomerListAdapter adapter = (CustomerListAdapter) rows.getAdapter();
        // The third customer's registration date is set to 0, then the first row's view is reused
        // for it: the date text must be replaced by Nil, not keep the first date.
        adapter.getCustomers().get(2).registrationDate = 0;
        View row = adapter.getView(0, null, rows);
        TextView date = row.findViewById(R.id.customerLimitText);
        assertTrue(date.getText().toString().startsWith("Reg. Date:"));
        adapter.getView(2, row, rows);
        assertEquals("Reg. Date: Nil", date.getText().toString());
    }

    @Test
    public void theVendorViewShowsTheVendor() throws Exception {
        open();
        tapDrawerItem(list, 1); // Account Type
        choose(1);
        assertEquals("Vendors: 1", text(R.id.customer_count));
        // The vendor's 5000 shows as 50.00.
        assertEquals("Total(Credit: 50.00, Prepaid: 0.00)", text(R.id.customer_total_baki));
        assertArrayEquals(new String[] {"Gupta Traders"}, names());
        shadowOf(rows).populateItems();
        tapRow(0);
        // The first action names the vendor cut to its first ten characters followed by two dots.
        assertEquals("New Credit from Gupta Trad..", shadowOf(latestDialog()).getItems()[0].toString());

        tapDrawerItem(list, 1);
        choose(0);
        assertEquals("Customers: 3", text(R.id.customer_count));
    }

    @Test
    public void detailsShowTheCustomerAndDialMailAndEditHim() throws Exception {
        open();
        tapRow(2);
        choose(3); // Info: asks for a PIN, the user's will do
        answerLoginDialog("9999");
        AlertDialog details = latestDialog();
        assertEquals("Mohan Lal's Info", shadowOf(details).getTitle());
        // Net credit 300.00 and limit 320.00 for the third customer.
        assertEquals(": 300.00", ((TextView) details.findViewById(R.id.netbaki_amount_text)).getText().toString());
        assertEquals(": 320.00", ((TextView) details.findViewById(R.id.credit_limit_text)).getText().toString());

        details.findViewById(R.id.customer_mobile_text).performClick();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9876500030", dial.getDataString());
        details.findViewById(R.id.customer_email_text).performClick();
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"mohan.lal@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The Info dialog's positive button is Edit: it starts the edit form with customer_id 3.
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Edit
        idle();
        Intent edit = started();
        assertEquals(CustomerEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(3, edit.getIntExtra("customer_id", 0));
    }

    @Test
    public void callSmsAndWhatsAppStartTheirIntentsWithTheCustomersData() throws Exception {
        // Installing this package lets the package manager report the chat app as present, so the
        // chat action goes on.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(context.getPackageManager()).installPackage(whatsApp);
        open();
        tapRow(0);
        choose(4); // Call
        assertEquals("tel:9876500010", started().getDataString());

        tapRow(0);
        choose(5); // SMS: the SMS app opens from a background thread
        Intent[] sms = new Intent[1];
        // A one-element array carries the Intent out of the lambda; awaitMain waits until the
        // background thread has started it.
        assertTrue(AppTestSupport.awaitMain(() -> (sms[0] = started()) != null));
        assertEquals("vnd.android-dir/mms-sms", sms[0].getType());
        assertEquals("9876500010", sms[0].getStringExtra("address"));
        // The message opens with the greeting and the pending credit as 100.00/-.
        assertTrue(sms[0].getStringExtra("sms_body").startsWith("Dear Ravi Kumar,\nPending Credit: 100.00/-\n"));

        tapRow(0);
        choose(6); // WhatsApp: the message goes to the clipboard, then the chat opens
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The message is put on the clipboard before the chat opens.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Dear Ravi Kumar,"));
        // The notice's negative button goes on to open the chat with the customer's number.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent chat = started();
        assertEquals("com.whatsapp", chat.getPackage());
        assertEquals("https://api.whatsapp.com/send?phone=9876500010", chat.getDataString());
    }

    @Test
    public void aShortNumberIsNeitherCalledNorTextedAndWhatsAppMustBeInstalled() throws Exception {
        // A five-digit number is refused: both Call and SMS show the invalid-number dialog and
        // start nothing.
        store(5, "Kiran", "12345", 1000, 0, 0, 1, 1, 1);
        open();
        for (int action : new int[] {4, 5}) { // Call, SMS
            tapRow(3);
            choose(action);
            assertEquals("Invalid Mobile Number!", shadowOf(latestDialog()).getTitle());
            assertNull(started());
        }
        tapRow(3);
        // Without the chat app installed the action only toasts.
        choose(6);
        assertEquals("Please install WhatsApp and then try again", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    /** The row arrow's Delete, after the admin PIN: returns the confirmation. */
    private AlertDialog askToDeleteAsha() throws Exception {
        TransactionDao transactions = new TransactionDao(context);
        transactions.open();
        // Transactions 1 and 2 belong to customer 2 and transaction 3 to customer 1, with amounts
        // of 1000 × id.
        for (int id = 1; id <= 3; id++) {
            Transaction t = new Transaction();
            t.id = id;
            t.customerId = id == 3 ? 1 : 2;
            t.amount = 1000 * id;
            t.transactionType = 1;
            t.transactionDate = BASE + id * DAY;
            transactions.insert(t);
        }
        open();
        // The second row's arrow shows Delete as item 2; it asks for the admin PIN 7890 before the
        // confirmation.
        tapArrow(1);
        assertEquals("Delete", shadowOf(latestDialog()).getItems()[2].toString());
        choose(2);
        answerLoginDialog("7890");
        AlertDialog confirm = latestDialog();
        assertEquals("Deleting Customer 'Asha Devi' will also delete the transactions. Confirm!",
                shadowOf(confirm).getMessage().toString());
        return confirm;
    }

    @Test
    public void aConfirmedDeleteRemovesTheCustomerHisTransactionsAndPhoto() throws Exception {
        AlertDialog confirm = askToDeleteAsha();
        // A photo file named from the customer's name and id is created under the profile folder,
        // so its removal can be checked.
        File photo = new File(AppConfig.externalStorageDir + "/" + AppConfig.appFolderName + "/"
                + AppConfig.profileFolder + "/Asha Devi_2.jpg");
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Asha Devi has been deleted Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Customers: 2", text(R.id.customer_count));
        assertNull(customers.findCustomer("customer_id=2"));
        TransactionDao transactions = new TransactionDao(context);
        // Both of customer 2's transactions are gone while customer 1 keeps its one.
        assertNull(transactions.listByCustomer("2"));
        assertEquals(1, transactions.listByCustomer("1").size());
        assertFalse(photo.exists());
    }

    @Test
    public void aCancelledDeleteKeepsTheCustomer() throws Exception {
        // Cancel must leave the customer, the count and both transactions untouched.
        askToDeleteAsha().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Customers: 3", text(R.id.customer_count));
        assertEquals("Asha Devi", customers.findCustomer("customer_id=2").customerName);
        assertEquals(2, new TransactionDao(context).listByCustomer("2").size());
    }

    @Test
    public void theArrowKeepsItsCustomerWhenTheListIsLaidOutAgain() throws Exception {
        open();
        tapArrow(0);
        // The relayout before the choice must not make the arrow's dialog act on another row: Edit
        // still starts with customer_id 1.
        rows.requestLayout(); // e.g. the keyboard closing as the dialog opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        choose(1); // Edit
        assertEquals(1, started().getIntExtra("customer_id", 0));
    }

    @Test
    public void theMenuOpensTheDrawerAndADoubleBackExits() throws Exception {
        open();
        ListView drawer = list.findViewById(R.id.slider_list);
        // The drawer has ten entries.
        assertEquals(10, drawer.getAdapter().getCount());
        shadowOf(list).clickMenuItem(R.id.action_add);
        assertEquals(CustomerEditActivity.class.getName(), started().getComponent().getClassName());

        DrawerLayout layout = list.findViewById(R.id.drawer_layout);
        // The slide menu item opens the drawer from the END edge; drawFrames lets the slide finish
        // before it is checked.
        shadowOf(list).clickMenuItem(R.id.menu_slide);
        drawFrames();
        assertTrue(layout.isDrawerOpen(Gravity.END));
        shadowOf(drawer).populateItems();
        assertEquals("Summary", ((TextView) drawer.getChildAt(0).findViewById(R.id.slide_menu_item_title)).getText());
        assertNotNull(((ImageView) drawer.getChildAt(0).findViewById(R.id.slide_menu_item_icon)).getDrawable());

        // Back keys in order: the first closes the open drawer, the second shows the exit toast
        // and keeps the list, the third finishes it.
        list.onBackPressed(); // closes the drawer
        drawFrames();
        assertFalse(layout.isDrawerOpen(Gravity.END));
        list.onBackPressed();
        assertEquals("Press back again to Exit", ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
        list.onBackPressed(); // the interstitial stand-in shows nothing
        assertTrue(list.isFinishing());
    }
}
