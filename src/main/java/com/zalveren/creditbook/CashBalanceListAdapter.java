/*
 * Adapts a list of Transaction objects for a ListView, one cash_balance_list_row per entry. Each
 * row shows a shortened description, the amount converted from hundredths, and the date. The
 * constructor keeps the caller's list by reference, so the caller's later changes show on the next
 * redraw.
 */
package com.zalveren.creditbook;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalveren.creditbook.model.Transaction;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CashBalanceListAdapter extends BaseAdapter {	
	   private LayoutInflater inflater=null;
	   private ArrayList<Transaction> transactions;	   
	   Transaction selectedTransaction;
	   public CashBalanceListAdapter(Activity activity, ArrayList<Transaction> transactions) {   
	    this.transactions = transactions;
	    inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   }
	   @Override
	   public int getCount() {
		   return transactions.size();
	   }

	    /**
	     * Returns the position itself, not the Transaction; the Transaction has to be read from
	     * the list passed to the constructor.
	     */
	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	   @Override
	   public View getView(int position, View view, ViewGroup parent) {
		View vi = view;
	    if(vi == null)
	    vi = inflater.inflate(R.layout.cash_balance_list_row, null); 
	    	    
        TextView tvDate = vi.findViewById(R.id.transaction_date);
        TextView tvDesc = vi.findViewById(R.id.transaction_desc);
        TextView tvTxAmount = vi.findViewById(R.id.transaction_amount);
	    	    
	    // selectedTransaction is overwritten on every call, so after a redraw it holds the row
	    // bound last.
	    selectedTransaction = transactions.get(position);
	    String selectedName = selectedTransaction.description;
	    											
		// Descriptions longer than 15 characters are cut to their first 15, with no ellipsis.
		if(selectedName.length() > 15){
		    selectedName = selectedName.substring(0, 15);	    		    			    
		}
	    tvDesc.setText(selectedName);
	    // amount is in hundredths, so 12345 shows as 123.45. The decimal separator follows the
	    // default locale.
	    String txAmount = String.format("%.2f", selectedTransaction.amount/100.0);
	    tvTxAmount.setText(txAmount);
	    
	    long txDate = selectedTransaction.transactionDate;				    	
		// transactionDate is epoch milliseconds, printed as two-digit day, short month name and
		// four-digit year separated by slashes.
		Date date = new Date(txDate);
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy");				    
		String stringDate = dateFormat.format(date);				    			    	     
		
        tvDate.setText(stringDate);
	    return vi;
	   }
}
