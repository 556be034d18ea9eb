/*
 * Binds customers to ListView rows and lets the user search them and act on them. getView fills
 * each row with the name, the phone number, the amount owed or prepaid, a round photo, and an
 * optional date line chosen by CustomerListActivity.sortMode. It also highlights customers close
 * to their credit limit. Tapping a row's arrow records that customer and opens an Add/Edit/Delete
 * dialog, whose choice starts CustomerEditActivity or calls the activity's confirmDelete. The
 * nested filter searches allCustomers, publishes the matches into customers (which getCount and
 * getView read), and updates the activity's count label.
 */
package com.zalveren.creditbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveren.creditbook.model.CircleDrawable;
import com.zalveren.creditbook.model.Customer;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CustomerListAdapter extends ArrayAdapter<Customer> implements Filterable{

   private LayoutInflater inflater;
   /**
    * The list currently displayed; getCount and getView read it, and each filter result replaces
    * it.
    */
   private ArrayList<Customer> customers;
   /**
    * The full list the filter searches; it changes only through the constructor and setCustomers.
    */
   private ArrayList<Customer> allCustomers;
   
   private CustomerFilter filter;
   /**
    * Picks the count label word: 1 writes Customers, 2 writes Vendors, and any other value writes
    * Customers.
    */
   private int listType = 0;
   /**
    * The customer the action dialog works on. Only the arrow click listener sets it; the local
    * variable of the same name in getView does not touch it.
    */
   Customer selectedCustomer;
   /**
    * Overwritten with each row's photo drawable, so it holds the one bound last.
    */
   CircleDrawable selectedImage;
   private Activity activity;
   
   public ArrayList<Customer> getCustomers() {
		return customers;
	}
	/**
	 * customers, allCustomers and the ArrayAdapter superclass all start with the same list object,
	 * so until a filter runs, a change made through one is seen by the others.
	 */
	public CustomerListAdapter(Activity activity, ArrayList<Customer> customers, int listType) {
		super(activity,0,customers);
		this.activity = activity;
		this.customers = customers;
		allCustomers = customers;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listType = listType;
	}	
	/**
	 * Removes the customer from the displayed list. Until a filter has replaced that list it is
	 * the same object as allCustomers, so the customer also leaves the search source.
	 */
	public void remove(Customer obj){
		customers.remove(obj);
		this.notifyDataSetChanged();
	}

	/**
	 * Returns zero when the displayed list is null.
	 */
	public int getCount() {
		if(customers != null){
			return customers.size();
		}
		return 0;
	}	
	/**
	 * Creates the filter on first use and returns that same instance afterwards.
	 */
	public Filter getFilter() {
		if (filter == null) {
			filter = new CustomerFilter();
		}
		return filter;
	}
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
	View vi = view;		    
	if(vi == null){
	vi = inflater.inflate(R.layout.customer_list_row, null); 
	}			    	    
	TextView customerName = (TextView) vi.findViewById(R.id.customerName);
	TextView customerMobile = (TextView) vi.findViewById(R.id.customerMobile);
	TextView customerBaki = (TextView) vi.findViewById(R.id.customerBakiText);
	TextView customerLimit = (TextView) vi.findViewById(R.id.customerLimitText);
	ImageView customerImage = (ImageView) vi.findViewById(R.id.contactImage);
	ImageView arrowImage = (ImageView) vi.findViewById(R.id.imageArrow);	    	
	
	// The date line starts hidden, and only sort modes 4 to 7 make it visible, so a recycled row
	// does not keep a stale date.
	customerLimit.setVisibility(View.GONE);
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yy");
	
	Customer selectedCustomer = customers.get(position);
	String selectedName = selectedCustomer.customerName;
	customerName.setText(selectedName);
	// typeOfUser 1 or 2 sets the name text to black; any other value leaves the color unchanged.
	if(selectedCustomer.typeOfUser == 1 || selectedCustomer.typeOfUser == 2){
		customerName.setTextColor(Color.rgb(0, 0, 0));
	}
	
	// creditAmount holds the credit limit in hundredths, e.g. 100000 gives 1000.00.
	double creditLimit = selectedCustomer.creditAmount/100.0;
	
	customerLimit.setTextColor(Color.rgb(120, 106, 106));
	
	// sort mode 6: show last credit date
	if(CustomerListActivity.sortMode == 6){
		customerLimit.setVisibility(View.VISIBLE);
		// Names over 10 characters are cut to their first 10 plus two dots, so a 14-character name
		// shows 10 characters and then the dots. The other date modes shorten names the same way.
		if(selectedName.length() > 10){
	    		customerName.setText(selectedName.substring(0, 10) + "..");
	    	}else{
	    		customerName.setText(selectedName);
	    	}
		
		if(selectedCustomer.lastBakiDate == 0){
			customerLimit.setText("Last Credit: Nil");
		}else{
			Date date = new Date(selectedCustomer.lastBakiDate);
			String stringDate = dateFormat.format(date);
			customerLimit.setText("LastCredit:" + stringDate);
		}	    	  
	// sort mode 7: show last payment date
	}else if(CustomerListActivity.sortMode == 7){
		customerLimit.setVisibility(View.VISIBLE);
		if(selectedName.length() > 10){
	    		customerName.setText(selectedName.substring(0, 10) + "..");
	    	}else{
	    		customerName.setText(selectedName);
	    	}
		String stringDate = "LastPayment: Nil";
		// In mode 7 the date comes from lastPaymentDate. Zero means no date is recorded.
		if(selectedCustomer.lastPaymentDate != 0){
			Date date = new Date(selectedCustomer.lastPaymentDate);
			stringDate = "LastPayment:" + dateFormat.format(date);
		}
		customerLimit.setText(stringDate);
	}
	
	// sort modes 5 and 4: show registration date
	if(CustomerListActivity.sortMode == 5 || CustomerListActivity.sortMode == 4){
		customerLimit.setVisibility(View.VISIBLE);
		if(selectedName.length() > 10){
	    		customerName.setText(selectedName.substring(0, 10) + "..");
	    	}else{
	    		customerName.setText(selectedName);
	    	}		
		if(selectedCustomer.registrationDate != 0){
			Date date = new Date(selectedCustomer.registrationDate);				
			String stringDate = dateFormat.format(date);
			customerLimit.setText("Reg. Date:" + stringDate);
		}else{
			customerLimit.setText("Reg. Date: Nil");
		}		
	}	
	
	customerMobile.setText(selectedCustomer.mobileNumber); 
	customerMobile.setTextColor(Color.rgb(120, 106, 106));     
	
	// Amount owed in currency units. Pending 50000 and paid 20000 give 300.00, shown as Credit.
	// Paid 60000 instead gives -100.00, shown as Prepaid 100.00.
	double txAmount = selectedCustomer.amountPendingTillDate/100.0 - selectedCustomer.amountPaidTillDate/100.0;
	
	customerBaki.setTypeface(null, Typeface.NORMAL);
	int colorText;
	// The sign is read from the double's text form. A negative amount prints with a minus sign,
	// which replace then removes for display.
	if((Double.toString(txAmount)).contains("-")){
		customerBaki.setText("Prepaid: "+ String.format("%.2f",txAmount).replace("-", ""));
		colorText = Color.rgb(0, 128, 0);
	}else{
		customerBaki.setText("Credit: "+ String.format("%.2f",txAmount));
		colorText = Color.rgb(255, 0, 0);
	}	    
	customerBaki.setTextColor(colorText);
	
	// The normal selector is set first, so a recycled row that was highlighted or multi-selected
	// starts from the plain background.
	vi.setBackgroundResource(R.drawable.customer_list_selector);
	
	// Share of the limit still free. A limit of 1000.00 with 950.00 owed gives 5, which is at most
	// 10 and switches the row to the limit background. A prepaid customer gives more than 100.
	double unusedLimitPercent = (creditLimit - txAmount)/creditLimit*100.0;
	
	// highlight customers within 10% of their credit limit
	if(creditLimit != 0){
		if((unusedLimitPercent) <= 10){				
			vi.setBackgroundResource(R.drawable.customer_baki_limit_list_selector);
		}
	}
	
	CircleDrawable circularBitmapDrawable;
	// photoLocation holds an image file path. An empty path or a missing file falls back to the default
	// picture. Every image is scaled to 96x96 before being wrapped.
	if(selectedCustomer.photoLocation.equals("")){
		Bitmap bImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.customer_image);
		Bitmap bImageRounded = Bitmap.createScaledBitmap(bImage, 96, 96, true);
		circularBitmapDrawable = new CircleDrawable(bImageRounded);
		this.selectedImage = circularBitmapDrawable;
		customerImage.setImageDrawable(circularBitmapDrawable);
	}else{
		File imgFile = new  File(selectedCustomer.photoLocation);
	    if(imgFile.exists()){	    
	       Bitmap bImage = BitmapFactory.decodeFile(selectedCustomer.photoLocation);
	       Bitmap bImageRounded = Bitmap.createScaledBitmap(bImage, 96, 96, true);
	       circularBitmapDrawable = new CircleDrawable(bImageRounded);
	       this.selectedImage = circularBitmapDrawable;	   	   
	       customerImage.setImageDrawable(circularBitmapDrawable);
	    } else{
	    	Bitmap bImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.customer_image);
			Bitmap bImageRounded = Bitmap.createScaledBitmap(bImage, 96, 96, true);
			circularBitmapDrawable = new CircleDrawable(bImageRounded);	    	
			this.selectedImage = circularBitmapDrawable;
			customerImage.setImageDrawable(circularBitmapDrawable);
	    }		
	}	    	
	
	// The listener finds the row's position by walking up two parents from the arrow, so the arrow
	// must sit directly in the row and the row directly in the ListView. It stores that customer
	// in the field before opening the dialog.
	arrowImage.setOnClickListener(new View.OnClickListener(){
		public void onClick(View v){
			View parentRow = (View) v.getParent();
			ListView listView = (ListView) parentRow.getParent();
			final int position = listView.getPositionForView(parentRow);
			Log.i("Click Position","" + position);
			CustomerListAdapter.this.selectedCustomer = customers.get(position);
			showActionDialog();				
		}
	});
	
	
	// SparseBooleanArray returns false for positions never stored, so only positions marked true
	// get the multi-select background, which replaces the ones set above.
	if (selectedPositions.get(position)) 
	{
		vi.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.multi_select_gradient_bg)); 
	}	    	
	return vi;
	}
	/**
	 * which is the index into showActionDialog's options: 0 Add, 1 Edit, 2 Delete. Request codes 1
	 * and 2 let the activity tell the two results apart. Delete casts the activity, so the adapter
	 * must be built with a CustomerListActivity.
	 */
	DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which){
			case 0://ADD (request code 1)
				Intent intent = new Intent(activity, CustomerEditActivity.class);
				activity.startActivityForResult(intent,1);
				break;
			case 1://Edit (request code 2)
				if(selectedCustomer != null){
					Intent intent2 = new Intent(activity, CustomerEditActivity.class);
					intent2.putExtra("customer_id", selectedCustomer.customerId);
					activity.startActivityForResult(intent2,2);
				}
				break;
			case 2://Delete
				((CustomerListActivity)activity).confirmDelete(selectedCustomer);
				break;				
			}			
		}		
	};
	/**
	 * Close has no listener and only dismisses the dialog.
	 */
	protected void showActionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Select");
		String[] options = {"Add","Edit","Delete"};
		builder.setItems(options, actionListener);		
		builder.setNegativeButton("Close",null);
		builder.create().show();
	}	

	private SparseBooleanArray selectedPositions = new SparseBooleanArray();

	/**
	 * Sets both the search source and the displayed list to the given list. The ListView updates
	 * only after a notify call or a new filter run.
	 */
	public void setCustomers(ArrayList<Customer> customers) {
		this.allCustomers = customers;
		this.customers = customers;
	}

	private class CustomerFilter extends Filter {

		@SuppressLint("DefaultLocale")
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults filterResults = new FilterResults();

			// If the constraint (search string/pattern) is null
			// or its length is 0, i.e., its empty then
			// we just set the `values` property to the
			// original contacts list which contains all of them
			final ArrayList<Customer> list = allCustomers;
			// With no source list the result stays empty, with count 0 and no values.
			if(list == null){
				return filterResults;
			}

			if (constraint == null || constraint.length() == 0) {
				filterResults.values = list;
				filterResults.count = list.size();
			} else {
				// Some search copnstraint has been passed
				// so let's filter accordingly
				ArrayList<Customer> filteredContacts = new ArrayList<>();

				for (Customer selectedRow : list) {
					// Match against the lower-cased name or the phone number
					if(selectedRow == null){
						continue;
					}

					// A row matches when its lower-cased name contains the lower-cased query, or
					// when its phone contains the query as typed. So ra matches Ravi, while phone
					// digits must match exactly.
					if (selectedRow.getName().toLowerCase(Locale.getDefault())
							.contains(constraint.toString().toLowerCase(Locale.getDefault())) || (selectedRow.getPhone().contains(constraint))) {

						// if the search string is found in the list add the object to 
						// the filtered list
						filteredContacts.add(selectedRow);
					}
				}				
				filterResults.values = filteredContacts;
				filterResults.count = filteredContacts.size();
			}			
			return filterResults;


		}			

		@Override
		protected void publishResults(CharSequence constraint,FilterResults results) {				
			// list type 1: customers, 2: vendors
			if(results.count == 0){				
				// Both branches replace the displayed list and update the count label the same
				// way. They differ only in the notify call: invalidated when nothing matched,
				// changed otherwise.
				customers = (ArrayList<Customer>) results.values;
				TextView textViewCustomerCount = (TextView)activity.findViewById(R.id.customer_count);			
				if(listType == 1){
					// When the filter narrowed the list, the label shows matches over total, e.g.
					// Customers: 3/10. When every customer matches it shows just the count.
					if(results.count != allCustomers.size()){
						textViewCustomerCount.setText("Customers: " + results.count + "/" + allCustomers.size());	
					}else{
						textViewCustomerCount.setText("Customers: " + results.count);
					}					
				}else if(listType == 2){
					if(results.count != allCustomers.size()){
						textViewCustomerCount.setText("Vendors: " + results.count + "/" + allCustomers.size());	
					}else{
						textViewCustomerCount.setText("Vendors: " + results.count);
					}
				}else{
					if(results.count != allCustomers.size()){
						textViewCustomerCount.setText("Customers: " + results.count + "/" + allCustomers.size());	
					}else{
						textViewCustomerCount.setText("Customers: " + results.count);
					}
				}
				notifyDataSetInvalidated();
				return;
			}else{	
				customers = (ArrayList<Customer>) results.values;
				TextView textViewCustomerCount = (TextView)activity.findViewById(R.id.customer_count);			
				if(listType == 1){
					if(results.count != allCustomers.size()){
						textViewCustomerCount.setText("Customers: " + results.count + "/" + allCustomers.size());	
					}else{
						textViewCustomerCount.setText("Customers: " + results.count);
					}					
				}else if(listType == 2){
					if(results.count != allCustomers.size()){
						textViewCustomerCount.setText("Vendors: " + results.count + "/" + allCustomers.size());	
					}else{
						textViewCustomerCount.setText("Vendors: " + results.count);
					}
				}else{
					if(results.count != allCustomers.size()){
						textViewCustomerCount.setText("Customers: " + results.count + "/" + allCustomers.size());	
					}else{
						textViewCustomerCount.setText("Customers: " + results.count);
					}
				}
				notifyDataSetChanged();
			}

		}
	}				
}
