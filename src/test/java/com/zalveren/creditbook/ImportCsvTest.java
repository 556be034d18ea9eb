/*
 * Checks CSV import of customers along two paths: end to end through the customer list's drawer
 * and the file-run screen, and directly through CsvCustomerImporter with its vendor flag set. Each
 * test writes its rows to a single cache file with csv and runs the import. It then reads the
 * results back through CustomerDao and TransactionDao: which rows were added or skipped, how
 * amounts were scaled, the user type, and the opening-balance transaction. The database is closed
 * after every test.
 */
package com.zalveren.creditbook;

import static com.zalveren.creditbook.BackupRestoreTest.customer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import app.backup.CsvCustomerImporter;

import com.zalveren.creditbook.dao.CustomerDao;
import com.zalveren.creditbook.dao.TransactionDao;
import com.zalveren.creditbook.model.Customer;
import com.zalveren.creditbook.model.Transaction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** Import of customers from a CSV file (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class ImportCsvTest {
    final Context context = RuntimeEnvironment.getApplication();

    @After
    public void close() {
        AppTestSupport.closeDatabase();
    }

    File csv(String text) throws Exception {
        // The file name is fixed in the app's cache directory, so each call overwrites the
        // previous file and a test holds one CSV at a time.
        File file = new File(context.getCacheDir(), "customers.csv");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void importOfTwoGoodRowsADuplicateAndABadRowAddsTwo() throws Exception {
        // Opens the customer list logged in with PIN 9999, the same PIN used to answer the
        // import's login prompt below.
        CustomerListActivity list = BackupRestoreTest.openList(context, "9999");
        // One existing customer with id 1; the second CSV row reuses this name and must be treated
        // as a duplicate.
        new CustomerDao(context).insertCustomer(customer(1, "Asha", "9876543210", 0, ""));
        // Each row is name, mobile, credit limit and opening balance: two new rows, one duplicate
        // by name, and one whose name contains @.
        File file = csv("Ravi Kumar,9123456780,500,1.15\n"
                + "Asha,9000000000,0,0\n"
                + "R@j,9000000001,0,0\n"
                + "Meena,9988776655,0,0\n");

        // The import is reached by a drawer entry, then a login prompt, then the picked file opens
        // in ExecuteFileActivity, which runs it on execute.
        BackupRestoreTest.drawer(list, BackupRestoreTest.IMPORT);
        BackupRestoreTest.answerLogin("9999");
        ExecuteFileActivity screen = BackupRestoreTest.pickFile(list, file);
        assertEquals("Import Customers", screen.getTitle().toString());
        BackupRestoreTest.execute(screen);

        // Two of the four rows count as imported; the duplicate and the bad name are skipped
        // without failing the run.
        assertEquals("2 Customers have been Imported Successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // The count is the pre-existing customer plus the two imported ones.
        assertEquals("Customers: 3", ((TextView) list.findViewById(R.id.customer_count)).getText().toString());
        CustomerDao customers = new CustomerDao(context);
        Customer ravi = customers.findCustomer("customer_name='Ravi Kumar'");
        // The existing customer holds id 1, so the first imported row gets id 2.
        assertEquals(2, ravi.customerId);
        // Amounts are stored multiplied by 100: a credit limit of 500 becomes 50000 and an opening
        // balance of 1.15 becomes 115.
        assertEquals(50000, ravi.creditAmount);
        assertEquals(115, ravi.amountPendingTillDate);
        // A customer import gives user type 1; the vendor import below gives 2.
        assertEquals(1, ravi.typeOfUser);
        // The duplicate row did not overwrite the existing mobile with 9000000000.
        assertEquals("9876543210", customers.findCustomer("customer_name='Asha'").mobileNumber);
        // The opening balance is also written as one transaction of the same 115, with operation
        // type 2 for a customer.
        ArrayList<Transaction> opening = new TransactionDao(context).listByCustomer("" + ravi.customerId);
        assertEquals(1, opening.size());
        assertEquals(115, opening.get(0).amount);
        assertEquals(2, opening.get(0).operationType);
        assertEquals("Opening Balance", opening.get(0).description);
        // The row with @ in its name is absent, yet the row after it was still imported, so a bad
        // name skips only its own row.
        assertNull(customers.findCustomer("customer_name='R@j'"));
    }

    @Test
    public void vendorImportBlanksABadMobile_matchesDuplicatesByMobile_andStopsAtANonNumericAmount() throws Exception {
        // A registration is stored without opening any screen; the importer is then called
        // directly with the vendor flag true.
        AppTestSupport.storeRegistration(context, 0);
        CustomerDao customers = new CustomerDao(context);
        customers.open();
        // The fifth line repeats header text, so its amount columns are not numbers; the row after
        // it shows whether the import carries on past that line.
        File file = csv("Gupta Traders,12345,0,250\n"
                + "Other Name,12345,0,0\n"
                + "Mehta,9123456780,0,0\n"
                + "Same Mobile,9123456780,0,0\n"
                + "Name,Mobile,CreditLimit,OpeningBalance\n"
                + "Late,9988776655,0,0\n");

        // Returns false because the non-numeric amount halts the run.
        assertFalse(new CsvCustomerImporter(file.getPath(), context, true).importCsv());

        Customer gupta = customers.findCustomer("customer_name='Gupta Traders'");
        // A five-digit mobile is stored blank rather than rejecting the row.
        assertEquals("", gupta.mobileNumber);
        assertEquals(2, gupta.typeOfUser);
        // A vendor's opening-balance transaction gets operation type 1, against 2 in a customer
        // import.
        assertEquals(1, new TransactionDao(context).listByCustomer("" + gupta.customerId).get(0).operationType);
        // Three rows remain: the first two, whose blanked mobiles do not clash, and the first
        // holder of 9123456780.
        assertEquals(3, customers.listCustomers("").size());
        // In a vendor import duplicates are matched by mobile: this row's name is new, but its
        // mobile repeats the previous row's.
        assertNull(customers.findCustomer("customer_name='Same Mobile'"));
        // Rows after the header line are never read.
        assertNull(customers.findCustomer("customer_name='Late'"));
        // The direct call that stops early shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
