/*
 * Holds one customer's record, plus comparators that sort customers by name, balance, id or a
 * recent date. The balance, id and date comparators read static sort flags on CustomerListActivity
 * at the moment of comparison, so the resulting order depends on which flag is set when the sort
 * runs. When none of a comparator's flags is set it returns 0 for every pair, which leaves a
 * stable sort's input order unchanged. The constructor routes through resetFields, so every string
 * starts as "" and every number as 0.
 */
package com.zalveren.creditbook.model;

import com.zalveren.creditbook.CustomerListActivity;

import java.io.Serializable;
import java.sql.Date;
import java.util.Comparator;

public class Customer implements Serializable{
    public static Comparator<Customer> BY_NAME = new Comparator<Customer>() {
        @Override
        public int compare(Customer c1, Customer c2)
        {
            // Compares upper-cased names, so the order ignores case. A customer left with the
            // default "" name sorts before all others.
            return (c1.getName ().toUpperCase ()).compareTo(c2.getName ().toUpperCase ());
        }
    };

    public static Comparator<Customer> BY_DEBIT_MINUS_CREDIT = new Comparator<Customer>() {
        @Override
        public int compare(Customer c1, Customer c2)
        {
            // Computes debit minus credit, that is, amountPendingTillDate minus
            // amountPaidTillDate. For example, pending 500 and paid 200 gives 300, while pending
            // 100 and paid 400 gives -300. With sortByLowestCredit the -300 customer comes first,
            // and with sortByHighestCredit the 300 customer comes first. If both flags are set,
            // sortByLowestCredit wins because it is checked first.
            int cd1 = c1.getDebit()-c1.getCredit();
            int cd2 = c2.getDebit()-c2.getCredit();
            if(CustomerListActivity.sortByLowestCredit)
                return cd1- cd2;
            else if(CustomerListActivity.sortByHighestCredit)
                return cd2- cd1;
            else
                return 0;
        }
    };

    public static Comparator<Customer> BY_ID = new Comparator<Customer>() {
        @Override
        public int compare(Customer c1, Customer c2)
        {
            int id1 = c1.getId();
            int id2 = c2.getId();
            // Ascending id for sortByEarliestRegistration, descending for sortByLatestRegistration,
            // equal otherwise.
            if(CustomerListActivity.sortByEarliestRegistration)
                return id1 - id2;
            else if(CustomerListActivity.sortByLatestRegistration)
                return id2 - id1;
            else
                return 0;
        }
    };
    public static Comparator<Customer> BY_DATE = new Comparator<Customer>() {
        @Override
        public int compare(Customer c1, Customer c2)
        {
            Date date1;
            Date date2;
            // Both branches put the newest first: sortByLastPaymentDate compares
            // lastPaymentDate, and sortByLastCreditDate compares lastBakiDate. Wrapping in Date
            // gives the same order as comparing the longs.
            if(CustomerListActivity.sortByLastPaymentDate)
            {
                date1 = new Date (c1.getLastPaymentDate ());
                date2 = new Date (c2.getLastPaymentDate ());
                return date2.compareTo (date1);
            }
            else if(CustomerListActivity.sortByLastCreditDate)
            {
                date1 = new Date (c1.getLastBakiDate ());
                date2 = new Date (c2.getLastBakiDate ());
                return date2.compareTo (date1);
            }

            else
                return 0;
        }
    };

    public int customerId;
    public String customerName;
    public String mobileNumber;
    public int creditAmount;
    public int amountPendingTillDate;
    public int amountPaidTillDate;
    public int billingDateOfMonth;
    public String businessName;
    public String address;
    public String villageTownCity;
    public String district;
    public String state;
    public String pinCode;
    public String landlineNumber;
    public String email;
    public String whatsappNumber;
    public String documentDetails;
    public byte gender;
    public long dob;
    public long marriageAnniversaryDate;
    public String remarks;
    public long registrationDate;
    public long closedDate;
    public float latitude;
    public float longitude;
    public int features;
    public String photoLocation;
    public int organizationId;
    public int typeOfUser;
    public long lastPaymentDate;
    public long lastBakiDate;
    public int sendSmsOption;
    public String additionalInfo;

    public Customer()
    {
        resetFields ();
    }

    /**
     * "Credit" here is the amount paid and "debit" is the amount pending, and
     * BY_DEBIT_MINUS_CREDIT relies on this mapping.
     */
    public int getCredit()
    {
        return amountPaidTillDate;
    }

    public int getDebit()
    {
        return amountPendingTillDate;
    }

    public int getId()
    {
        return customerId;
    }

    public String getPhone(){
        return mobileNumber;
    }

    public String getName()
    {
        return customerName;
    }

    public long getLastPaymentDate()
    {
        return lastPaymentDate;
    }

    public long getLastBakiDate()
    {
        return lastBakiDate;
    }

    /**
     * Called by the constructor. Every string is set to "", so getName and getPhone return
     * non-null values unless a caller assigns null.
     */
    public void resetFields()
    {
        customerId = 0;
        customerName = "";
        mobileNumber = "";
        creditAmount = 0;
        amountPendingTillDate = 0;
        amountPaidTillDate = 0;
        billingDateOfMonth = 0;
        businessName = "";
        address = "";
        villageTownCity = "";
        district = "";
        state = "";
        pinCode = "";
        landlineNumber = "";
        email = "";
        whatsappNumber = "";
        documentDetails = "";
        gender = 0;
        dob = 0;
        marriageAnniversaryDate = 0;
        remarks = "";
        registrationDate = 0;
        closedDate = 0;
        latitude = 0.0f;
        longitude = 0.0f;
        features = 0;
        photoLocation = "";
        organizationId = 0;
        typeOfUser = 0;
        lastPaymentDate = 0;
        lastBakiDate = 0;
        sendSmsOption = 0;
        additionalInfo = "";
    }

}
