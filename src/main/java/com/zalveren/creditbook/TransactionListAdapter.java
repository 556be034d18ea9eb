/*
 * Shows a ledger of Transaction objects in a ListView, one transaction_list_row per entry. Each
 * row has a red credit column, a green payment column, a blue running balance and a short date.
 * transactionType decides which column gets the amount.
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

public class TransactionListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * The inflater of this adapter's activity.
     */
    private LayoutInflater inflater = null;
    /**
     * Overwritten on each getView call, so it holds the row bound last.
     */
    Transaction current = null;
    private ArrayList<Transaction> items;

    public TransactionListAdapter(final Activity activity, final ArrayList<Transaction> items) {
        this.activity = activity;
        this.items = items;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the Transaction.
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
            view = inflater.inflate(R.layout.transaction_list_row, null);
        }

        final TextView baki = view.findViewById(R.id.transaction_amount);
        final TextView payment = view.findViewById(R.id.transaction_payment);
        final TextView date = view.findViewById(R.id.transaction_date);
        final TextView cumulative = view.findViewById(R.id.transaction_cumulative);

        // The colors are set on every bind, so recycled rows always carry these three colors.
        payment.setTextColor(Color.rgb(0, 128, 0));
        baki.setTextColor(Color.rgb(255, 0, 0));
        cumulative.setTextColor(Color.BLUE);
        current = items.get(position);
        // balance is shown as given, without the division by 100 applied to amount. %.2f needs a
        // floating or BigDecimal value, and an integer type would throw
        // IllegalFormatConversionException.
        cumulative.setText(String.format("%.2f", current.balance));
        // amount is in hundredths, so 2550 shows as 25.50 in the default locale's number format.
        double paymentN = current.amount / 100.0;
        // Type 1 fills the credit column and type 2 the payment column, each clearing the other.
        // For any other type neither column is set, so a recycled view keeps its previous text.
        if (current.transactionType == 1) {
            baki.setText(String.format("%.2f", paymentN));
            payment.setText("");
        } else if (current.transactionType == 2) {
            baki.setText("");
            payment.setText(String.format("%.2f", paymentN));
        }
        long mills = current.transactionDate;
        // transactionDate is epoch milliseconds, printed as two-digit day, short month name and
        // two-digit year.
        java.sql.Date d = new java.sql.Date(mills);

        String pattern = "dd/MMM/yy";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);

        date.setText(sdf.format(d));

        return view;
    }
}
