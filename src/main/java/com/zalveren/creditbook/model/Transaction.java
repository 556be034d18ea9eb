/*
 * Holds one transaction, including the fields read from the transactions table and a few extra
 * totals and display values. BY_DATE sorts transactions oldest first by transactionDate.
 */
package com.zalveren.creditbook.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * TransactionDao reads and writes only the table columns. creditTotal, paymentTotal, note,
 * createdAt, updatedAt and balance keep their defaults, and customerName is set only by
 * listInDateRange.
 */
public class Transaction implements Serializable {
    public static Comparator<Transaction> BY_DATE = new Comparator<Transaction>() {
        @Override
        public int compare(Transaction ele1, Transaction ele2)
        {
            // Ascending order, the reverse of Customer.BY_DATE. Wrapping the longs in Date orders
            // them exactly as comparing the longs directly would.
            return (new Date(ele1.getTransactionDate ())).compareTo(new Date(ele2.getTransactionDate ()));
        }
    };

    public int id;
    public int customerId;
    public int organizationId;
    public long transactionDate;
    public int amount;
    public String description;
    public long entryDate;
    public String imageLocation;
    public int operationType;
    public int transactionType;
    public int creditTotal;
    public int paymentTotal;
    public String note;
    public long createdAt;
    public long updatedAt;
    public String customerName;
    public double balance;
    public String additionalInfo;

    /**
     * Strings start as "" and numbers as 0, so a partly filled object, such as one built by
     * listInDateRange, still has defined values in its unset fields.
     */
    public Transaction()
    {
        id = 0;
        customerId = 0;
        organizationId = 0;
        transactionDate = 0;
        amount = 0;
        description = "";
        entryDate = 0;
        imageLocation = "";
        operationType = 0;
        transactionType = 0;
        creditTotal = 0;
        paymentTotal = 0;
        note = "";
        createdAt = 0;
        updatedAt = 0;
        customerName = "";
        balance = 0.0;
        additionalInfo = "";
    }
    public long getTransactionDate()
    {
        return transactionDate;
    }
}
