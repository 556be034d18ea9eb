/*
 * Binds per-entry summary records to rows showing a note alongside credit and payment totals, in
 * red and green respectively, with both totals shown on every row. getView reuses convertView when
 * the list offers one and stores the bound record in the shared current field.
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

import java.util.ArrayList;

public class SummaryListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * The inflater of this adapter's activity.
     */
    private LayoutInflater inflater = null;
    Transaction current = null;
    private ArrayList<Transaction> items;

    public SummaryListAdapter(final Activity activity, final ArrayList<Transaction> items) {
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
        // Returns the position itself, boxed as an Integer, not the Transaction.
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
            view = this.inflater.inflate(R.layout.summary_list_row, null);
        }
        
        // The views are looked up again on each bind, so recycled rows and newly inflated rows
        // take the same path.
        final TextView remarks = (TextView) view.findViewById(R.id.summary_id);
        final TextView baki = (TextView) view.findViewById(R.id.summary_baki);
        final TextView payment = (TextView) view.findViewById(R.id.summary_payment);

        payment.setTextColor(Color.rgb(0, 128, 0));
        baki.setTextColor(Color.rgb(255, 0, 0));
        current = items.get(position);
        // creditTotal and paymentTotal are divided by 100, so 12345 shows as "123.45".
        // String.format uses the default locale, so the separator may be a comma.
        double bakiN = current.creditTotal / 100.0;
        double paymentN = current.paymentTotal / 100.0;
        // note is passed straight to setText. Both totals and the note are replaced on every bind,
        // so no stale text survives recycling.
        remarks.setText(current.note);
        baki.setText(String.format("%.2f", bakiN));
        payment.setText(String.format("%.2f", paymentN));

        return view;
    }
}
