/*
 * Exercises the customer, registration and transaction data access objects against the Robolectric
 * SQLite database, which ExportableTable.database exposes. The tests cover creating the tables on
 * first open, round-trips of insert, find, list, aggregate and delete, and the error codes the
 * objects return. One test drops all three tables under open objects so that every insert fails.
 * The last test checks the SQL script that DatabaseManager.exportAll writes. forceClose after each
 * test releases the shared database so that the next test opens it anew.
 */
package com.zalveren.creditbook.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.ui.DatabaseManager;
import app.ui.ExportableTable;

import static com.zalveren.creditbook.BackupRestoreTest.customer;
import static com.zalveren.creditbook.BackupRestoreTest.transaction;

import com.zalveren.creditbook.model.Customer;
import com.zalveren.creditbook.model.Registration;
import com.zalveren.creditbook.model.Transaction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DatabaseLayerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() {
        ExportableTable.forceClose();
    }

    @Test
    public void firstOpenCreatesTheThreeTables() {
        CustomerDao dao = new CustomerDao(context);
        dao.open();
        assertTrue(DatabaseManager.tableExists("customer", ExportableTable.database));
        assertTrue(DatabaseManager.tableExists("registration", ExportableTable.database));
        assertTrue(DatabaseManager.tableExists("transactions", ExportableTable.database));
        dao.close();
    }

    @Test
    public void customersAndTransactionsAreWrittenReadAndDeleted() {
        CustomerDao customers = new CustomerDao(context);
        TransactionDao transactions = new TransactionDao(context);
        customers.open();
        transactions.open();
        // An insert that succeeds returns 0 rather than a row id.
        assertEquals(0, customers.insertCustomer(customer(1, "Asha", "9876543210", 5000, "")));
        assertEquals(0, customers.insertCustomer(customer(2, "Ravi", "9123456780", 0, "")));
        assertEquals(0, transactions.insert(transaction(1, 1, 5000, "rice")));
        assertEquals(0, transactions.insert(transaction(2, 1, 2000, "oil")));
        assertEquals(0, transactions.insert(transaction(3, 2, 700, "tea")));

        Customer read = customers.findCustomer("customer_id=1");
        assertEquals("Asha", read.getName());
        assertEquals("9876543210", read.getPhone());
        assertEquals(5000, read.getDebit());
        assertEquals(2, customers.listCustomers(null).size());
        ArrayList<Transaction> ofAsha = transactions.listByCustomer("1");
        assertEquals(2, ofAsha.size());
        // 5000 + 2000 + 700 = 7700, so the sum holds only because every transaction built by the
        // helper here has type 1.
        assertEquals(7700, transactions.aggregate("sum", "amount", "transaction_type = 1"));

        // The return is the number of deleted customers, one here.
        assertEquals(1, customers.deleteCustomer("customer_id=1"));
        assertNull(customers.findCustomer("customer_id=1"));
        // Asha's transactions go with her, and a customer with no transactions yields null, not an
        // empty list.
        assertNull(transactions.listByCustomer("1"));
        assertEquals(1, transactions.listByCustomer("2").size());
        transactions.close();
        customers.close();
    }

    @Test
    public void aNullCustomerIsRefused() {
        CustomerDao dao = new CustomerDao(context);
        dao.open();
        // -107 is the code for a null argument, from both insert and update.
        assertEquals(-107, dao.insertCustomer(null));
        assertEquals(-107, dao.updateCustomer(null));
        assertNull(dao.findCustomer("customer_id=99"));
        dao.close();
    }

    @Test
    public void aRowTheDatabaseRefusesIsReportedAsAFailure() {
        CustomerDao customers = new CustomerDao(context);
        RegistrationDao registrations = new RegistrationDao(context);
        TransactionDao transactions = new TransactionDao(context);
        customers.open();
        registrations.open();
        transactions.open();
        // Dropping the tables under the open objects makes each later insert fail inside SQLite.
        ExportableTable.database.execSQL("DROP TABLE customer"); // e.g. a damaged database file
        ExportableTable.database.execSQL("DROP TABLE registration");
        ExportableTable.database.execSQL("DROP TABLE transactions");
        // Each object reports the refused row as -102 instead of throwing.
        assertEquals(-102, customers.insertCustomer(customer(1, "Asha", "9876543210", 0, "")));
        assertEquals(-102, registrations.insertRegistration(new Registration()));
        assertEquals(-102, transactions.insert(transaction(1, 1, 5000, "rice")));
        transactions.close();
        registrations.close();
        customers.close();
    }

    @Test
    public void exportScriptDeletesThenInsertsEachStoredRow() throws Exception {
        CustomerDao customers = new CustomerDao(context);
        TransactionDao transactions = new TransactionDao(context);
        customers.open();
        transactions.open();
        customers.insertCustomer(customer(7, "O'Neil", "9000000007", 100, ""));
        transactions.insert(transaction(9, 7, 100, "t9"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(bytes);
        assertTrue(DatabaseManager.exportAll(writer, context));
        // OutputStreamWriter buffers its output, so without flush the byte stream could still be
        // empty when read.
        writer.flush();
        String script = bytes.toString();
        // Each table's rows are deleted first, so running the script replaces the table contents
        // rather than adding to them.
        assertTrue(script.contains("DELETE FROM customer;\n"));
        assertTrue(script.contains("DELETE FROM registration;\n"));
        assertTrue(script.contains("DELETE FROM transactions;\n"));
        // The apostrophe in O'Neil is doubled as SQL escaping requires, and the 0 before 100 is
        // the column written ahead of the debit amount.
        assertTrue(script.contains("VALUES ( 7, 'O''Neil', '9000000007', 0, 100,"));
        // The transaction's timestamp is written as FROM_UNIXTIME of its stored seconds rather
        // than as a quoted date string.
        assertTrue(script.contains("VALUES ( 9, 7, 0, FROM_UNIXTIME(1700777600), 100, 't9',"));
        transactions.close();
        customers.close();
    }
}
