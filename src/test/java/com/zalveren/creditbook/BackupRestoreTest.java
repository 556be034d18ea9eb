/*
 * Robolectric tests of database backup and restore, driven through the customer list's drawer and
 * also through DatabaseRestorer directly. openList logs in and yields the list; drawer, dialog,
 * click, answerLogin, pickFile and execute then act on the screen step by step. Each step idles
 * the main looper so that the dialogs and tasks its click posts have run before the next step.
 * dump turns a table into text, so the database's state before and after can be compared as plain
 * strings. restore runs the restorer on its own thread and waits on a latch for the callback's
 * status, executed count and total.
 */
package com.zalveren.creditbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.backup.DatabaseRestorer;
import app.ui.DatabaseManager;
import app.ui.ExportableTable;

import com.zalveren.creditbook.dao.CustomerDao;
import com.zalveren.creditbook.dao.TransactionDao;
import com.zalveren.creditbook.model.Customer;
import com.zalveren.creditbook.model.Transaction;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Backup and restore of the database, from the customer list's drawer (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * Positions in the drawer list; drawer passes each as both the item position and the id.
     */
    static final int BACKUP = 4, RESTORE = 5, IMPORT = 7;
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Closes the database that ExportableTable keeps in a static field after each test, so the
     * next test does not find it still open.
     */
    @After
    public void close() {
        AppTestSupport.closeDatabase();
    }

    /** Stores the registration, starts the app and logs in at LoginActivity with the given PIN. */
    static CustomerListActivity openList(Context context, String pin) throws Exception {
        // The expiry is 10 days (864,000,000 ms) plus one hour from now, so the stored
        // registration has not expired while the tests run.
        AppTestSupport.storeRegistration(context, System.currentTimeMillis() + 10L * 86400000L + 3600000L);
        Activity login = StartApp.start();
        ((EditText) login.findViewById(R.id.userPinTxt)).setText(pin);
        // Logging in starts the next screen; its intent is taken from the login activity and used
        // to build the list through create, start and resume.
        login.findViewById(R.id.login).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        CustomerListActivity list = Robolectric.buildActivity(CustomerListActivity.class, next).setup().get();
        // getNextStartedActivity removes each intent it returns; draining them here means later
        // calls see only the intents that the test's own actions start.
        while (shadowOf(list).getNextStartedActivity() != null) {
            // the permission request
        }
        return list;
    }

    static void drawer(CustomerListActivity list, int position) {
        ListView drawer = list.findViewById(R.id.slider_list);
        // With a null view, the click reaches the list's item listener just as a tap would.
        drawer.performItemClick(null, position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // The most recent alert shown in the app, so it must be read after the dialog in question
        // appears and before any other dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int button) {
        // Presses the button given by a DialogInterface constant, then idles the looper so the
        // click's follow-up work runs.
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Answers the app's PIN dialog. */
    static void answerLogin(String pin) {
        // The PIN dialog must be the latest alert at this point.
        AlertDialog login = dialog();
        ((EditText) login.findViewById(R.id.loginPinTextId)).setText(pin);
        click(login, DialogInterface.BUTTON_POSITIVE);
    }

    /** Builds ExecuteFileActivity from the list's intent, taps the file field and picks the file. */
    static ExecuteFileActivity pickFile(CustomerListActivity list, File file) {
        // Consumes the intent the list started after the admin login; building the screen from it
        // hands over the extras, such as MODE.
        Intent start = shadowOf(list).getNextStartedActivity();
        ExecuteFileActivity screen = Robolectric.buildActivity(ExecuteFileActivity.class, start).setup().get();
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "files";
        picker.activityInfo.name = "files.Picker";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_GET_CONTENT).setType("file/*"), picker);
        screen.findViewById(R.id.browse_file).performClick();
        // The request is checked, then answered as a picker would answer it: RESULT_OK with a
        // file: Uri. The field then shows only the file's name.
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(file.getName(), ((EditText) screen.findViewById(R.id.browse_file)).getText().toString());
        return screen;
    }

    /** Clicks the screen's Restore/Import button and answers Yes. */
    static void execute(ExecuteFileActivity screen) {
        // The button first asks for confirmation; BUTTON_POSITIVE answers Yes.
        screen.findViewById(R.id.execution_button).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    static String dump(String table) {
        StringBuilder rows = new StringBuilder();
        // Ordering by the first column makes the text independent of insertion order; the table
        // name goes straight into the SQL, so only fixed names are passed.
        Cursor cursor = ExportableTable.database.rawQuery("select * from " + table + " order by 1", null);
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Each column is followed by '|' and each row ends with a newline; a null column
                // shows as the text null.
                rows.append(cursor.getString(i)).append('|');
            }
            rows.append('\n');
        }
        cursor.close();
        return rows.toString();
    }

    public static Customer customer(int id, String name, String mobile, int pending, String photo) {
        Customer c = new Customer();
        c.customerId = id;
        c.customerName = name;
        c.mobileNumber = mobile;
        c.amountPendingTillDate = pending;
        // Each customer gets type 1 and organization 1; only the id, name, mobile, pending amount
        // and photo vary.
        c.typeOfUser = 1;
        c.organizationId = 1;
        c.photoLocation = photo;
        return c;
    }

    public static Transaction transaction(int id, int customerId, int amount, String description) {
        Transaction t = new Transaction();
        t.id = id;
        t.customerId = customerId;
        t.amount = amount;
        t.transactionType = 1;
        t.operationType = 2;
        t.description = description;
        // One day apart per id: id 2 gives 1700000000000 + 2 × 86,400,000 = 1700172800000. The
        // long multiplier keeps the product from being computed in int.
        t.transactionDate = 1700000000000L + id * 86400000L;
        t.entryDate = t.transactionDate;
        return t;
    }

    static String folder(String name) {
        // The trailing slash lets a file name be appended directly.
        return AppConfig.externalStorageDir + "/" + AppConfig.appFolderName + "/" + name + "/";
    }

    @Test
    public void backupOfTwoCustomersThenAChangeThenRestoreGivesBackTheBackedUpRowsAndPhotos() throws Exception {
        // 7890 is the admin PIN, which the later restore step also needs.
        CustomerListActivity list = openList(context, "7890");
        // A three-byte photo in the profile folder, so that a backup including photos has
        // something to carry.
        File photo = new File(folder(AppConfig.profileFolder) + "Asha_1.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        CustomerDao customers = new CustomerDao(context);
        TransactionDao transactions = new TransactionDao(context);
        customers.insertCustomer(customer(1, "Asha", "9876543210", 5000, photo.getPath()));
        // The apostrophe in this name and the comma in the first description test the quoting in
        // the exported script.
        customers.insertCustomer(customer(2, "O'Neil Ravi", "9123456780", 700, ""));
        transactions.insert(transaction(1, 1, 5000, "rice, 10 kg"));
        transactions.insert(transaction(2, 2, 700, "oil"));
        list.reload(true);
        // A snapshot of both tables at the moment of the backup; the restore must reproduce it
        // exactly.
        String customersAtBackup = dump("customer"), transactionsAtBackup = dump("transactions");

        // Backup first asks whether to include photos; Yes is chosen.
        drawer(list, BACKUP);
        assertEquals("Do you want to backup customer PROFILE PHOTOS along with the data?",
                shadowOf(dialog()).getMessage().toString());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
        // The test finds the zip through the path left in the clipboard's primary clip.
        File zip = new File(clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Backup Successful!", shadowOf(dialog()).getTitle().toString());
        // The zip sits in the database folder and is encrypted, and the plain Backup.txt script is
        // not left beside it.
        assertTrue(zip.getPath().startsWith(folder(AppConfig.databaseFolder)) && zip.exists());
        assertTrue(new ZipFile(zip).isEncrypted());
        assertFalse(new File(folder(AppConfig.databaseFolder) + "Backup.txt").exists());

        // A change after the backup, on a device without the photo folder
        customers.deleteCustomer("customer_id=2");
        transactions.insert(transaction(3, 1, 900, "sugar"));
        photo.delete();
        photo.getParentFile().delete();
        assertNotEquals(customersAtBackup, dump("customer"));

        drawer(list, RESTORE);
        // Restore asks for the admin PIN before opening the file screen.
        answerLogin("7890");
        ExecuteFileActivity screen = pickFile(list, zip);
        // MODE 2 is the value the restore screen receives from the list.
        assertEquals(2, screen.getIntent().getIntExtra("MODE", 0));
        execute(screen);
        File script = new File(folder(AppConfig.databaseFolder) + "Backup.txt");
        // The restore works in the background, so the test waits (up to the 15 seconds of
        // awaitMain) until the extracted script has been removed.
        assertTrue(AppTestSupport.awaitMain(() -> !script.exists()));

        assertEquals(customersAtBackup, dump("customer"));
        assertEquals(transactionsAtBackup, dump("transactions"));
        // The photo comes back from the zip, together with its folder, and no script is left in
        // the profile folder.
        assertTrue(photo.exists());
        assertFalse(new File(folder(AppConfig.profileFolder) + "Backup.txt").exists());
        assertEquals("Restoring Your Data is successful", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertTrue(list.isFinishing());
        // A finished restore closes both screens and leaves no one logged in.
        assertFalse(AppState.getLoginManager().isAuthenticated());
    }

    /** Writes an unencrypted backup zip holding the given script. */
    File zipOf(String script) throws Exception {
        // Each call overwrites cache/in/Backup.txt and removes the old zip first, so the archive
        // holds only this script; no password is set, so it is unencrypted.
        File dir = new File(context.getCacheDir(), "in");
        dir.mkdirs();
        File text = new File(dir, "Backup.txt");
        Files.write(text.toPath(), script.getBytes(StandardCharsets.UTF_8));
        File zip = new File(dir, "old.zip");
        zip.delete();
        ArrayList<File> files = new ArrayList<>();
        files.add(text);
        new ZipFile(zip).addFiles(files, new ZipParameters());
        return zip;
    }

    int[] restore(String zipPath) throws Exception {
        int[] result = new int[3];
        CountDownLatch finished = new CountDownLatch(1);
        // The callback fills result as {status, executed, total}, then releases the latch. The
        // latch's await makes these writes from the restorer's thread visible to the test thread.
        DatabaseRestorer restorer = new DatabaseRestorer(context, (status, executed, total) -> {
            result[0] = status;
            result[1] = executed;
            result[2] = total;
            finished.countDown();
        });
        // The path is set before start(), which begins the work.
        restorer.restoreBackup(zipPath);
        restorer.start();
        // Fails the test if no callback arrives within 10 seconds.
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        return result;
    }

    @Test
    public void theScriptRunsWhole_orNotAtAll() throws Exception {
        CustomerDao dao = new CustomerDao(context);
        dao.open();
        dao.insertCustomer(customer(5, "Kept", "", 0, ""));
        String before = dump("customer");

        // A failing statement rolls back the statements before it
        int[] failed = restore(zipOf("DELETE FROM customer;\n"
                + "INSERT INTO customer ( customer_id, customer_name ) VALUES ( 6, 'New' );\n"
                + "INSERT INTO nowhere ( x ) VALUES ( 1 );\n").getPath());
        // Status -3 for a failed statement; executed is 0 because the third statement's failure
        // undid the first two, out of the 3 read.
        assertEquals(-3, failed[0]);
        assertEquals(0, failed[1]);
        assertEquals(3, failed[2]);
        // The DELETE was rolled back, so customer 5 is still there.
        assertEquals(before, dump("customer"));

        // A statement spread over two lines is joined; FROM_UNIXTIME seconds become milliseconds
        int[] done = restore(zipOf("DELETE FROM customer;\n"
                + "INSERT INTO customer ( customer_id, customer_name, dob, registration_date )\n"
                + " VALUES ( 6, 'New', FROM_UNIXTIME(1700000000), FROM_UNIXTIME(1700000001) );\n").getPath());
        assertEquals(0, done[0]);
        // 2 statements: the INSERT spanning two lines counts as one, after the DELETE.
        assertEquals(2, done[1]);
        Customer restored = dao.findCustomer("customer_id=6");
        // FROM_UNIXTIME(1700000000) is taken as seconds and stored as 1700000000 × 1000 =
        // 1700000000000 ms.
        assertEquals(1700000000000L, restored.dob);
        assertEquals(1700000001000L, restored.registrationDate);
        // The script's DELETE removed the customer that was there before.
        assertNull(dao.findCustomer("customer_id=5"));

        // A missing file reports -2 and changes nothing
        assertEquals(-2, restore(context.getCacheDir() + "/none.txt")[0]);
        // The missing file left only customer 6 from the previous restore.
        assertEquals(1, dao.listCustomers("").size());

        // Comment and pragma lines are skipped, not joined to the statements after them
        int[] commented = restore(zipOf("-- backup\nPRAGMA foreign_keys=OFF;\nDELETE FROM customer;\n"
                + "INSERT INTO customer ( customer_id, customer_name ) VALUES ( 7, 'Seven' );\n").getPath());
        assertEquals(0, commented[0]);
        assertEquals(2, commented[1]);
        assertEquals("Seven", dao.findCustomer("customer_id=7").customerName);
    }

    @Test
    public void aFailedRestoreReportsItAndKeepsItsFile() throws Exception {
        CustomerDao dao = new CustomerDao(context);
        dao.open();
        // One known customer, so the checks below can show that failed restores change nothing.
        dao.insertCustomer(customer(5, "Kept", "", 0, ""));
        String before = dump("customer");

        // A zip of another password: nothing is extracted, so nothing runs and the zip is kept
        File text = new File(context.getCacheDir(), "Backup.txt");
        Files.write(text.toPath(), "DELETE FROM customer;\n".getBytes(StandardCharsets.UTF_8));
        File zip = new File(context.getCacheDir(), "other.zip");
        ZipParameters locked = new ZipParameters();
        locked.setEncryptFiles(true);
        locked.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        // The zip is encrypted with a password other than the app's, so extraction fails.
        locked.setPassword("another");
        ArrayList<File> files = new ArrayList<>();
        files.add(text);
        new ZipFile(zip).addFiles(files, locked);
        // Status -1 for a zip that cannot be extracted; the zip is kept and the table is
        // unchanged.
        assertEquals(-1, restore(zip.getPath())[0]);
        assertTrue(zip.exists());
        assertEquals(before, dump("customer"));

        // A script whose statement fails is kept
        Files.write(text.toPath(), "INSERT INTO nowhere ( x ) VALUES ( 1 );\n".getBytes(StandardCharsets.UTF_8));
        // restore also takes a plain script path; the failing insert gives -3, and the script is
        // not deleted.
        assertEquals(-3, restore(text.getPath())[0]);
        assertTrue(text.exists());

        // An export whose writes fail reports it
        OutputStreamWriter closed = new OutputStreamWriter(new ByteArrayOutputStream());
        // Closing the writer makes every later write fail, and exportAll reports this as false.
        closed.close();
        assertFalse(DatabaseManager.exportAll(closed, context));
    }

    @Test
    public void restoreRefusesFilesThatAreNoBackupZip() throws Exception {
        CustomerListActivity list = openList(context, "7890");
        drawer(list, RESTORE);
        // Choosing Restore starts nothing until the PIN dialog is answered.
        assertNull(shadowOf(list).getNextStartedActivity());
        // 9999 is the user PIN; the admin check refuses it with a toast, and no screen starts.
        answerLogin("9999");
        assertEquals("Admin Login failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());

        drawer(list, RESTORE);
        answerLogin("7890");
        File csv = new File(context.getCacheDir(), "list.csv");
        Files.write(csv.toPath(), "Asha,9876543210,0,0\n".getBytes(StandardCharsets.UTF_8));
        ExecuteFileActivity screen = pickFile(list, csv);
        execute(screen);
        // A file that is not a backup zip is refused with a toast, and both screens stay open.
        assertEquals("You have selected an invalid file!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertFalse(list.isFinishing());

        // A file removed after it was picked is named as missing
        File gone = new File(context.getCacheDir(), "gone.zip");
        Files.write(gone.toPath(), new byte[] {0x50, 0x4b});
        // The picker registered by pickFile is still in place, so a second pick needs only a new
        // result.
        screen.findViewById(R.id.browse_file).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(gone)));
        // The file is deleted after it has been picked, so the check happens at execution time.
        gone.delete();
        execute(screen);
        assertEquals("File does not exist!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // An empty field is refused before any dialog
        ((EditText) screen.findViewById(R.id.browse_file)).setText("");
        // An empty field sets an error on the field itself, and no confirmation dialog appears.
        screen.findViewById(R.id.execution_button).performClick();
        assertEquals("No Files are Selected", ((TextView) screen.findViewById(R.id.browse_file)).getError().toString());
    }
}
