/*
 * Screen for adding a new customer or vendor, or editing an existing one, in a credit book backed
 * by CustomerDao. onCreate inflates the layout and initViews wires every field, then picks add
 * mode (formMode 1, next free id) or edit mode (formMode 2, record loaded through the customer_id
 * extra). Helper buttons fill the name and number from a picked contact or the latest call-log
 * entry. The photo field runs a gallery pick, then a square crop, then writes a JPEG whose path
 * lands in the field, each step routed by request code through onActivityResult. Saving goes
 * validateAndSave, then onClickAdd, then saveData, which turns the form into a Customer with
 * amounts in hundredths and dates as epoch milliseconds, then inserts or updates it, and when
 * adding with a positive pending amount also writes an opening-balance transaction inside the same
 * database transaction.
 */
package com.zalveren.creditbook;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalveren.creditbook.dao.CustomerDao;
import com.zalveren.creditbook.dao.RangeInputFilter;
import com.zalveren.creditbook.dao.RegistrationDao;
import com.zalveren.creditbook.dao.TransactionDao;
import com.zalveren.creditbook.model.Customer;
import com.zalveren.creditbook.model.Registration;
import com.zalveren.creditbook.model.Transaction;

import app.ui.BaseFormActivity;
import app.ui.ExportableTable;
import app.util.MessageUtil;
import app.util.PhoneUtil;
import app.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own listener: onClick sends the save and cancel buttons to validateAndSave
 * and onClickRevert, and onItemSelected tracks the message-option spinner.
 */
