/*
 * Binds a list of transactions to rows showing the date, a shortened customer name, and the amount
 * in either a red credit column or a green payment column, chosen by transaction type. The list
 * calls getCount and then getView for each visible position. getView reuses convertView when one
 * is given and overwrites the shared current field on every call.
 */
package com.zalveren.creditbook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalveren.creditbook.model.Transaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SummaryDetailListAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * The inflater of this adapter's activity.
     */
    private LayoutInflater inflater = null;
    Transaction current = null;
    private ArrayList<Transaction> items;

    public SummaryDetailListAdapter(final Activity activity, final ArrayList<Transaction> items) {
        this.activity = activity;
        this.items = items;
        this.inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, rather than the Transaction at that
        // position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            view = this.inflater.inflate(R.layout.summary_detail_list_row,
                    null);
        }

        final TextView dateTxt = (TextView) view.findViewById(R.id.summary_detail_date);
        final TextView customer = (TextView) view.findViewById(R.id.summary_detail_customer);
        final TextView baki = (TextView) view.findViewById(R.id.summary_detail_baki);
        final TextView payment = (TextView) view.findViewById(R.id.summary_detail_payment);

        payment.setTextColor(Color.rgb(0, 128, 0));
        baki.setTextColor(Color.rgb(255, 0, 0));
        current = items.get(position);
        long mills = current.transactionDate;
        // transactionDate is epoch milliseconds, and SimpleDateFormat uses the default locale and
        // time zone, so both the month abbreviation and the calendar day depend on the device.
        java.sql.Date date = new java.sql.Date(mills);

        String pattern = "dd/MMM/yy";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);

        dateTxt.setText(sdf.format(date));
        String custName = current.customerName;
        // Names longer than 8 characters keep their first 8 plus "..", so a 12-character name
        // shows as 10 characters, while names of 8 or fewer print unchanged.
        if (custName.length() > 8) {
            custName = custName.substring(0, 8) + "..";
        } else {
            custName = current.customerName;
        }
        customer.setText(custName);
        // amount is stored in hundredths, so 2550 prints as "25.50". Type 1 fills only the credit
        // column and type 2 only the payment column, and any other type leaves both texts as a
        // recycled row last had them.
        double amount = current.amount / 100.0;
        if (current.transactionType == 1) {
            baki.setText(String.format("%.2f", amount));
            payment.setText("");
        } else if (current.transactionType == 2) {
            baki.setText("");
            payment.setText(String.format("%.2f", amount));
        }

        return view;
    }
}
