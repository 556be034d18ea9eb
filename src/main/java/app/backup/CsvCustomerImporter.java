/*
 * Reads a comma-separated file line by line and adds each acceptable row as a new customer, or as
 * a vendor in vendor mode, together with an opening-balance transaction when the row has a pending
 * amount. Each line fills one reused Customer object with name, mobile number, credit amount and
 * pending amount, and rows whose name is empty or holds characters other than letters, digits and
 * whitespace are skipped. New ids continue from the current maximum customer and transaction ids.
 * A row matching an existing customer by name, or by name or mobile, is not inserted. The number
 * of inserted rows is shown in a Toast at the end.
 */
package app.backup;

import android.content.Context;
import android.database.DatabaseUtils;
import android.widget.Toast;

import app.util.PhoneUtil;

import com.zalveren.creditbook.dao.CustomerDao;
import com.zalveren.creditbook.dao.RegistrationDao;
import com.zalveren.creditbook.dao.TransactionDao;
import com.zalveren.creditbook.model.Customer;
import com.zalveren.creditbook.model.Registration;
import com.zalveren.creditbook.model.Transaction;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class imports the customers/vendors list from csv
 */
public class CsvCustomerImporter {
    String filePath = null;
    /**
     * Used for the DAOs and the Toast, so it must stay valid for the whole import.
     */
    Context context = null;
    /**
     * flag to denote if the import operation is for
     * customer or vendor list
     */
    private boolean vendorMode = false;

    /**
     * Nothing is read here; the file is opened only when importCsv runs.
     */
    public CsvCustomerImporter(String filePath, Context context, boolean isVendorMode) {
        this.filePath = filePath;
        this.context = context;
        this.vendorMode = isVendorMode;
    }

    /**
     * Accepts only ASCII letters, digits and whitespace, so "Ann Lee 2" passes and "O'Neil" does
     * not. The empty string also matches, which is why importCsv checks the length first.
     */
    private boolean isAlphanumeric(String str) {
        Pattern pattern;
        Matcher matcher;
        boolean isAlphanumeric = false;
        pattern = Pattern.compile("^[a-zA-Z0-9\\s]*$");
        matcher = pattern.matcher(str);
        if (matcher.matches())
            isAlphanumeric = true;
        return isAlphanumeric;
    }

    /**
     * Returns true once every line has been read and the message shown. Returns false if any
     * exception occurs, such as an amount column that cannot be parsed as a number, and processing
     * stops at that line.
     */
    public boolean importCsv() {
        String importMessage = "";
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(filePath));
            String strLine = "";
            StringTokenizer st = null;
            int tokenNumber = 0;
            CustomerDao mCustomerDao = new CustomerDao(context);
            // Highest existing customer id, the base from which each accepted row gets the next
            // id.
            int mLastCustomerId = mCustomerDao.aggregate("max",
                    "customer_id", "");
            // One object is reused for all lines, so resetFields runs before each line is parsed.
            Customer mCustomerObject = new Customer();
            int importedCount = 0;

