package com.zalveren.creditbook.model;

import com.zalveren.creditbook.CustomerListActivity;

import java.io.Serializable;
import java.sql.Date;
import java.util.Comparator;

/**
 * Customer record. The comparators read static sort flags from CustomerListActivity, so their
 * order depends on which flag is set when the sort runs.
 */
public class Customer implements Serializable{
    public static Comparator<Customer> BY_NAME = new Comparator<Customer>() {
        @Override
        public int compare(Customer c1, Customer c2)
        {
            // Case-insensitive by name using the default locale. A null name throws, which
            // resetFields avoids by starting names as empty strings.
            return (c1.getName ().toUpperCase ()).compareTo(c2.getName ().toUpperCase ());
        }
    };

    public static Comparator<Customer> BY_DEBIT_MINUS_CREDIT = new Comparator<Customer>() {
        @Override
        public int compare(Customer c1, Customer c2)
        {
            int cd1 = c1.getDebit()-c1.getCredit();
            int cd2 = c2.getDebit()-c2.getCredit();
            // Lowest debit minus credit first when sortByLowestCredit is set, highest first when
            // sortByHighestCredit is set. With neither flag every pair compares equal, and a
            // stable sort leaves the list as it was.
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
            int ID1 = c1.getId();
            int ID2 = c2.getId();
            // Ascending id for sortByLastCreditDate, descending for sortByLastPaymentDate, equal
            // otherwise.
            if(CustomerListActivity.sortByLastCreditDate)
                return ID1 - ID2;
            else if(CustomerListActivity.sortByLastPaymentDate)
                return ID2 - ID1;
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
            // Both branches put the newest first: sortByEarliestRegistration compares
            // lastPaymentDate, and sortByLatestRegistration compares createdDate. Wrapping in Date
            // gives the same order as comparing the longs.
            if(CustomerListActivity.sortByEarliestRegistration)
            {
                long date_1 = c1.getLastPaymentDate ();
                long date_2 = c2.getLastPaymentDate ();

                date1 = new Date (date_1);
                date2 = new Date (date_2);
                return date2.compareTo (date1);
            }
            else if(CustomerListActivity.sortByLatestRegistration)
            {
                long date_rev_1 = c1.getCreatedDate ();
                long date_rev_2 = c2.getCreatedDate ();

                date1 = new Date (date_rev_1);
                date2 = new Date (date_rev_2);
                return date2.compareTo (date1);
            }

            else
                return 0;
        }
    };

    public int id;
    public String name;
    public String phone;
    public int priority;
    public int debit;
    public int credit;
    public int status;
    public String email;
    public String address;
    public String city;
    public String state;
    public String pinCode;
    public String country;
    public String fax;
    public String alternatePhone;
    public String panNumber;
    public String aadhaarNumber;
    public byte isActive;
    public long openingBalance;
    public long dueDate;
    public String photoPath;
    public long lastModified;
    public long lastSync;
    public float interestRate;
    public float creditScore;
    public int customerType;
    public String remarks;
    public int creditLimit;
    public int creditDays;
    public long createdDate;
    public long lastPaymentDate;
    public int discount;
    public String gstNumber;

    public Customer()
    {
        resetFields ();
    }

    public int getCredit()
    {
        return credit;
    }

    public int getDebit()
    {
        return debit;
    }

    public int getId()
    {
        return id;
    }

    public String getPhone(){
        return phone;
    }

    public String getName()
    {
        return name;
    }

    public long getLastPaymentDate()
    {
        return lastPaymentDate;
    }

    public long getCreatedDate()
    {
        return createdDate;
    }

    /**
     * Called by the constructor. Strings start as "" rather than null, so getName and the
     * comparators can use them directly.
     */
    public void resetFields()
    {
        id = 0;
        name = "";
        phone = "";
        priority = 0;
        debit = 0;
        credit = 0;
        status = 0;
        email = "";
        address = "";
        city = "";
        state = "";
        pinCode = "";
        country = "";
        fax = "";
        alternatePhone = "";
        panNumber = "";
        aadhaarNumber = "";
        isActive = 0;
        openingBalance = 0;
        dueDate = 0;
        photoPath = "";
        lastModified = 0;
        lastSync = 0;
        interestRate = 0.0f;
        creditScore = 0.0f;
        customerType = 0;
        remarks = "";
        creditLimit = 0;
        creditDays = 0;
        createdDate = 0;
        lastPaymentDate = 0;
        discount = 0;
        gstNumber = "";
    }

}