public class CustomerEditActivity extends BaseFormActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	
	private EditText customerIdField;
	private EditText customerNameField;
	private EditText mobileNumberField;
	private EditText creditAmountField;
	private EditText amountPendingField;
	private EditText amountPaidField;
	private EditText billingDayField;
	private EditText lastBakiDateField;
	private EditText lastPaymentDateField;
	private Spinner smsOptionSpinner;
	/**
	 * Holds the label text of the chosen spinner entry, not its code; saveData maps the text to a
	 * code, and the empty starting value falls to the default case, code 0.
	 */
	private String smsOption = "";
	private EditText businessNameField;
	private EditText addressField;
	private EditText villageTownCityField;
	private EditText districtField;
	private EditText stateField;
	private EditText pinCodeField;
	private EditText landlineField;
	private EditText emailField;
	private EditText documentDetailsField;
	private RadioGroup genderRadioGroup;
	private RadioButton selectedGenderButton;
	private EditText remarksField;
	private EditText registrationDateField;
	private EditText closedDateField;
	/**
	 * Shows the saved photo path, which saveData copies into photoLocation; tapping it starts the
	 * gallery, crop and save chain.
	 */
	private EditText customerImageField;
	private ImageView contactPickerButton;
	private ImageView callLogButton;
	/**
	 * Set from the gallery result under request code 1 and read by cropImage as the image to crop.
	 */
	private Uri imageUri = null;
	/**
	 * In add mode this is the highest stored customer_id plus one; in edit mode it comes from the
	 * customer_id extra. saveData writes it into the record in both modes.
	 */
	private int customerId = 0;
	/**
	 * Set by initViews to 1 for a customer or 2 for a vendor; it stays 0 only before initViews
	 * runs, and saveData treats 0 like 1.
	 */
	private int customerType = 0;
	
		
	/**
	 * Writes the picked date into the shared calendar and then refreshes the closed-date text. The
	 * closed-date dialog opens on this same calendar, so reopening it shows the last date picked.
	 */
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {	
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateClosedDateText();
		}
	};	
	
    /**
     * Starts at the current moment, so the first closed-date dialog opens on today.
     */
    Calendar calendar = Calendar.getInstance();
    
    
	private CustomerDao customerDatabase = null;
    /**
     * A fresh Customer made in initViews that saveData fills field by field from the form; in edit
     * mode it is not the record that loadCustomer reads.
     */
    private Customer customerRecord = null;    	
    
	
	
	
	
	//////////////////////////////////////////////////////////////
	   private void pickImageFromGallery(){ 
	       try{	    	   
				Intent galleryIntent = new Intent(Intent.ACTION_PICK); 
		        galleryIntent.setType("image/*"); 
		        startActivityForResult(galleryIntent, 1);	    	   
	    	   	    	   	    	   
	       }catch(Exception e){
	    	   e.printStackTrace();	    	   
	       }

	    }
	    
	   /**
	    * Asks a crop activity for a 1:1 crop scaled to 256 by 256 with the bitmap returned inline
	    * ("return-data"), so onActivityResult can read it from the "data" extra under request code
	    * 12 and pass it to saveCroppedImage. Any failure to launch shows a message instead.
	    */
	   private void cropImage(){

			try{			   

			    Intent cropIntent = new Intent("com.android.camera.action.CROP");
		        cropIntent.setDataAndType(imageUri, "image/*"); 
		        cropIntent.putExtra("crop", "true"); 
		        cropIntent.putExtra("aspectX", 1); 
		        cropIntent.putExtra("aspectY", 1); 
		        cropIntent.putExtra("outputX", 256);
		        cropIntent.putExtra("outputY", 256);		        
		        cropIntent.putExtra("return-data", true); 
		        startActivityForResult(cropIntent, 12);
			   
			}catch (Exception ex) {
				MessageUtil.show(this, "Unable to perform cropping!!!");
			}		
	    }
	
	    
    
	/**
	 * Binds every view, fills defaults and registers listeners, then sets the mode. The DAO is
	 * opened first because add mode ends by querying it for the next customer id.
	 */
	private void initViews(){
		customerRecord = new Customer();
		
		// The DAO is opened only once; when opening throws SQLException, the error is logged and
		// customerDatabase stays null.
		if(customerDatabase==null) {
			try{
				customerDatabase = new CustomerDao(getApplicationContext());
			}catch(SQLException ex){
				Logger.log((byte) 4, "Error opening Customer table");
				ex.printStackTrace();
			}
		}
		
		customerIdField = (EditText) findViewById(R.id.customer_id);
		// Hidden from the user but still holds the id, which saveCroppedImage reads to build the
		// photo file name.
		customerIdField.setVisibility(View.GONE);
		
		customerNameField = (EditText) findViewById(R.id.customer_name);

		
        //Text watcher i.e. if user presses a key on the keyboard, we need to validate our input
        customerNameField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {				
				// Clears the "Please Enter Customer Name." error that validation sets, as soon as
				// the field has any text.
				if(customerNameField.getText().length() > 0)
					customerNameField.setError(null);
			}
		});
        
		mobileNumberField = (EditText) findViewById(R.id.mobile_number);
		
		//Text watcher i.e. if user presses a key on the keyboard, we need to validate our input
        mobileNumberField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {				
				// Clears the duplicate-number error from validateAndSave once the field is
				// non-empty again.
				if(mobileNumberField.getText().length()  > 0)
					mobileNumberField.setError(null);
			}
		});
		
        
		contactPickerButton = (ImageView) findViewById(R.id.phone_contact_list);
		callLogButton       = (ImageView) findViewById(R.id.phone_call_log);

		creditAmountField = (EditText) findViewById(R.id.credit_amount);
		smsOptionSpinner = (Spinner) findViewById(R.id.sms_option_spinner);
		smsOptionSpinner.setOnItemSelectedListener(this);
      // Spinner Drop down elements
        List<String> list = new ArrayList<String>();
        // The position of each entry is the stored sendSmsOption code: 0 is Ask, 1 is Do not Send,
        // and so on up to 7. loadCustomer selects the entry by code and saveData() maps the text back
        // to the same code. Reordering or renaming entries breaks both, and the labels must match
        // the switch cases in saveData().
        list.add("Ask before Sending Message");
        list.add("Do not Send Message");
        list.add("Send SMS after All Transactions");
        list.add("Send WhatsApp after All Transactions");
        list.add("Send SMS after Credit Transaction");
        list.add("Send WhatsApp after Credit Transaction");
        list.add("Send SMS after Payment Transaction");
        list.add("Send WhatsApp after Payment Transaction");
        
	    
	    // The adapter shows the list in order, so each spinner position equals its stored code.
	    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
	                android.R.layout.simple_spinner_item, list);
	    
	    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    smsOptionSpinner.setAdapter(dataAdapter);
        
		amountPendingField = (EditText) findViewById(R.id.amount_pending_till_date);
		amountPaidField = (EditText) findViewById(R.id.amount_paid_till_date);
		// The paid total is display-only here; only loadCustomer fills it, and saveData reads it
		// back.
		amountPaidField.setEnabled(false);
		amountPaidField.setFocusable(false);
		
		billingDayField = (EditText) findViewById(R.id.billing_date_of_month);		     
		
        contactPickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Restricting the pick to phone entries makes the returned row carry DISPLAY_NAME
				// and NUMBER, which onActivityResult reads under request code 10.
				Intent pick = new Intent(Intent.ACTION_PICK); 
				pick.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
				
				startActivityForResult(pick, 10);
			}
		});

        callLogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				readLastCallLog();
			}
		});



       //Get Current Date
       SimpleDateFormat sdf = new SimpleDateFormat("dd");

       Date date = new Date();
       String dateString = sdf.format(date);

       // Today's day of month decides the default billing day: on the 15th the field shows "15",
       // while on the 29th, 30th or 31st it falls back to "1", so the default is always a day that
       // every month has.
       int todayDate = Integer.parseInt(dateString);

       if(todayDate > 28){
    	   dateString = "1";
    	   billingDayField.setText(dateString);
       }else {
    	   billingDayField.setText(dateString);
       }

       //define new filter
       InputFilter filter = new RangeInputFilter(1,28){
       };
       // The filter is built with bounds 1 and 28, the same range the default above keeps to.
       billingDayField.setFilters(new InputFilter[]{filter});

       lastBakiDateField     = (EditText) findViewById(R.id.last_baki_date);
       // The last baki and last payment dates are display-only; only loadCustomer fills them and
       // saveData parses them back.
       lastBakiDateField.setEnabled(false);
       
       
       lastPaymentDateField  = (EditText) findViewById(R.id.last_payment_date);       
       lastPaymentDateField.setEnabled(false);
       
       businessNameField = (EditText) findViewById(R.id.business_name);       
       addressField      = (EditText) findViewById(R.id.address);       
       villageTownCityField   = (EditText) findViewById(R.id.village_town_city);       
       districtField     = (EditText) findViewById(R.id.district);       
       stateField        = (EditText) findViewById(R.id.state);
       pinCodeField      = (EditText) findViewById(R.id.pin_code);       
       landlineField     = (EditText) findViewById(R.id.landline_number);       
       emailField        = (EditText) findViewById(R.id.email);
       documentDetailsField = (EditText) findViewById(R.id.document_details);
        
       genderRadioGroup         = (RadioGroup) findViewById(R.id.genderRadioGroup);
       
       remarksField = (EditText) findViewById(R.id.remarks);       
       registrationDateField = (EditText) findViewById(R.id.registration_date);       
       // This pattern must match the one saveData() uses to parse the field back. A date that can't be
       // parsed leaves registrationDate unset in the record.
       SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MMM/yyyy", Locale.US);
       
       dateString = sdf2.format(date);
       // Add mode shows today as the registration date; in edit mode loadCustomer replaces it with
       // the stored date.
       registrationDateField.setText(dateString);

       // The registration date can't be edited here, so saveData always parses text produced by
       // sdf2 or by loadCustomer's matching pattern.
       registrationDateField.setEnabled(false);
       registrationDateField.setFocusable(false);
		
		
       customerImageField = (EditText) findViewById(R.id.customer_image);
   
       customerImageField.setOnClickListener(new View.OnClickListener() 
       {

           @Override
           public void onClick(View v) 
           {
               try 
               {
       			ScrollView sv = (ScrollView) findViewById(R.id.scrollView);            	   
            	   
            	   String input = customerNameField.getText().toString();           	   
        		   // A name is required before picking a photo because saveCroppedImage builds the
        		   // file name from it.
        		   if (input.equals("")){
         	  
        			   customerNameField.setError("Please Enter Customer Name.");
        			   sv.fullScroll(ScrollView.FOCUS_UP);		    		
        			   customerNameField.setFocusable(true);
        			   customerNameField.requestFocus();		    		

        		   }else{
        			   //Proceed with opening the Galley icon       
        			   pickImageFromGallery();
        		   }
            	   
            	   
               } catch (Exception e) {
                   e.printStackTrace();
               }

           }
       });
 
		closedDateField = (EditText) findViewById(R.id.closed_date);

		closedDateField.setOnClickListener(new View.OnClickListener() {

			       @Override
			       public void onClick(View v) {
			    	   // Opens on the shared calendar; the chosen date goes through
			    	   // dateSetListener into closedDateField.
			    	   DatePickerDialog pickDateDialog = new DatePickerDialog(CustomerEditActivity.this, dateSetListener,
			    			   calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
			                   calendar.get(Calendar.DAY_OF_MONTH));

			    	   pickDateDialog.show();
			       }
			   });

		
       TextView customerName         = (TextView) findViewById(R.id.customerNameTextView);
       TextView customerPhotoLocation= (TextView) findViewById(R.id.customerPhotoTextView);
       // AppState.active switches the form to vendor wording and sets customerType to 2; otherwise
       // the form registers a customer with type 1.
       if(AppState.active) {
    	   customerName.setText("Vendor Name");
    	   customerPhotoLocation.setText("Vendor Photo Location");
    	   customerImageField.setHint("Click and Select Vendor Photo");
    	   customerType = 2;
       }else {
    	   customerName.setText("Customer Name");
    	   customerPhotoLocation.setText("Customer Photo Location");
    	   customerImageField.setHint("Click and Select Customer Photo");
    	   customerType = 1;
       }
       
		
       
       Button saveCustomerButton = (Button) findViewById(R.id.save_customer_button);
       saveCustomerButton.setOnClickListener(this);
       
       Button cancelButton = (Button) findViewById(R.id.cancel_button);
       cancelButton.setOnClickListener(this);
       
       
		Bundle extras = getIntent().getExtras();
		// Any extras at all select edit mode; the id is then read from the customer_id key.
		if(extras!=null) {
			// Edit mode
			formMode = 2;
			
			// Pending amount is locked while editing because saveData only turns it into an
			// opening-balance transaction when adding.
			amountPendingField.setEnabled(false);
			amountPendingField.setFocusable(false);       

			customerId = extras.getInt("customer_id");
			loadCustomer(customerId);
		}else {
			// Add mode
			formMode = 1;
			// The new id is one past the current maximum, so with a highest stored customer_id of
			// 41 the form shows 42.
			customerId = customerDatabase.aggregate("max", "customer_id", null) + 1;
			customerIdField.setText(Integer.toString(customerId));
			
		
		}
       
	}
	
	
    /**
     * Fills the name and mobile fields from the most recent call. Without READ_CALL_LOG it only
     * requests the permission under request code 101 and reads nothing on this call.
     */
    private void readLastCallLog() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CALL_LOG);
        
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                // Permission not yet granted, request it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CALL_LOG},
                        101);
        
        } else {
            String num  = "";
            String name = "";

            // Sorting by DATE descending puts the newest call in the first row.
            Cursor managedCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
            int numberIndex = managedCursor.getColumnIndex(CallLog.Calls.NUMBER );
            int nameIndex = managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);

            // On an empty call log both strings stay empty, and the empty name then puts focus on
            // the name field.
            if (managedCursor.moveToFirst()) {
                name = managedCursor.getString(nameIndex);
                num  = managedCursor.getString(numberIndex);
            }
            managedCursor.close();
            customerNameField.setText(name);
            String phoneNum = PhoneUtil.normalizePhone(num);
            mobileNumberField.setText(phoneNum);

            // Focus goes to whatever the user still has to fill: the name when the log had none,
            // otherwise the credit amount.
            if(customerNameField.getText().toString().equals("")){
                customerNameField.requestFocus();
            }else{
                creditAmountField.requestFocus();
            }

        }
    }

	/**
	 * Runs the save checks in order, first the duplicate mobile number and then a non-empty name,
	 * stopping at the first failure with an error, scroll to top and focus; only when both pass
	 * does the click go on to onClickAdd.
	 */
	private void validateAndSave(View v){
   		ScrollView sv = (ScrollView) findViewById(R.id.scrollView);

        String mobileNumber = mobileNumberField.getText().toString();
        Customer tempCustomerRecord = null;
        // An empty number skips the lookup, so any number of customers can be saved without a
        // mobile number.
        if (!mobileNumber.isEmpty()) {
            // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so
            // the number is matched as a literal.
            tempCustomerRecord = customerDatabase.findCustomer("mobile_number="
                    + DatabaseUtils.sqlEscapeString(mobileNumber));
        }


        if (formMode == 1) {

            // When adding, any stored customer with this number blocks the save.
            if (tempCustomerRecord != null) {
                mobileNumberField.setError("Mobile Number already exists");
                sv.fullScroll(ScrollView.FOCUS_UP);
                mobileNumberField.setFocusable(true);
                mobileNumberField.requestFocus();
                return;
            }

        } else if (formMode == 2) {

            if (tempCustomerRecord != null) {

                // When editing, a match only blocks the save if it belongs to a different
                // customer, so keeping one's own number is allowed.
                if (tempCustomerRecord.customerId != customerId) {

                    if (tempCustomerRecord.mobileNumber.equals
                            (mobileNumberField.getText().toString())
                            && !tempCustomerRecord.mobileNumber.equals("")) {
                        mobileNumberField.setError("Mobile Number already exists");
                        sv.fullScroll(ScrollView.FOCUS_UP);
                        mobileNumberField.setFocusable(true);
                        mobileNumberField.requestFocus();
                        return;
                    }

                }
            }
        }

       // Trimming first means a name of only spaces counts as empty.
       String input = customerNameField.getText().toString().trim();

       if (TextUtils.isEmpty(input)) {
           customerNameField.setError("Please Enter Customer Name.");
           sv.fullScroll(ScrollView.FOCUS_UP);
           customerNameField.setFocusable(true);
           customerNameField.requestFocus();

       } else {
           onClickAdd(v);
       }
   }
	
	 /**
	  * Writes the cropped bitmap into the profile folder and puts its path in the photo field. It
	  * returns the status passed in when there is no bitmap or the write throws, and true after a
	  * successful write.
	  */
	 private boolean saveCroppedImage(Bitmap croppedImage, boolean status){

			 boolean imageAvailable = status;
			 
			 if(croppedImage != null){			 
			    // Extracting the edited image as the bitmap 
			  
	            String customerName = customerNameField.getText().toString();	            
	            // The id comes from the hidden id field that initViews or loadCustomer filled.
	            int customerId = Integer.valueOf(customerIdField.getText().toString());
			    
			    String path = AppConfig.externalStorageDir + "/" + AppConfig.appFolderName + "/" + AppConfig.profileFolder + "/";		    
			    File dir = new File(path);
			    
			    // mkdirs also creates any missing parent folders on the path.
			    if(!dir.exists())
			    	dir.mkdirs();

			    MediaScannerConnection.scanFile(this, new String[] { dir.toString() }, null, null); 			    
			    			 
				// The name plus id keeps files of customers with the same name apart; a customer
				// "Tea Stall" with id 42 gets "Tea Stall_42.jpg".
				String filename = customerName + "_" + customerId + ".jpg"; 
						
			  
			    File photo=new File(path + filename);		 
				// An older photo of the same customer is removed so a new crop replaces it.
				if(photo.exists())
					photo.delete();

				  try {	
					  
			        FileOutputStream out = new FileOutputStream(photo);	        
			        // JPEG at quality 90 is written through the stream, which is flushed and
			        // closed before the result counts as saved.
			        croppedImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
			        
			        out.flush();
			        out.close();
			        
			        imageAvailable = true;

			        
			   }
			   catch (Exception e) {		            
					MessageUtil.show(this, "Unable to perform cropping!!!");
		            e.printStackTrace();
				}
				     

		       //Save the Image Path into the EditText
		       
				customerImageField.setText(path + filename);
			   	
			}

		    return imageAvailable;
	 }
	
	private void updateClosedDateText() {

        // Uses the same pattern and Locale.US that saveData uses to parse the closed date back.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy", Locale.US);

        closedDateField.setText(sdf.format(calendar.getTime()));
	}
	
	/**
	 * Always passes; the real checks run earlier in validateAndSave.
	 */
	@Override
	protected boolean validateForm() {		
		return true;
	}

	
	@Override
	protected String getDialogMessage() {
		// The wording depends on mode and type: adding "Tea Stall" as a vendor asks "Do you want
		// to Register Tea Stall as New Vendor?". Any other mode returns an empty message.
		String customerName = customerNameField.getText().toString();	
		String msg = "";
		
		if(formMode == 1){
			if(customerType  == 1)
				msg = "Do you want to Register " + customerName + " as New Customer?";
			else if(customerType == 2)
				msg = "Do you want to Register " + customerName + " as New Vendor?";
		}else if(formMode == 2){
			msg = "Do you want to Update the details of '" + customerName + "'?";
		}
			
		return msg;
	}

	
	/**
	 * Builds customerRecord from every field and then stores it. Adding inserts it, together with
	 * an opening-balance transaction when the pending amount is positive; editing updates it.
	 * Every path that reaches finish sets a result first.
	 */
	@Override
	protected void saveData() {
		 
		//Save the Record into DB			
        RegistrationDao registrationDb = new RegistrationDao(this);
        // The registration's id becomes organizationId on a new customer and on its opening
        // transaction; edit mode doesn't set organizationId.
        Registration registration = registrationDb.findRegistration("");

		if(formMode == 1){
			customerRecord.customerId = customerId;
			customerRecord.organizationId = registration.registrationId;
		}else{
			customerRecord.customerId = customerId;
		}

		
		customerRecord.customerName = customerNameField.getText().toString().trim();
		
		if(mobileNumberField.getText().toString().equals("")){
			customerRecord.mobileNumber = "";
		}else{
			customerRecord.mobileNumber = mobileNumberField.getText().toString().trim();
		}
		
		if(creditAmountField.getText().toString().equals("")){
			customerRecord.creditAmount = 0;
		}else{
	       // Amounts are rounded to two decimals and stored in hundredths: "7.1" becomes "7.10"
	       // and then 710. Math.round absorbs binary error, so a product landing just below 710
	       // still gives 710 rather than 709.
	       String crAmt = String.format(Locale.US, "%.2f", Double.valueOf(creditAmountField.getText().toString()));
	       double withDecimal = Double.valueOf(crAmt);		
	       int paise = (int)Math.round(withDecimal * 100);	       					
	       customerRecord.creditAmount = paise;
		}
		
		if(amountPendingField.getText().toString().equals("")){
			customerRecord.amountPendingTillDate = 0;
		}else{
	       String crAmt = String.format(Locale.US, "%.2f", Double.valueOf(amountPendingField.getText().toString()));
	       double withDecimal = Double.valueOf(crAmt);		
	       int paise = (int)Math.round(withDecimal * 100);	       					
	       customerRecord.amountPendingTillDate = paise;		
		}
		
		if(amountPaidField.getText().toString().equals("")){
			customerRecord.amountPaidTillDate = 0;
		}else{
	       String crAmt = String.format(Locale.US, "%.2f", Double.valueOf(amountPaidField.getText().toString()));
	       double withDecimal = Double.valueOf(crAmt);		
	       int paise = (int)Math.round(withDecimal * 100);	       					
	       customerRecord.amountPaidTillDate = paise;		
		}       
		
		// An empty billing day is stored as 0; otherwise the text is parsed as a whole number.
		customerRecord.billingDateOfMonth = billingDayField.getText().length() == 0 ? 0 : Integer.valueOf(billingDayField.getText().toString());		
		
		/* We have two date columns Last Baki Date, Last Payment Date in the Customer Registration Form
		 */		
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy");
		
		Date bakiDate      = null;
		Date payDate       = null;
		
		// Both dates share one try, so a ParseException on the baki date also skips the payment
		// date.
		try{
				if (lastBakiDateField.getText().toString().equals("")){
					customerRecord.lastBakiDate = 0L;
				}else{
					bakiDate  = sdf.parse(lastBakiDateField.getText().toString());
					customerRecord.lastBakiDate = bakiDate.getTime();			
				}
				if (lastPaymentDateField.getText().toString().equals("")){
					customerRecord.lastPaymentDate = 0L;
				}else{
					payDate   = sdf.parse(lastPaymentDateField.getText().toString());
					customerRecord.lastPaymentDate = payDate.getTime();			
				}
			
		}catch(ParseException e){
            e.printStackTrace();
		}	
		
		
		//Customer Type : 1 --> Customer, 2 --> Vendor
		if (customerType == 0 || customerType == 1) {
			customerRecord.typeOfUser = 1;
		}else if (customerType == 2) {
			customerRecord.typeOfUser = 2;
		}
        

		// Map the selected message option to its stored preference code
		switch(smsOption){
			
			case "Do not Send Message":
				customerRecord.sendSmsOption = 1;
				break;
			case "Send SMS after All Transactions":
				customerRecord.sendSmsOption = 2;
				break;
			case "Send WhatsApp after All Transactions":
				customerRecord.sendSmsOption = 3;
				break;
			case "Send SMS after Credit Transaction":
				customerRecord.sendSmsOption = 4;
				break;
			case "Send WhatsApp after Credit Transaction":
				customerRecord.sendSmsOption = 5;
				break;
			case "Send SMS after Payment Transaction":
				customerRecord.sendSmsOption = 6;
				break;
			case "Send WhatsApp after Payment Transaction":
				customerRecord.sendSmsOption = 7;
				break;
			case "Ask before Sending Message":
				customerRecord.sendSmsOption = 0;
				break;
			default:
				customerRecord.sendSmsOption = 0;
				break;
		}			
		
		if(businessNameField.getText().toString().equals("")){
			customerRecord.businessName = "";
		}else{
			customerRecord.businessName = businessNameField.getText().toString().trim();
		}
		
		// Address, document details and remarks are stored as typed, while the other text fields
		// are trimmed.
		if(addressField          .getText().toString().equals("")){
			customerRecord.address = "";
		}else{
			customerRecord.address = addressField          .getText().toString();
		}
		
		if(villageTownCityField              .getText().toString().equals("")){
			customerRecord.villageTownCity = "";
		}else{
			customerRecord.villageTownCity = villageTownCityField              .getText().toString().trim();
		}
		
		if(districtField         .getText().toString().equals("")){
			customerRecord.district = "";
		}else{
			customerRecord.district = districtField         .getText().toString().trim();
		}
		
		if(stateField            .getText().toString().equals("")){
			customerRecord.state = "";
		}else{
			customerRecord.state = stateField            .getText().toString().trim();
		}
		
		if(pinCodeField           .getText().toString().equals("")){
			customerRecord.pinCode = "";
		}else{
			customerRecord.pinCode = pinCodeField           .getText().toString().trim();
		}
		
		if(landlineField              .getText().toString().equals("")){
			customerRecord.landlineNumber = "";
		}else{
			customerRecord.landlineNumber = landlineField              .getText().toString().trim();
		}
		
		if(emailField              .getText().toString().equals("")){
			customerRecord.email = "";
		}else{
			customerRecord.email = emailField              .getText().toString().trim();
		}
		
		if(documentDetailsField.getText().toString().equals("")){
			customerRecord.documentDetails = "";
		}else{
			customerRecord.documentDetails = documentDetailsField.getText().toString();
		}
		
				
		// getCheckedRadioButtonId gives -1 when no button is checked, which the test below turns
		// into the default.
		int selectedId = genderRadioGroup.getCheckedRadioButtonId();
		
		// find the radiobutton by returned id
		selectedGenderButton = (RadioButton) findViewById(selectedId);
		
		// Gender: 1 --> Male, 0 --> Female
		if(selectedId > 0){
			if(selectedGenderButton.getText().equals("Male"))
				customerRecord.gender = 1;
			else if(selectedGenderButton.getText().equals("Female"))
				customerRecord.gender = 0;
		}else{
			// With no gender chosen the record is stored as male (1).
			customerRecord.gender = 1;
		}					
		
		if(remarksField.getText().toString().equals("")){
			customerRecord.remarks = "";
		}else{
			customerRecord.remarks = remarksField.getText().toString();
		}		
		
		// Locale.US matches sdf2 in initViews and updateClosedDateText, so month abbreviations
		// such as "Mar" parse regardless of device language.
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MMM/yyyy", Locale.US);
		
		Date registerDate = null;
		Date closedDate = null;
		// A registration date that fails to parse also skips the closed-date step, because both
		// share this try.
		try{
			registerDate  = sdf1.parse(registrationDateField.getText().toString());
			customerRecord.registrationDate = registerDate.getTime();
			
			if(closedDateField.getText().toString().equals("")){
				customerRecord.closedDate = 0L;
			}else{
				closedDate = sdf1.parse(closedDateField.getText().toString());
				customerRecord.closedDate = closedDate.getTime();
			}
		}catch(ParseException e){
            e.printStackTrace();
		}
		
		
		if(customerImageField.getText().toString().equals("")) {
			customerRecord.photoLocation = "";			
		} else {
			customerRecord.photoLocation = customerImageField.getText().toString();
		}
		
		
		// Add mode: the outer catch prints any exception, so a failure here leaves the form open
		// with no result set.
		if(formMode == 1){
		
	   try{
		
			//First add the transaction of the amount present as "Amount Pending till Date"
			//  with the description "Opening Balance", dated on the registration date.
			//  In case amount pending is zero, no need to add transaction.
	       
			TransactionDao transactionDatabase = new TransactionDao(this);
			// The opening transaction takes the next id after the current maximum, for example 120
			// becomes 121.
			int transactionId = transactionDatabase.aggregate("max", "transaction_id", null);
			
			   
	        String registerDateStr = registrationDateField.getText().toString();
	        		
	        // Parsed again because registerDate from the earlier try is not trusted here; it dates
	        // both the transaction and its entry.
	        registerDate = sdf1.parse(registerDateStr);
			  
			// With no pending amount there is no opening balance to record, so only the customer
			// is inserted. A return of 0 is taken as success; any other value shows nothing and
			// keeps the form open.
			if(amountPendingField.getText().toString().equals("")
					|| amountPendingField.getText().toString().length() <= 0){
				if(customerDatabase.insertCustomer(customerRecord) == 0){
					MessageUtil.show(CustomerEditActivity.this, customerRecord.customerName + " has been added Successfully");
					setResult(RESULT_OK);
					finish();
				}
			}else{
				   Double amountPendingAdded = Double.valueOf(amountPendingField.getText().toString());
					
				   // Only a positive pending amount creates an opening-balance transaction; zero
				   // or negative goes to the plain insert below.
				   if(amountPendingAdded > 0){
				   
					   Transaction transaction = new Transaction();
				
					
						transaction.id = transactionId + 1;
						String crAmt = String.format(Locale.US, "%.2f", amountPendingAdded);				       
	
						double withDecimal = Double.valueOf(crAmt);		
						int paise = (int)Math.round(withDecimal * 100);
		
						transaction.amount = paise;

						transaction.transactionType = 1;
						
						transaction.customerId = customerRecord.customerId;
						transaction.description = "Opening Balance";
						transaction.transactionDate = registerDate.getTime();
						transaction.entryDate = registerDate.getTime();
						
						transaction.organizationId = registration.registrationId; //Default Business 
						
						// Opening balance is a credit (1), under operation type 2 for a customer and 1 for a vendor
						if(customerRecord.typeOfUser == 1){
							transaction.operationType = 2;
						}else if(customerRecord.typeOfUser == 2){
							transaction.operationType = 1;
						}
						
					    // Raw BEGIN, COMMIT and ROLLBACK on the shared database keep the
					    // transaction and the customer rows together, so neither stays without the
					    // other.
					    ExportableTable.database.execSQL("BEGIN TRANSACTION;");

						// The && short-circuits: the customer is inserted only after the
						// transaction insert returns 0.
						if((transactionDatabase.insert(transaction) == 0) && (customerDatabase.insertCustomer(customerRecord) == 0)){	

							ExportableTable.database.execSQL("COMMIT;");
							
							MessageUtil.show(CustomerEditActivity.this, customerRecord.customerName + " has been added Successfully");
							
							setResult(RESULT_OK);
							finish();							
						}else{
							// On failure both inserts are rolled back and the activity closes with
							// RESULT_CANCELED.
							ExportableTable.database.execSQL("ROLLBACK;");
							Logger.log((byte) 4, "Database updation failed");	
							setResult(RESULT_CANCELED);
							finish();
						}	
						
				   }else if(customerDatabase.insertCustomer(customerRecord) == 0){
					   MessageUtil.show(CustomerEditActivity.this, customerRecord.customerName + " has been added Successfully");
					   setResult(RESULT_OK);
					   finish();
				   }
					
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}else{
		
		// Edit mode: a return of 0 is taken as success, and either way the activity closes after
		// setting its result.
		long updateCount = customerDatabase.updateCustomer(customerRecord);
		
		if(updateCount == 0){
			MessageUtil.show(CustomerEditActivity.this, customerRecord.customerName + " has been updated Successfully");			
			setResult(RESULT_OK);
		}else{
			Logger.log((byte) 4, "Database updation failed");		
			setResult(RESULT_CANCELED);
		}
		
		finish();
		}
	}
	
	
 	
	@Override
	protected String getDialogTitle() {
		return "Customer";
	}

	/**
	 * Resetting closes the screen instead of clearing the fields.
	 */
	@Override
	protected void resetForm() {
		finish();
	}

	
	/**
	 * Copies a stored customer into the form for editing; if no record matches the id the fields
	 * keep the defaults initViews set.
	 */
	protected void loadCustomer(int id){
		RadioButton male  = (RadioButton) findViewById(R.id.maleRadioButton);
		RadioButton female= (RadioButton) findViewById(R.id.femaleRadioButton);
		
		// The int id is concatenated straight into the condition, so no quoting is needed.
		Customer customerRec = customerDatabase.findCustomer("customer_id = " + id);		
		
		if(customerRec == null)
			return;
		
		
		// Stored amounts are in hundredths, so 1250 becomes 12.5 and is shown as "12.50".
		double creditAmount       = (double) customerRec.creditAmount / 100.00d;		
		double amountPending      = (double) customerRec.amountPendingTillDate / 100.00d;
		double amountPaid         = (double) customerRec.amountPaidTillDate / 100.00d;		
		
		customerIdField.setText(Integer.toString(customerRec.customerId));
		customerNameField.setText(customerRec.customerName);
		mobileNumberField.setText(customerRec.mobileNumber);
		
		creditAmountField.setText(String.format(Locale.US, "%.2f", creditAmount));
		amountPendingField.setText(String.format(Locale.US, "%.2f", amountPending));
		amountPaidField.setText(String.format(Locale.US, "%.2f", amountPaid));
		billingDayField.setText(Integer.toString(customerRec.billingDateOfMonth));
		
		//Display Last Baki and Last Payment Dates into the Date TextField using SimpleDateFormat		
		Date dt   = null;
		String dateString = "";
		// Default-locale formatter, the same as the one saveData uses to parse these two dates
		// back.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy");
		
		
		// A stored 0 means no date, so the field is left empty; saveData maps an empty field back
		// to 0.
		if(customerRec.lastBakiDate == 0L){
			dateString = "";
			lastBakiDateField.setText(dateString);
		}else{
			dt = new Date(customerRec.lastBakiDate);
			dateString = sdf.format(dt);	
			lastBakiDateField.setText(dateString);
		}
		
		if(customerRec.lastPaymentDate == 0L){
			dateString = "";
			lastPaymentDateField.setText(dateString);
		}else{
			dt = new Date(customerRec.lastPaymentDate);
			dateString = sdf.format(dt);	
			lastPaymentDateField.setText(dateString);			
		}

		// sendSmsOption is used directly as the spinner position; see the list order in initViews.
		smsOptionSpinner.setSelection(customerRec.sendSmsOption);

		businessNameField.setText(customerRec.businessName);		
		addressField.setText(customerRec.address);		
		villageTownCityField.setText(customerRec.villageTownCity);		
		districtField.setText(customerRec.district);		
		stateField.setText(customerRec.state);		
		pinCodeField.setText(customerRec.pinCode);		
		landlineField.setText(customerRec.landlineNumber);		
		emailField.setText(customerRec.email);		
		
		documentDetailsField.setText(customerRec.documentDetails);
		
		
		// Gender 1 checks Male and 0 checks Female; any other value leaves both buttons as they
		// were.
		if(customerRec.gender == 1){		
			male.setChecked(true);
		}else if(customerRec.gender == 0){
			female.setChecked(true);
		}
		
		remarksField.setText(customerRec.remarks);
				
		
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MMM/yyyy", Locale.US);
		String dateString1 = "";
		
		Date dt1 = new Date(customerRec.registrationDate);
		dateString1 = sdf1.format(dt1);
		
		registrationDateField.setText(dateString1);
		// append adds the stored path to whatever text the field already holds.
		customerImageField.append(customerRec.photoLocation);
		

		// A closed date of 0 means the account is open and shows as empty, the same as the
		// empty-field check in saveData.
		if(customerRec.closedDate == 0L){
			dateString1 = "";
			closedDateField.setText(dateString1);
		}else{
			dt1 = new Date(customerRec.closedDate);
			dateString1 = sdf1.format(dt1);	
			closedDateField.setText(dateString1);
			}
		
	}
	

  /**
   * Dispatches on request code: 10 fills name and number from a contact, 1 passes a picked image
   * on to cropping, and 12 saves the cropped bitmap. resultCode is not checked; a null intent is
   * what signals a cancelled pick.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) { 		  		  
	          
      Cursor cursor;   
      
      if (requestCode == 10 && intent!=null){ 
    	  
    		Uri uri = intent.getData(); 
    		// managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
    		cursor = managedQuery(uri, null, null, null, null); 

    		if (cursor.moveToFirst()) { 
	    		String name = cursor.getString(cursor.getColumnIndex( 
	    		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)); 
	    		
	    		 // The number is normalized the same way as in readLastCallLog, so both sources
	    		 // fill the field in one form.
	    		 final String mobile= PhoneUtil.normalizePhone(
	    				 cursor.getString(cursor.getColumnIndex( 
	    						 ContactsContract.CommonDataKinds.Phone.NUMBER))); 
	    		customerNameField.setText(name);
	    		mobileNumberField.setText(mobile);
	    		// Name and number are filled, so focus moves on to the credit amount.
	    		creditAmountField.requestFocus();
    		}	
    	}         
      
	    if(requestCode == 1){
	               
	    	if(intent != null) {
	    		imageUri = intent.getData();
	    		cropImage();	    			    		
	    	}else{
	    		Toast toast = Toast.makeText(getApplicationContext(), "Please select an image", Toast.LENGTH_LONG);
	    		toast.show();       
	    	}
	    
	    }else if(requestCode == 12){
			
			Bitmap bitmap = null;
	        boolean imageAvailable = false;
	    	
	        // The crop was asked to return its bitmap inline, so it arrives as the "data" extra
	        // rather than as a file.
	        if (intent != null) {
		        Bundle extras = intent.getExtras();	
			    
		        if(extras != null){
		            bitmap = extras.getParcelable("data");
		        }
		        
		        if(bitmap != null){		        
		        	//Set the file path in the TextField
		        	imageAvailable = saveCroppedImage(bitmap, imageAvailable);		        			        	
		        } 
	       }
	        
	        // The toast covers a cancelled crop, a missing bitmap and a failed write alike.
	        if(imageAvailable == false){		 
	     	   Toast toast = Toast.makeText(getApplicationContext(), "Please select an image", Toast.LENGTH_LONG);
	     	   toast.show();
	        }	        
		}
       
      // The base class still sees every result after this class has handled its own codes.
      super.onActivityResult(requestCode, resultCode, intent);
   }  


	/**
	 * Only the save and cancel buttons are registered with this listener; any other view id falls
	 * through unhandled.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
			case R.id.cancel_button:
				onClickRevert(v);
			break;
			case R.id.save_customer_button:
				validateAndSave(v);
			break;
		}
		
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Only the SMS spinner updates smsOption, which saveData() maps to the stored code.
		if(parent.getId()==R.id.sms_option_spinner)
			smsOption = parent.getItemAtPosition(position).toString();
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, since every findViewById there depends on it.
		setContentView(R.layout.customer_edit);
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Only drops the reference to the DAO; nothing is closed here.
		if(customerDatabase!=null) {
			customerDatabase = null;
		}
		
		super.onDestroy();
	}	
}