            while ((strLine = br.readLine()) != null) {
                // Columns are split on commas, and the tokens map to name, mobile, credit amount
                // and pending amount in that order.
                st = new StringTokenizer(strLine, ",");
                tokenNumber = 0;

                mCustomerObject.resetFields();

                while (st.hasMoreTokens()) {
                    tokenNumber++;

                    switch (tokenNumber) {
                        case 1:
                            mCustomerObject.customerName = st.nextToken();
                            break;
                        case 2:
                            mCustomerObject.mobileNumber = st.nextToken();
                            break;
                        case 3:
                            // Amounts are stored as whole hundredths, rounded: "12.5" becomes 1250
                            // and "3.456" becomes 346.
                            mCustomerObject.creditAmount = (int) Math.round(Double.valueOf(st
                                    .nextToken()) * 100);
                            break;
                        case 4:
                            mCustomerObject.amountPendingTillDate = (int) Math.round(Double.valueOf(st
                                    .nextToken()) * 100d);
                            break;

                    }

                }

                if ((mCustomerObject.customerName.length() > 0)
                        && (isAlphanumeric(mCustomerObject.customerName))) {
                    // An invalid mobile number is blanked rather than rejecting the row, and the
                    // duplicate check below then matches by name alone.
                    if (!PhoneUtil.isValidPhoneNumber(mCustomerObject.mobileNumber))
                        mCustomerObject.mobileNumber = "";
                    // Formatting today without the time and parsing it back yields midnight of the
                    // current day in the default time zone. This value becomes the registration
                    // date and both dates of the opening-balance transaction.
                    SimpleDateFormat df = new SimpleDateFormat("dd/MMM/yyyy");
                    Date date = new Date();
                    String dateStr = df.format(date);

                    Date timeStamp = df.parse(dateStr);

                    mCustomerObject.registrationDate = timeStamp.getTime();

                    // The id is taken before the duplicate check, so a row later found to exist
                    // still uses up an id and leaves a gap.
                    mLastCustomerId = mLastCustomerId + 1;
                    mCustomerObject.customerId = mLastCustomerId;

                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd");
                    String todayStr = dateFormat.format(new Date());

                    // Keeps the billing day within 1 to 28: on the 30th it becomes 1, and on the
                    // 15th it stays 15.
                    if (Integer.parseInt(todayStr) > 28) {
                        mCustomerObject.billingDateOfMonth = 1;
                    } else {
                        mCustomerObject.billingDateOfMonth = Integer.valueOf(todayStr);
                    }
                    mCustomerObject.gender = 1;
                    // Type 2 marks a vendor and 1 a customer.
                    if (this.vendorMode) {
                        mCustomerObject.typeOfUser = 2;
                    } else {
                        mCustomerObject.typeOfUser = 1;
                    }
                    RegistrationDao regDbObject = new RegistrationDao(context);
                    Registration reg = regDbObject.findRegistration("");
                    mCustomerObject.organizationId = reg.registrationId;

                    String where = "";

                    // The name and number go through sqlEscapeString, which quotes them as SQL
                    // string literals.
                    if (mCustomerObject.mobileNumber.equals("")) {
                        where = "customer_name = " + DatabaseUtils.sqlEscapeString(mCustomerObject.customerName)
                                + " ";
                    } else {
                        where = "customer_name=" + DatabaseUtils.sqlEscapeString(mCustomerObject.customerName)
                                + " OR " + "mobile_number" + "="
                                + DatabaseUtils.sqlEscapeString(mCustomerObject.mobileNumber);
                    }

                    // Only a row with no existing customer matching the where clause is inserted
                    // and counted.
                    if (mCustomerDao.findCustomer(where) == null) {
                        mCustomerDao.insertCustomer(mCustomerObject);

                        // A pending amount of zero or below gets no opening-balance transaction.
                        if (mCustomerObject.amountPendingTillDate > 0) {
                            // insert opening balance transaction
                            TransactionDao mTransactionDao = new TransactionDao(
                                    context);
                            // The id is the current maximum plus one, read again for each row so
                            // it follows any transaction inserted for an earlier row.
                            int mLastTransactionId = mTransactionDao.aggregate("max",
                                    "transaction_id",
                                    "");
                            Transaction newTransaction = new Transaction();
                            newTransaction.id = mLastTransactionId + 1;
                            newTransaction.amount = mCustomerObject.amountPendingTillDate;
                            // Operation type 1 is used for a vendor balance and 2 for a customer
                            // balance.
                            newTransaction.transactionType = 1;
                            if (this.vendorMode) {
                                newTransaction.operationType = 1;
                            } else {
                                newTransaction.operationType = 2;
                            }
                            newTransaction.customerId = mCustomerObject.customerId;
                            newTransaction.description = "Opening Balance";
                            newTransaction.transactionDate = timeStamp.getTime();
                            newTransaction.entryDate = timeStamp.getTime();
                            newTransaction.organizationId = reg.registrationId;
                            mTransactionDao.insert(newTransaction);
                        }

                        // Counts inserted rows only; skipped and duplicate rows are left out.
                        importedCount++;
                    }

                }
            }

            br.close();

            // Picks singular or plural wording: 0 gives "No ... Imported", 1 gives "1 Vendor has
            // been ...", and 3 gives "3 Vendors have been ...".
            if (this.vendorMode) {
                if (importedCount < 1) {
                    importMessage = "No Vendors Imported";
                } else if (importedCount == 1) {
                    importMessage = importedCount
                            + " Vendor has been Imported Successfully";
                } else if (importedCount > 1) {
                    importMessage = importedCount
                            + " Vendors have been Imported Successfully";
                }
            } else {
                if (importedCount < 1) {
                    importMessage = "No Customers Imported";
                } else if (importedCount == 1) {
                    importMessage = importedCount
                            + " Customer has been Imported Successfully";
                } else if (importedCount > 1) {
                    importMessage = importedCount
                            + " Customers have been Imported Successfully";
                }
            }

            // Toast.makeText needs a thread with a Looper, so importCsv is expected to run on such
            // a thread, normally the main one.
            Toast.makeText(context, importMessage, Toast.LENGTH_SHORT).show();

            return true;
        } catch (Exception e) {
            // On failure the error is printed and the reader closed, because the close after the
            // loop was skipped. Errors while closing are ignored.
            System.err.println("CSV file cannot be read : " + e);
            try {
                if (br != null)
                    br.close();
            } catch (Exception ex) {
            }
        }

        // Reached only after an exception.
        return false;
    }
}
