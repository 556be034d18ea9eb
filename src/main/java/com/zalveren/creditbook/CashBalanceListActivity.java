package com.zalveren.creditbook;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.zalveren.creditbook.dao.TransactionDao;
import com.zalveren.creditbook.model.Transaction;

import java.util.ArrayList;

/**
 * Lists every stored transaction with CashBalanceListAdapter (date, description, amount per
 * cash_balance_list_row). Started without extras by CustomerListActivity.showCashBalance.
 */
public class CashBalanceListActivity extends Activity {
	private TransactionDao transactionDb = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		setContentView(listView);

		transactionDb = new TransactionDao(this);
		transactionDb.open();
		// listWhere returns null when there are no rows, and the adapter needs a list.
		ArrayList<Transaction> transactions = transactionDb.listWhere(null);
		if (transactions == null) {
			transactions = new ArrayList<Transaction>();
		}
		listView.setAdapter(new CashBalanceListAdapter(this, transactions));
	}

	@Override
	protected void onDestroy() {
		if (transactionDb != null) {
			transactionDb.close();
			transactionDb = null;
		}
		super.onDestroy();
	}
}
