/*
 * Shows credit and payment totals over fixed periods, or over one custom range from a filter
 * dialog, for the side chosen by AppState.active, and lets the user export them as a zipped CSV or
 * send them as WhatsApp text. loadSummaries and the filter dialog both fill the summaries list and
 * rebind the ListView. Later steps read that same list: ExportClickListener writes it,
 * buildSummaryText formats it, and item clicks pass the tapped row on. Menu choices set
 * exportMode, and showSendDialog reads it to pick email or phone input. exportDirectory and
 * exportFiles are set here and in ExportClickListener and read by the zip and email steps.
 */
package com.zalveren.creditbook;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.util.MessageUtil;
import app.util.PhoneUtil;
import app.util.WhatsAppSender;

import com.zalveren.creditbook.dao.RegistrationDao;
import com.zalveren.creditbook.dao.TransactionDao;
import com.zalveren.creditbook.model.Registration;
import com.zalveren.creditbook.model.Transaction;
import com.zalveren.creditbook.net.ParamsCallback;
import com.zalveren.creditbook.net.RegistrationHandler;

import app.network.NetworkTask;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SummaryListActivity extends AppCompatActivity 
	implements NetworkTask.ResultListener, ParamsCallback {
	/**
	 * Created by loadSummaries, which onCreate runs, so the filter dialog depends on that first
	 * load having happened.
	 */
	private TransactionDao transactionDao = null;
	/**
	 * Rows currently shown; package-visible so ExportClickListener can write them. The filter
	 * dialog replaces this list rather than merging into it.
	 */
	ArrayList<Transaction> summaries = null;
	/**
	 * Scratch reference reused while building rows. Each block assigns a fresh Transaction, so
	 * rows already in summaries are not changed.
	 */
	private Transaction currentSummary = null;
	/**
	 * 1 selects email and 2 selects WhatsApp in showSendDialog. When exportSummary is started from
	 * the FTP result callback, the value is whatever the last menu choice left.
	 */
	private int exportMode = 0;
	private EditText fromDateField = null;
	
	private EditText toDateField = null;
	/**
	 * Shared by the filter dialog and both date pickers. Each picker opens at this date and writes
	 * back into it, so picking one bound moves the starting day of the other picker.
	 */
	Calendar calendar = Calendar.getInstance();
	private CheckBox fromCheck = null;
	private CheckBox toCheck = null;
	/**
	 * 1 when AppState.active is true, otherwise 2. loadSummaries sets it, and every sum and filter
	 * condition includes it.
	 */
	private int operationType = 0;

	/**
	 * Empty until exportSummary builds it; it ends with a slash so file names can be appended
	 * directly.
	 */
	String exportDirectory = "";
	private String exportBaseName = "";
	ArrayList<File> exportFiles = null;
	private ArrayList<Transaction> selectedSummaries;
	private ListView summaryList;
	private RegistrationHandler	registrationHandler;

	/**
	 * Builds the filter dialog with the from field set to 30 days ago and the to field set to
	 * today. Show turns the checked bounds into a single summary row.
	 */
	private void showFilterDialog() {
		View inputView = LayoutInflater.from(this).inflate(R.layout.transaction_list_filter, null);
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setView(inputView);
		
		alertDialog.setTitle("Filter");
		fromCheck = (CheckBox)inputView.findViewById(R.id.check_from_date);
		toCheck = (CheckBox)inputView.findViewById(R.id.check_to_date);
		fromDateField = (EditText)inputView.findViewById(R.id.from_date);
		toDateField = (EditText)inputView.findViewById(R.id.to_date);

		LinearLayout transTypeLayout = (LinearLayout)inputView.findViewById(R.id.transactionTypeLayout);
		// The transaction-type choice from the shared layout is hidden, because each row always
		// sums both types.
		transTypeLayout.setVisibility(View.GONE);

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy", Locale.US);
		
		// Moving calendar 30 days back also makes both date pickers open on that day until one is
		// used.
		this.calendar.setTime(new Date());
		this.calendar.add(Calendar.DATE, -30);
		
		String fromDateDefault = sdf.format(this.calendar.getTime());
		
		fromDateField.setText(fromDateDefault);
		toDateField.setText(sdf.format(new Date()));

		fromCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each box only enables its field. Both fields are still parsed on Show, but
					// only checked bounds enter the query.
					fromDateField.setEnabled(fromCheck.isChecked());
				}
			});

		toCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toDateField.setEnabled(toCheck.isChecked());
				}
			});
		
		fromDateField.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new DatePickerDialog(SummaryListActivity.this, fromDateListener,
										 calendar.get(Calendar.YEAR),
										 calendar.get(Calendar.MONTH),
										 calendar.get(Calendar.DAY_OF_MONTH)).show();
				}
			});
		
		toDateField.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new DatePickerDialog(SummaryListActivity.this, toDateListener,
										 calendar.get(Calendar.YEAR),
										 calendar.get(Calendar.MONTH),
										 calendar.get(Calendar.DAY_OF_MONTH)).show();
				}
			});

		// Each of the four checkbox combinations builds one row. Type 1 totals go to creditTotal
		// and type 2 totals go to paymentTotal. createdAt and updatedAt get the field
		// dates of the checked bounds; an unchecked bound leaves that end of the range open.
		alertDialog
			.setPositiveButton("Show", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {

						try {
							SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy", Locale.US);
							String fromDateString = fromDateField.getText().toString();
							String toDateString = toDateField.getText().toString();
							// Both fields are parsed even when unchecked. Text that does not fit
							// dd/MMM/yyyy jumps to the catch and leaves the list as it was. Parsed
							// dates fall at midnight of the chosen day.
							Date fromDate = dateFormat.parse(fromDateString);
							Date toDate = dateFormat.parse(toDateString);
							SimpleDateFormat labelFormat = new SimpleDateFormat("ddMMMyy");
									
							// The four blocks test every pair of checkbox states, so exactly one
							// runs and currentSummary is always set.
							if(fromCheck.isChecked() == false && toCheck.isChecked() == false){
								currentSummary = new Transaction();
								currentSummary.createdAt = Long.MIN_VALUE;
								currentSummary.updatedAt = Long.MAX_VALUE;
								String condition = "transaction_type=1 and operation_type = " + operationType;
								String condition2 = "transaction_type=2 and operation_type = " + operationType;
								currentSummary.creditTotal = transactionDao.sumWhere(condition);
								currentSummary.paymentTotal = transactionDao.sumWhere(condition2);
								currentSummary.note = "All Transactions";
							}
							if(fromCheck.isChecked() == true && toCheck.isChecked() == false){
								currentSummary = new Transaction();
								currentSummary.createdAt = fromDate.getTime();
								currentSummary.updatedAt = Long.MAX_VALUE;
								String condition = "transaction_type=1 and transaction_date >= " + fromDate.getTime() + " and operation_type = " + operationType;
								String condition2 = "transaction_type=2 and transaction_date >= " + fromDate.getTime() + " and operation_type = " + operationType;
								
								currentSummary.creditTotal = transactionDao.sumWhere(condition);
								currentSummary.paymentTotal = transactionDao.sumWhere(condition2);
								// The label uses ddMMMyy in the default locale after the After:
								// prefix.
								currentSummary.note = "After: " + labelFormat.format(fromDate);
							}
							if(fromCheck.isChecked() == false && toCheck.isChecked() == true){
								currentSummary = new Transaction();
								currentSummary.createdAt = Long.MIN_VALUE;
								currentSummary.updatedAt = toDate.getTime();
								String condition = "transaction_type=1 and transaction_date <= " + toDate.getTime() + " and operation_type = " + operationType;
								String condition2 = "transaction_type=2 and transaction_date <= " + toDate.getTime() + " and operation_type = " + operationType;
								
								currentSummary.creditTotal = transactionDao.sumWhere(condition);
								currentSummary.paymentTotal = transactionDao.sumWhere(condition2);
								currentSummary.note = "Before: " + labelFormat.format(toDate);
							}
							if(fromCheck.isChecked() == true && toCheck.isChecked() == true){
								currentSummary = new Transaction();
								currentSummary.createdAt = fromDate.getTime();
								currentSummary.updatedAt = toDate.getTime();
								// SQL between includes both ends, so transactions stamped exactly
								// at either midnight are counted.
								String condition = "transaction_type=1 and transaction_date between " + fromDate.getTime() + " and " + toDate.getTime() + " and operation_type = " + operationType;
								String condition2 = "transaction_type=2 and transaction_date between " + fromDate.getTime() + " and " + toDate.getTime() + " and operation_type = " + operationType;
								
								currentSummary.creditTotal = transactionDao.sumWhere(condition);
								currentSummary.paymentTotal = transactionDao.sumWhere(condition2);
								currentSummary.note = labelFormat.format(fromDate) + "-" + labelFormat.format(toDate);
							}
							
							// The list is replaced by this one row. A later export or WhatsApp
							// text holds only the filtered totals, and a tap on it reads position
							// 0.
							summaries = new ArrayList<Transaction>();
							summaries.add(currentSummary);
							if (summaries == null) {
								summaries = new ArrayList<Transaction>();
							}
							
							// A new adapter is what refreshes the ListView. The item click
							// listener set in loadSummaries stays attached and reads the new list
							// at tap time.
							SummaryListAdapter summaryAdapter =
								new SummaryListAdapter(SummaryListActivity.this, summaries);
							
							summaryList.setAdapter(summaryAdapter);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				})
			.setNegativeButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		alertDialog.show();
	}

	/**
	 * Asks for the number to message, prefilled with mobileNumber, and leaves the sending to
	 * WhatsAppDialogShowListener and SendNumberClickListener. Any exception while building the
	 * dialog is printed and no dialog appears.
	 */
	private void showWhatsAppDialog(final String mobileNumber, final String message){
		try {
			View inputView = LayoutInflater.from(this).inflate(R.layout.mobile_number_layout, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(inputView);

			builder.setTitle("Open WhatsApp");
			
			TextView instructionLabel = (TextView)inputView.findViewById(R.id.lblInstruction);
			instructionLabel.setVisibility(View.VISIBLE);
			instructionLabel.setText("*Please prefix the country code to the mobile number");

			final EditText mobileNumberField = (EditText)inputView.findViewById(R.id.txtMobileNumber);
			mobileNumberField.setText(mobileNumber);

			builder.setNegativeButton("CANCEL",
									  new DialogInterface.OnClickListener() {
										  @Override
										  public void onClick(DialogInterface dialog, int id) {
											  dialog.cancel();
										  }
									  });

			// The real handler is set on the button in WhatsAppDialogShowListener after show. That
			// replaces the dialog's built-in click handling, so the dialog stays open until the
			// send handler cancels it.
			builder.setPositiveButton("OPEN", null);

			final AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new WhatsAppDialogShowListener(this, dialog, mobileNumberField, message));
			// Touching outside the dialog does not close it.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Formats the shared calendar's day in the same pattern the Show button parses; the pattern
	 * drops the time of day.
	 */
	private void updateFromDateField() {
		//pretty format of dates
		String myFormat = "dd/MMM/yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
		fromDateField.setText(sdf.format(calendar.getTime()));
	}
	
	private void updateToDateField() {
		//pretty format of dates
		String myFormat = "dd/MMM/yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
		toDateField.setText(sdf.format(calendar.getTime()));
	}
	
	/**
	 * Sets year, month and day on the shared calendar, keeps its time of day, and shows the result
	 * in the from field. toDateListener does the same for the to field.
	 */
	DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener(){

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateFromDateField();
		}
	};
	
	DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener(){
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateToDateField();
		}
	};

	/**
	 * Errors reported through NetworkTask are ignored.
	 */
	@Override
	public void onError(java.lang.String message) { }

	/**
	 * Starts an export only for status 0 with a non-empty FTP server and login.
	 */
	@Override
	public void onResult(int status,
						 String server,
						 String login,
						 String password,
						 String port,
						 String remoteDir) {
		if (status == 0 && server.length() > 0 && login.length() > 0) {
			exportSummary();
		}
	}

	@Override
	public void onResult(int requestCode, Object result) {
		// registrationHandler is set in onCreate, so this branch only runs for a result that
		// arrives before that.
		if(this.registrationHandler == null){
			MessageUtil.showMessage(getApplicationContext(), "This shouldnt happen\nEmailSetting is null");
		} else {
			this.registrationHandler.onServerResponse(requestCode, result);
		}
	}
	/**
	 * Opens the send dialog for an exported zip, prefilled with toEmail. SendConfirmListener
	 * passes the registration email or an empty string. In mode 1 Send emails the zip; in mode 2
	 * it opens a WhatsApp chat with the formatted number and does not attach the file.
	 */
	public void showSendDialog(final String zipPath, String toEmail) {
		try {
			View inputView = LayoutInflater.from(this).inflate(R.layout.transaction_list_send_to_customer, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(inputView);

			TextView lblSendInput = (TextView)inputView.findViewById(R.id.sendDetailTextView);

			final EditText sendDetailInput = (EditText)inputView.findViewById(R.id.sendDetailTextId);

			// With exportMode 0 neither branch runs: the layout's label and input type stay, and
			// Send does nothing.
			if (this.exportMode == 1) {
				sendDetailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				lblSendInput.setText("Email ID");
			} else if (this.exportMode == 2) {
				builder.setTitle("WhatsApp Number");
				sendDetailInput.setInputType(InputType.TYPE_CLASS_PHONE);
				lblSendInput.setText("Mobile");
			}

			sendDetailInput.setText(toEmail);

			builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (exportMode == 1) {
							String sendEmailID = sendDetailInput.getText().toString();
							sendEmail(zipPath, sendEmailID);
						} else if (exportMode == 2) {
							String sendMobileNo = sendDetailInput.getText().toString();
							String numberStr = PhoneUtil.formatNumber(sendMobileNo);
							WhatsAppSender.openChat(SummaryListActivity.this, numberStr);
						}
					}
				});
			builder.setNegativeButton("Cancel",
									  new DialogInterface.OnClickListener(){
										  @Override
										  public void onClick(DialogInterface dialog, int id){
											  dialog.cancel();
										  }
									  });

			AlertDialog alertDialog = builder.create();
			alertDialog.show();

		} catch (Exception exp) {
			exp.printStackTrace();
		}

	}

	/**
	 * Builds the export paths and asks for confirmation. Yes hands them to a new
	 * ExportClickListener, which writes, zips and deletes the CSV. It always returns true.
	 */
	public boolean exportSummary() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Export Summary to Excel");
		
		// The folder is the app's database folder under external storage, ending in a slash.
		exportDirectory = AppConfig.externalStorageDir + "/" + AppConfig.appFolderName + "/" + AppConfig.databaseFolder + "/";
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd_MMM_yy");
		Date date = new Date();
		
		String partyType = "";
		// AppState.active is a boolean, so one branch always runs and partyType is never left
		// empty.
		if(AppState.active == true){
			partyType = "Vendor";
		} else if(AppState.active == false){
			partyType = "Customer";
		}
		
		// A customer export is named CreditBook_Summary_Customer_ followed by the day as
		// dd_MMM_yy, with .csv and .zip versions in the same folder. Exports on the same day
		// therefore reuse the same names.
		exportBaseName = "CreditBook_Summary_" + partyType + "_" + sdf.format(date);
		final String exportFileName = exportBaseName + ".csv";
		final String exportZipFileName = exportBaseName + ".zip";
		final String zipPath = exportDirectory + exportZipFileName;
		
		builder.setMessage("Export Transaction Summary as Excel file to " + zipPath);
		
		builder
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
			.setPositiveButton("Yes", new ExportClickListener(this, exportFileName, partyType, zipPath));
		builder.show();

		return true;
	}
	
	/**
	 * Formats summaries as plain text for WhatsApp: a heading, then each row's note with credit
	 * and payment to two decimals, then the app footer. It returns an empty string when there are
	 * no rows, and the menu handler checks for that.
	 */
	public String buildSummaryText() {
		String summaryText = "";
		try {

			StringBuilder builder = new StringBuilder();
			String transactionTypeLabel = "";

			if (summaries != null && summaries.size() > 0) {
				if (AppState.active == true) {
					transactionTypeLabel = "Vendor";
				} else if (AppState.active == false) {
					transactionTypeLabel = "Customer";
				}

				builder.append(transactionTypeLabel + " Transaction Summary\n\n");

				for (Transaction temp : summaries) {
					String text = temp.note + "\n";
					// Amounts are stored in hundredths. For example, creditTotal of 12345 prints as
					// "Credit: 123.45".
					text += "Credit: " + String.format("%.2f", (temp.creditTotal / 100.0));
					text += "\nPayment: " + String.format("%.2f", (temp.paymentTotal / 100.0));
					builder.append(text + "\n\n");
				}

				// The footer is added only when rows exist, so an empty list still yields an empty
				// string.
				summaryText = builder.append(AppConfig.poweredByText()).toString();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return summaryText;
	}
	/**
	 * Fills summaries with fixed periods and binds them to the list. When rows already exist and
	 * reloadflag is false, it only rebinds them. It returns false in every case. An exception is
	 * printed and can leave the list partly built and unbound.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected boolean loadSummaries(boolean reloadflag) {
		try {

			if(AppState.active == true){
				this.operationType = 1;
			} else {
				this.operationType = 2;
			}
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy");
			
			Calendar calendarNew = Calendar.getInstance();
			calendarNew.setTime(new Date());
			// Formatting and then parsing through dd/MMM/yyyy drops the time, so dateToday is
			// today's midnight. Every bound below is normalised the same way.
			Date dateToday = dateFormat.parse(dateFormat.format(calendarNew.getTime()));
			
			if(transactionDao == null) {
				transactionDao = new TransactionDao(this);
			}
			if (summaries == null || reloadflag == true) {
				summaries = new ArrayList<Transaction>();
				SimpleDateFormat labelFormat = new SimpleDateFormat("ddMMMyy");

				// Today and Yesterday pass the same midnight as both bounds.
				currentSummary = new Transaction();
				currentSummary.createdAt = dateToday.getTime();
				currentSummary.updatedAt = dateToday.getTime();
				currentSummary.creditTotal = transactionDao.sumAmountBetween(1, currentSummary.createdAt, currentSummary.updatedAt, operationType);
				currentSummary.paymentTotal = transactionDao.sumAmountBetween(2, currentSummary.createdAt, currentSummary.updatedAt, operationType);
				currentSummary.note = "Today(" + labelFormat.format(calendarNew.getTime()) + ")";
				summaries.add(currentSummary);

				calendarNew.setTime(new Date());
				calendarNew.add(Calendar.DATE, -1);
				Date dateYesterday = dateFormat.parse(dateFormat.format(calendarNew.getTime()));

				currentSummary = new Transaction();
				currentSummary.createdAt = dateYesterday.getTime();
				currentSummary.updatedAt = dateYesterday.getTime();
				currentSummary.creditTotal = transactionDao.sumAmountBetween(1, currentSummary.createdAt, currentSummary.updatedAt, operationType);
				currentSummary.paymentTotal = transactionDao.sumAmountBetween(2, currentSummary.createdAt, currentSummary.updatedAt, operationType);
				currentSummary.note = "Yesterday(" + labelFormat.format(calendarNew.getTime()) + ")";

				summaries.add(currentSummary);

				// The rolling periods start 7, 30, 60, 90, 180 and 365 days back, at midnight, and
				// all end at today's midnight.
				calendarNew.setTime(new Date());
				calendarNew.add(Calendar.DATE, -7);
				Date dateLastWeek = dateFormat.parse(dateFormat.format(calendarNew.getTime()));

				currentSummary = new Transaction();
				currentSummary.createdAt = dateLastWeek.getTime();
				currentSummary.updatedAt = dateToday.getTime();
				currentSummary.creditTotal = transactionDao.sumAmountBetween(1, currentSummary.createdAt, currentSummary.updatedAt, operationType);
				currentSummary.paymentTotal = transactionDao.sumAmountBetween(2, currentSummary.createdAt, currentSummary.updatedAt, operationType);
				currentSummary.note = "Last 1 Week";

				summaries.add(currentSummary);

				// This Month starts at midnight on day 1 of the current month.
				Calendar firstDayCal = Calendar.getInstance();
				firstDayCal.set(Calendar.DATE, 1);
				Date startThisMonth = dateFormat.parse(dateFormat.format(firstDayCal.getTime()));

				currentSummary = new Transaction();
				currentSummary.createdAt = startThisMonth.getTime();
				currentSummary.updatedAt = dateToday.getTime();
				currentSummary.creditTotal = transactionDao.sumAmountBetween(1, currentSummary.createdAt, currentSummary.updatedAt, operationType);
				currentSummary.paymentTotal = transactionDao.sumAmountBetween(2, currentSummary.createdAt, currentSummary.updatedAt, operationType);
				currentSummary.note = "This Month";

				summaries.add(currentSummary);

				calendarNew.setTime(new Date());
				calendarNew.add(Calendar.DATE, -30);
				Date dateLastMonth = dateFormat.parse(dateFormat.format(calendarNew.getTime()));

				currentSummary = new Transaction();
				currentSummary.createdAt = dateLastMonth.getTime();
				currentSummary.updatedAt = dateToday.getTime();
				currentSummary.creditTotal = transactionDao.sumAmountBetween(1, currentSummary.createdAt, currentSummary.updatedAt, operationType);
				currentSummary.paymentTotal = transactionDao.sumAmountBetween(2, currentSummary.createdAt, currentSummary.updatedAt, operationType);
				currentSummary.note = "Last 30 days";

				summaries.add(currentSummary);

				calendarNew.setTime(new Date());
				calendarNew.add(Calendar.DATE, -60);
				Date dateLastTwoMonths = dateFormat.parse(dateFormat.format(calendarNew.getTime()));

				currentSummary = new Transaction();
				currentSummary.createdAt = dateLastTwoMonths.getTime();
				currentSummary.updatedAt = dateToday.getTime();
				currentSummary.creditTotal = transactionDao.sumAmountBetween(1, currentSummary.createdAt, currentSummary.updatedAt, operationType);
				currentSummary.paymentTotal = transactionDao.sumAmountBetween(2, currentSummary.createdAt, currentSummary.updatedAt, operationType);
				currentSummary.note = "Last 2 Months";

				summaries.add(currentSummary);

				calendarNew.setTime(new Date());
				calendarNew.add(Calendar.DATE, -90);
				Date dateLastThreeMonths = dateFormat.parse(dateFormat.format(calendarNew.getTime()));

				currentSummary = new Transaction();
				currentSummary.createdAt = dateLastThreeMonths.getTime();
				currentSummary.updatedAt = dateToday.getTime();
				currentSummary.creditTotal = transactionDao.sumAmountBetween(1, currentSummary.createdAt, currentSummary.updatedAt, operationType);
				currentSummary.paymentTotal = transactionDao.sumAmountBetween(2, currentSummary.createdAt, currentSummary.updatedAt, operationType);
				currentSummary.note = "Last 3 Months";

				summaries.add(currentSummary);

				calendarNew.setTime(new Date());
				calendarNew.add(Calendar.DATE, -180);
				Date dateLastSixMonths = dateFormat.parse(dateFormat.format(calendarNew.getTime()));

				currentSummary = new Transaction();
				currentSummary.createdAt = dateLastSixMonths.getTime();
				currentSummary.updatedAt = dateToday.getTime();
				currentSummary.creditTotal = transactionDao.sumAmountBetween(1, currentSummary.createdAt, currentSummary.updatedAt, operationType);
				currentSummary.paymentTotal = transactionDao.sumAmountBetween(2, currentSummary.createdAt, currentSummary.updatedAt, operationType);
				currentSummary.note = "Last 6 Months";

				summaries.add(currentSummary);

				calendarNew.setTime(new Date());
				calendarNew.add(Calendar.DATE, -365);
				Date dateLastYear = dateFormat.parse(dateFormat.format(calendarNew.getTime()));

				currentSummary = new Transaction();
				currentSummary.createdAt = dateLastYear.getTime();
				currentSummary.updatedAt = dateToday.getTime();
				currentSummary.creditTotal = transactionDao.sumAmountBetween(1, currentSummary.createdAt, currentSummary.updatedAt, operationType);
				currentSummary.paymentTotal = transactionDao.sumAmountBetween(2, currentSummary.createdAt, currentSummary.updatedAt, operationType);
				currentSummary.note = "Last 1 Year";

				summaries.add(currentSummary);

				// Twelve rows follow, one per previous calendar month. With the nine rows above,
				// that makes 21 rows in all.
				for (int count = 1; count <= 12; count++) {
					SimpleDateFormat dateFormatyear = new SimpleDateFormat("yyyy");
					//Month Previous
					Calendar monthStartCal = Calendar.getInstance();
					// From the 31st, subtracting a month lands on the last day of a shorter month
					// before day 1 is set. The end bound uses getActualMaximum, so February ends
					// on day 28 or 29.
					monthStartCal.add(Calendar.MONTH, -count);
					monthStartCal.set(Calendar.DATE, 1);
					Date startDate = dateFormat.parse(dateFormat.format(monthStartCal.getTime()));

					Calendar monthEndCal = Calendar.getInstance();
					monthEndCal.add(Calendar.MONTH, -count);
					monthEndCal.set(Calendar.DATE, monthEndCal.getActualMaximum(Calendar.DATE));
					Date endDate = dateFormat.parse(dateFormat.format(monthEndCal.getTime()));

					String yearNew = dateFormatyear.format(monthStartCal.getTime());
					currentSummary = new Transaction();
					currentSummary.createdAt = startDate.getTime();
					currentSummary.updatedAt = endDate.getTime();
					currentSummary.creditTotal = transactionDao.sumAmountBetween(1, currentSummary.createdAt, currentSummary.updatedAt, operationType);
					currentSummary.paymentTotal = transactionDao.sumAmountBetween(2, currentSummary.createdAt, currentSummary.updatedAt, operationType);
					// The label is the English month name plus the four-digit year of that month,
					// so after a year change the earlier months carry the previous year.
					currentSummary.note = monthStartCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + " " + yearNew;
					summaries.add(currentSummary);
				}

			}

			if (summaries == null) {
				summaries = new ArrayList<Transaction>();
			}

			SummaryListAdapter summaryAdapter =
				new SummaryListAdapter(SummaryListActivity.this, summaries);
			summaryList.setAdapter(summaryAdapter);

			// Set on each load. The filter dialog later swaps the adapter but keeps this listener.
			summaryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						// position is the clicked row's index in summaries.
						Transaction temp = summaries.get(position);
						selectedSummaries = new ArrayList<Transaction>();
						selectedSummaries.add(temp);

						// The tapped row is sent as a one-element list under the SummaryValues
						// extra.
						Intent intent = new Intent(getApplicationContext(), SummaryDetailListActivity.class);
						intent.putExtra("SummaryValues", selectedSummaries);
						startActivity(intent);
					}
				});

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_summary_list);

		this.setTitle(AppState.active ? "Purchase Summary" : "Sales Summary");

		summaryList = (ListView) findViewById(R.id.summary_list);
		// Built before the first load; onResult(int, Object) forwards network results to it.
		registrationHandler = new RegistrationHandler(this, this, this);

		loadSummaries(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.summary_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.action_summary_list_file_export:
				{
					// Mode 1 makes showSendDialog ask for an email address after the export.
					this.exportMode = 1;
					exportSummary();	
				}
				return true;

			case R.id.action_summary_list_copy_to_clipboard:
				{
					// The WhatsApp item stops here when WhatsApp is missing; break leads to the
					// final return true.
					if (WhatsAppSender.isInstalled(this) == false) {
						MessageUtil.showMessage(this, "Please install WhatsApp and then try again");
						break;
					}

					this.exportMode = 2;

					RegistrationDao registrationDao = new RegistrationDao(this);
					
					Registration profile = registrationDao.findRegistration("");

					// Prefilled with the registration's first mobile number, or left empty when no
					// registration is stored.
					String toMobileNumber = "";
					if(profile != null){
						toMobileNumber = profile.mobileNumber1;
					}

					String summaryMessage = buildSummaryText();
					// An empty text means there are no rows to send.
					if (summaryMessage.isEmpty()) {
						Toast.makeText(getApplicationContext(), "No data available", Toast.LENGTH_LONG).show();
						break;
					}

					showWhatsAppDialog(toMobileNumber, summaryMessage);
				}
				break;

			case R.id.action_summary_filter:
				showFilterDialog();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds an email intent from the stored registration and attaches the zip at zipPath. The
	 * chooser opens only when the zip exists and is readable; otherwise nothing happens.
	 */
	public void sendEmail(String zipPath, String mailTo) {
		
		RegistrationDao registrationDao = new RegistrationDao(this);
		Registration profile = registrationDao.findRegistration("");
		// With no profile stored, the profile lines are left blank.
		if (profile == null) {
			profile = new Registration();
		}
		
		// Without a slash idx is -1, and substring(0) keeps the whole path.
		int idx = zipPath.lastIndexOf('/');
		String fileName = zipPath.substring(idx+1);

		String emailSubject = "Transaction Summary Backup" + ": " + profile.businessName + "(" + profile.mobileNumber1 + ") : " + fileName;

		String emailText = profile.businessName + "(" + profile.shortName + ")" + "\n" + profile.address 
			+ "\n" + "\n" + "\nMobile: " + profile.mobileNumber1;

		// Optional lines are added only when the value is non-empty.
		if(profile.mobileNumber2 != null && profile.mobileNumber2.length() > 0){
			emailText += "\nWhatsApp: " + profile.mobileNumber2;
		}

		if(profile.email != null && profile.email.length() > 0){
			emailText += "\nEmail: " + profile.email;
		}

		emailText += "\n" + "\n" + AppConfig.poweredByText();

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");

		//email recipient
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mailTo});

		//string subject of the email
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);

		//string of email content
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);

		File csvFile = new File(zipPath);
		if(csvFile.exists() && csvFile.canRead()){
			Uri path = Uri.fromFile(csvFile);
			emailIntent.putExtra(Intent.EXTRA_STREAM, path);

			startActivity(Intent.createChooser(emailIntent, "Sending Email"));
		}
	}

	/**
	 * Adds the files to the zip at zipPath with zip4j, using Deflate at normal level. A
	 * ZipException is printed and reported as false. The files are read from disk here, so the
	 * caller must have closed the CSV first, as ExportClickListener does.
	 */
	protected boolean createZip(final String zipPath, ArrayList<File> files) throws CloneNotSupportedException {

		try {
			ZipFile zipFile = new ZipFile(zipPath);

			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);

			parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

			zipFile.addFiles(files, parameters);

		} catch (ZipException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

}
