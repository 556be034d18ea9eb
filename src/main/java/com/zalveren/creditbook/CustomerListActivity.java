/*
 * Shows the list of customers or vendors with their credit and prepaid totals, and routes every
 * action on them: new credit or payment, transactions, details, calling, SMS and chat messages,
 * deletion, backup, restore, import, crash-dump mail and backup upload. Most actions first store a
 * numeric code in pendingAction; when a PIN is set and the login gate is not satisfied, they open
 * a login dialog, and onLoginSuccess replays the action from that code. The customers list,
 * sortMode, listMode and AppState.active are shared by loading, sorting, filtering and resume, so
 * every reload builds a fresh adapter and onResume then reapplies the sort and the search filter.
 * An upload runs in steps: export, encrypted zip, a server-settings request through
 * RegistrationHandler, then onResult starts FtpClient, whose completion callbacks report back
 * here. Setup runs from onCreate through initialize, which must reach reload so that the drawer
 * toggle exists when onPostCreate and onConfigurationChanged use it.
 */
package com.zalveren.creditbook;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.SQLException;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StrictMode;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zalveren.appcontext.AppContext;
import com.zalveren.creditbook.dao.CustomerDao;
import com.zalveren.creditbook.dao.RegistrationDao;
import com.zalveren.creditbook.model.Customer;
import com.zalveren.creditbook.model.LabelCount;
import com.zalveren.creditbook.model.Registration;
import com.zalveren.creditbook.net.FtpClient;
import com.zalveren.creditbook.net.FtpListener;
import com.zalveren.creditbook.net.ParamsCallback;
import com.zalveren.creditbook.net.RegistrationHandler;

import app.crash.CrashReporter;
import app.license.LicenseHandler;
import app.license.PermissionRequester;
import app.license.callback.LicenseCallback;
import app.log.Logger;
import app.network.NetworkTask;
import app.network.NetworkUtils;
import app.sms.SmsSender;
import app.sms.SmsStatusListener;
import app.ui.BaseListActivity;
import app.ui.DatabaseManager;
import app.ui.ExportableTable;
import app.ui.SubscriptionChecker;
import app.util.AdHelper;
import app.util.DialogHelper;
import app.util.LicenseChecker;
import app.util.MessageUtil;
import app.network.InternetChecker;
import app.util.WhatsAppSender;

import org.json.JSONObject;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

/**
 * Implements the search text watcher, the login callback, the network result, server-settings, FTP
 * and license callbacks, so each helper built here can report straight back to this activity.
 */
public class CustomerListActivity extends BaseListActivity implements
		TextWatcher, LoginWatcher, NetworkTask.ResultListener, ParamsCallback, FtpListener, LicenseCallback
{
	/**
	 * Passed as the MODE extra to TransactionEditActivity; newCredit sends this value and
	 * newPayment sends MODE_PAYMENT.
	 */
	public static int MODE_CREDIT = 1;
	public static int MODE_PAYMENT = 2;
	/**
	 * Sort codes: 1 name, 2 highest credit, 3 lowest credit, 4 earliest registration, 5 latest
	 * registration, 6 last credit date, 7 last payment date, 0 no sort chosen yet. The field is
	 * static, so it outlives this activity instance within the process, and onResume reapplies it
	 * after each reload.
	 */
	public static int sortMode;
	/**
	 * These six static flags are raised only around a Collections.sort call and lowered right
	 * after it. Paired modes share one comparator, and the raised flag is the only thing that
	 * tells the pair apart here.
	 */
	public static boolean sortByHighestCredit;
	public static boolean sortByLowestCredit;
	public static boolean sortByEarliestRegistration;
	public static boolean sortByLatestRegistration;
	public static boolean sortByLastCreditDate;
	public static boolean sortByLastPaymentDate;
	/**
	 * Static and false at start; onUploadComplete picks one of two success messages by its value
	 * and sets it back to false.
	 */
	private static boolean uploadNotified;

	/**
	 * Created on the first startFtp call from the saved server fields and kept for later
	 * transfers, so those fields apply only when it is first built.
	 */
	private FtpClient ftpClient;
	/**
	 * Created on the first upload request; onResult(int, Object) forwards network replies to it
	 * and stops early while it is null.
	 */
	private RegistrationHandler emailSender;
	/**
	 * Replaced on every load and reload; filterList and the sort code always act on the adapter
	 * installed last.
	 */
	private CustomerListAdapter customerAdapter;
	private SlideMenuAdapter drawerAdapter;
	private ArrayList<LabelCount> drawerItems;
	/**
	 * A list item click fills this with exactly one customer; the action methods walk the iterator
	 * and keep its last element.
	 */
	private ArrayList<Customer> selectedCustomers;
	/**
	 * Parallel to drawerTitles: index i gives the icon and title of drawer row i, which
	 * onDrawerItemSelected maps to an action.
	 */
	private int[] drawerIcons;
	private String[] drawerTitles;
	private int ftpPort;
	/**
	 * Set by uploadBackup; onResult builds the local and remote paths from it and the upload
	 * toasts show it. saveBackup uses a local variable of the same name and does not change this
	 * field.
	 */
	private String backupFileName;
	private InterstitialAd interstitialAd;
	private AdView adView;
	private DrawerLayout drawerLayout = null;
	private ListView drawerList = null;
	private ActionBarDrawerToggle drawerToggle = null;
	private CustomerDao customerDb = null;
	private RegistrationDao registrationDb = null;
	/**
	 * Reused as the loop variable by the loading methods, so after a load it holds the last
	 * customer iterated; showCustomerInfo sets it to the customer on display.
	 */
	private Customer currentCustomer = null;
	private Registration registration = null;
	private BroadcastReceiver uploadReceiver = null;
	private BroadcastReceiver downloadReceiver = null;
	private LoginManager loginGate = null;
	private SharedPreferences prefs = null;
	private ArrayList<Customer> customers = null;
	private ArrayList<File> backupFiles = null;
	/**
	 * 0 until an account type is picked, then 1 for customers or 2 for vendors; it is passed to
	 * the adapter, and deleteCustomer uses it to reload the same kind of list.
	 */
	public int listMode = 0;
	/**
	 * Code of the action waiting for a login; see onLoginSuccess for the mapping. It is set to 0
	 * after each successful login has been handled.
	 */
	protected int pendingAction = 0;
	/**
	 * 1 means upload; onResult reads it when the server settings arrive to choose between upload
	 * and download.
	 */
	private int uploadMode = 0;
	/**
	 * Written by the SMS status listener on the sending thread and read later on the UI thread to
	 * choose the result toast.
	 */
	private byte smsStatus = 0;
	private String ftpHost = "";
	private String ftpUser = "";
	private String ftpPassword = "";
	/**
	 * Folder that holds the crash dump text file and the crash-dump zip.
	 */
	private String appDirPath = AppConfig.externalStorageDir + "/";
	/**
	 * Name of the last crash-dump zip written by sendCrashDump; while it is not empty, the
	 * back-key clearing deletes that file.
	 */
	private String zipFileName = "";
	/**
	 * Kept up to date only by the drawer toggle callbacks, since openDrawer and closeDrawer do not
	 * set it; toggleDrawer and the back handling read it.
	 */
	private boolean drawerOpen = false;
	/**
	 * Set by a back press that finds nothing to clear, so the next press leaves the screen;
	 * onResume clears it.
	 */
	private boolean exitPending = false;
	private boolean backPressHandled = false;

	DialogInterface.OnClickListener customerActionListener = new DialogInterface.OnClickListener()
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Cases follow the item order built in showCustomerActions; adding or moving an item
			// there shifts every case here.
			switch (which) {
			case 0:
				// New Credit
				newCredit();
				break;

			case 1:
				// Payment Received or Payment Made
				newPayment();
				break;

			case 2:
				// Transaction list
				showTransactions();
				break;

			case 3:
				// Customer Info
				showCustomerDetails();
				break;

			case 4:
				// Call Customer
				callCustomer();
				break;

			case 5:
				// Send SMS to Customer
				sendSmsToSelected();
				break;

			// AppState readiness is set in initialize from WhatsAppSender.isInstalled, so the chat
			// option only proceeds when that check passed at startup.
			case 6:
				// Send WhatsApp Message to Customer
				if (AppState.isReady())
					sendWhatsApp();
				else
					MessageUtil.showToast(CustomerListActivity.this,
							"Please install WhatsApp and then try again");
				break;

			}
		}

	};
	/**
	 * Item 0 lists customers (type_of_user 1) and item 1 lists vendors (type_of_user 2);
	 * AppState.active true marks vendor mode for the rest of the screen, such as the empty-view
	 * text and the bulk SMS refusal.
	 */
	DialogInterface.OnClickListener accountTypeListener = new DialogInterface.OnClickListener()
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Read before the reload because reloadCustomers installs a new adapter with no
			// filter; the text is applied again after the reload.
			String searchText = editText.getText().toString();
			switch (which) {
			case 0:
				listMode = 1;
				AppState.active = false;
				// Reloads from the database with the chosen type; the stored sort is not reapplied
				// here, only in onResume.
				reloadCustomers(true, 1);
				listView.invalidateViews();

				// Select the ListView at top
				listView.setSelection(0);

				if (!searchText.equals("")) {
					filterList(searchText);
				}
				break;
			case 1:
				listMode = 2;
				AppState.active = true;
				reloadCustomers(true, 2);
				listView.invalidateViews();

				// Select the ListView at top
				listView.setSelection(0);

				if (!searchText.equals("")) {
					filterList(searchText);
				}
				break;

			}
		}

	};
	/**
	 * The dialog index is not the sortMode value: indices 3 and 4 give modes 6 and 7, and indices
	 * 5 and 6 give modes 4 and 5, matching the codes applySort uses.
	 */
	DialogInterface.OnClickListener sortListener = new DialogInterface.OnClickListener()
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			String searchText = editText.getText().toString();
			switch (which) {
			case 0:
				sortMode = 1;
				// This names the customers list itself, not a copy, so the sort reorders the
				// shared list in place and later code sees that order until the next database
				// load.
				ArrayList<Customer> filteredCustomerList = customers;
				Collections.sort(filteredCustomerList, Customer.BY_NAME);
				customerAdapter.setCustomers(filteredCustomerList);
				listView.invalidateViews();

				// Select the ListView at top
				listView.setSelection(0);

				if (!searchText.equals("")) {
					filterList(searchText);
				}
				break;
			case 1:
				// Raised only for this sort and lowered after it; the same comparator serves the
				// lowest-credit case below.
				sortByHighestCredit = true;
				sortMode = 2;
				filteredCustomerList = customers;
				Collections.sort(filteredCustomerList,
						Customer.BY_DEBIT_MINUS_CREDIT);
				customerAdapter.setCustomers(filteredCustomerList);
				listView.invalidateViews();

				// Select the ListView at top
				listView.setSelection(0);

				if (!searchText.equals("")) {
					filterList(searchText);
				}
				sortByHighestCredit = false;
				break;
			case 2:
				sortByLowestCredit = true;
				sortMode = 3;
				filteredCustomerList = customers;
				Collections.sort(filteredCustomerList,
						Customer.BY_DEBIT_MINUS_CREDIT);
				customerAdapter.setCustomers(filteredCustomerList);
				listView.invalidateViews();

				// Select the ListView at top
				listView.setSelection(0);

				if (!searchText.equals("")) {
					filterList(searchText);
				}
				sortByLowestCredit = false;
				break;
			case 3:
				sortByLastCreditDate = true;
				sortMode = 6;
				filteredCustomerList = customers;
				Collections.sort(filteredCustomerList, Customer.BY_DATE);
				customerAdapter.setCustomers(filteredCustomerList);
				listView.invalidateViews();

				// Select the ListView at top
				listView.setSelection(0);

				if (!searchText.equals("")) {
					filterList(searchText);
				}
				sortByLastCreditDate = false;
				break;
			case 4:
				sortByLastPaymentDate = true;
				sortMode = 7;
				filteredCustomerList = customers;
				Collections.sort(filteredCustomerList, Customer.BY_DATE);
				customerAdapter.setCustomers(filteredCustomerList);
				listView.invalidateViews();

				// Select the ListView at top
				listView.setSelection(0);

				if (!searchText.equals("")) {
					filterList(searchText);
				}
				sortByLastPaymentDate = false;
				break;
			case 5:
				sortByEarliestRegistration = true;
				sortMode = 4;
				filteredCustomerList = customers;
				Collections.sort(filteredCustomerList, Customer.BY_ID);
				customerAdapter.setCustomers(filteredCustomerList);
				listView.invalidateViews();

				// Select the ListView at top
				listView.setSelection(0);

				if (!searchText.equals("")) {
					filterList(searchText);
				}
				sortByEarliestRegistration = false;
				break;
			case 6:
				sortByLatestRegistration = true;
				sortMode = 5;
				filteredCustomerList = customers;
				Collections.sort(filteredCustomerList, Customer.BY_ID);
				customerAdapter.setCustomers(filteredCustomerList);
				listView.invalidateViews();

				// Select the ListView at top
				listView.setSelection(0);

				if (!searchText.equals("")) {
					filterList(searchText);
				}
				sortByLatestRegistration = false;
				break;

			}
		}

	};
	/**
	 * Cases follow the item order built in showSettingsDialog.
	 */
	DialogInterface.OnClickListener crashDumpListener = new DialogInterface.OnClickListener()
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{

			switch (which) {
			case 0:
				checkRegistration();
				break;
			case 1:
				confirmSendCrashDump();
				break;
			case 2:
				confirmDeleteCrashDump();
				break;
			}
		}

	};

	/**
	 * Appends the photo file of every loaded customer whose photo exists on disk; null customers,
	 * empty paths and missing files are skipped, and nothing is added when no list is loaded. The
	 * caller supplies the list and gets it back with the photos added.
	 */
	protected void addPhotos(ArrayList<File> attachments)
	{
		if (customers != null && customers.size() > 0) {
			for (Customer customer : customers) {
				if (customer != null) {
					if (customer.photoLocation != null
							&& customer.photoLocation.length() > 0) {
						if (new File(customer.photoLocation).exists()) {
							attachments.add(new File(customer.photoLocation));
						}
					}
				}
			}
		}
	}

	/**
	 * Loads customers, fills the count and totals labels and installs a new adapter with a row
	 * click handler. It reads the database only when no list exists yet or loadFromDb is true;
	 * otherwise it reuses the current list. It returns true whenever the list is not empty, even
	 * if no row has a name.
	 */
	private boolean loadCustomers(boolean loadFromDb)
	{
		String content = "";
		if (AppState.active) {
			SpannableStringBuilder builder = new SpannableStringBuilder();

			// java spannablestring for the two strings and the drawbale
			builder.append("Press to click ").append(" ");
			// The trailing space just added is the placeholder the ImageSpan covers, so the span
			// spans exactly the last character and the add icon shows in its place.
			builder.setSpan(new ImageSpan(this,
					R.drawable.ic_add_person_empty_view), builder.length() - 1,
					builder.length(), 0);
			content = " icon to add new Vendor";
			builder.append(content);
			emptyView.setText(builder);

		} else if (AppState.active == false) {
			SpannableStringBuilder builder = new SpannableStringBuilder();

			// java spannablestring for the two strings and the drawbale
			builder.append("Press to click ").append(" ");
			builder.setSpan(new ImageSpan(this,
					R.drawable.ic_add_person_empty_view), builder.length() - 1,
					builder.length(), 0);
			content = " icon to add new Customer";
			builder.append(content);
			emptyView.setText(builder);
		}
		ArrayList<String> customerNames = new ArrayList<String>();
		boolean hasValidCustomersFlag = false;
		double total = 0.00;
		double prepaidTotal = 0.00;
		double balanceAmount = 0.00;
		int count = 0;
		// This method always queries type_of_user 1; vendor lists are loaded through
		// reloadCustomers with mode 2.
		if (customers == null || loadFromDb) {
			customers = customerDb.listCustomers("type_of_user = 1");
		}
		if (customers != null && customers.size() > 0) {
			// Only customers with a non-empty name are counted and added to the totals; nameless
			// rows still go to the adapter.
			for (Customer customer : customers) {

				currentCustomer = customer;
				if (currentCustomer != null) {
					if (currentCustomer.customerName != null
							&& currentCustomer.customerName.length() > 0) {
						count++;

						// Amounts are stored in hundredths. Example: pending 150000 and paid 50000
						// give 1500.00 - 500.00 = 1000.00, added to the credit total. A zero
						// balance adds to neither total.
						balanceAmount = ((double) currentCustomer.amountPendingTillDate / 100)
								- ((double) currentCustomer.amountPaidTillDate / 100);
						if (balanceAmount > 0) {
							total += balanceAmount;
						} else if (balanceAmount < 0) {
							// A negative balance goes to the prepaid total with its sign removed
							// through its text form; for example, pending 20000 and paid 50000
							// give -300.0, which becomes 300.0.
							prepaidTotal += Double
									.valueOf(String.valueOf(balanceAmount)
											.replace("-", ""));
						}
						customerNames.add(count + "  "
								+ currentCustomer.customerName);
					}
				}
			}
			hasValidCustomersFlag = true;
		}

		TextView customerCountTextView = (TextView) findViewById(R.id.customer_count);
		customerCountTextView.setText("Customers: " + String.valueOf(count));

		/* Total Baki Amount */
		String creditText = String.format("%.2f", total);
		String prepaidText = String.format("%.2f", prepaidTotal);
		TextView totalBakiTextView = (TextView) findViewById(R.id.customer_total_baki);
		totalBakiTextView.setText("Total(Credit: " + creditText + ", Prepaid: "
				+ prepaidText + ")");

		// An empty list keeps the adapter valid, so the list can show its empty view instead of
		// failing.
		if (customers == null)
			customers = new ArrayList<Customer>();
		customerAdapter = new CustomerListAdapter(this, customers, listMode);
		listView.setAdapter(customerAdapter);

		/*
		 * Clicking a list item opens the action menu for that customer.
		 */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> adapterView, View arg1,
					int pos, long id)
			{
				// The row is looked up in the adapter's own list, not in the customers field, so
				// the index is resolved against what the adapter holds. The one-element list then
				// drives every action in the menu.
				Customer selectedCustomer = customerAdapter
						.getCustomers().get(pos);
				selectedCustomers = new ArrayList<Customer>();
				selectedCustomers.add(selectedCustomer);
				showCustomerActions();
			}
		});

		return hasValidCustomersFlag;
	}

	/**
	 * Builds the drawer rows from the parallel title and icon arrays, plus the toggle whose
	 * callbacks keep drawerOpen. reload calls this each time, so the rows, the adapter and the
	 * toggle are rebuilt on every reload.
	 */
	private void setupDrawer()
	{
		drawerTitles = getDrawerTitles();
		drawerIcons = getDrawerIcons();
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.slider_list);
		drawerItems = new ArrayList<LabelCount>();

		// Add data information about the drawer items
		LabelCount row;
		// Reads drawerIcons at the same index as drawerTitles, so both arrays must have the same
		// length; each holds ten entries.
		for (int i = 0; i < drawerTitles.length; i++) {
			row = new LabelCount();
			row.label = drawerTitles[i];
			row.iconResId = drawerIcons[i];
			drawerItems.add(row);
		}

		drawerAdapter = new SlideMenuAdapter(getApplicationContext(),
				drawerItems);
		drawerList.setAdapter(drawerAdapter);

		AdapterView.OnItemClickListener navItemClickListener = new SliderItemClickListener();
		drawerList.setOnItemClickListener(navItemClickListener);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
				R.drawable.ic_drawer, R.string.app_name, R.string.app_name)
		{
			@Override
			public void onDrawerOpened(View drawerView)
			{
				drawerOpen = true;
				// Asks the action bar to rebuild its menu, so menu state follows the drawer state.
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView)
			{
				drawerOpen = false;
				invalidateOptionsMenu();
			}

		};
		// The drawer indicator is hidden; the menu_slide action bar item opens and closes the
		// drawer through toggleDrawer.
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawerLayout.setDrawerListener(drawerToggle);

	}

	/**
	 * Sends the tapped drawer position to onDrawerItemSelected.
	 */
	class SliderItemClickListener implements ListView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{

			onDrawerItemSelected(position);
		}
	}

	/**
	 * Works like loadCustomers but takes the user type as mode and keeps the list's scroll state.
	 * Mode 1 labels the count as Customers and mode 2 as Vendors; any other mode still queries but
	 * leaves the count label as it was.
	 */
	private void reloadCustomers(boolean loadFromDb, int mode)
	{
		String content = "";

		if (AppState.active) {
			SpannableStringBuilder builder = new SpannableStringBuilder();

			// java spannablestring for the two strings and the drawbale
			builder.append("Press the ").append(" ");
			builder.setSpan(new ImageSpan(this,
					R.drawable.ic_add_person_empty_view), builder.length() - 1,
					builder.length(), 0);
			content = " icon to add new Vendor";
			builder.append(content);
			emptyView.setText(builder);

		} else if (AppState.active == false) {
			SpannableStringBuilder builder = new SpannableStringBuilder();

			// java spannablestring for the two strings and the drawbale
			builder.append("Press the ").append(" ");
			builder.setSpan(new ImageSpan(this,
					R.drawable.ic_add_person_empty_view), builder.length() - 1,
					builder.length(), 0);
			content = " icon to add new Customer";
			builder.append(content);
			emptyView.setText(builder);
		}

		ArrayList<String> customerNames = new ArrayList<String>();
		String dbQuery = "";
		double total = 0.00;
		double prepaidTotal = 0.00;
		double balanceAmount = 0.00;
		int count = 0;

		// For example, mode 2 gives the condition "type_of_user = 2".
		dbQuery = "type_of_user = " + mode;

		if (customers == null || loadFromDb) {
			customers = customerDb.listCustomers(dbQuery);
		}
		if (customers != null && customers.size() > 0) {
			for (Customer customer : customers) {

				currentCustomer = customer;
				if (currentCustomer != null) {
					if (currentCustomer.customerName != null
							&& currentCustomer.customerName.length() > 0) {
						count++;
						balanceAmount = ((double) currentCustomer.amountPendingTillDate / 100)
								- ((double) currentCustomer.amountPaidTillDate / 100);
						if (balanceAmount > 0) {
							total += balanceAmount;
						} else if (balanceAmount < 0) {
							prepaidTotal += Double
									.valueOf(String.valueOf(balanceAmount)
											.replace("-", ""));
						}
						customerNames.add(count + "  "
								+ currentCustomer.customerName);
					}
				}
			}
		}

		TextView customerCountTextView = (TextView) findViewById(R.id.customer_count);
		if (mode == 1) {
			customerCountTextView.setText("Customers: " + String.valueOf(count));
		} else if (mode == 2) {
			customerCountTextView.setText("Vendors: " + String.valueOf(count));
		}

		/* Total Baki Amount */
		String creditText = String.format("%.2f", total);
		String prepaidText = String.format("%.2f", prepaidTotal);
		TextView totalBakiTextView = (TextView) findViewById(R.id.customer_total_baki);
		totalBakiTextView.setText("Total(Credit: " + creditText + ", Prepaid: "
				+ prepaidText + ")");

		if (customers == null)
			customers = new ArrayList<Customer>();

		// Save ListView state
		Parcelable state = listView.onSaveInstanceState();

		// The list state is saved before the new adapter is installed and restored after it, so
		// the scroll position and selection survive reloads after a deletion or on resume.
		customerAdapter = new CustomerListAdapter(this, customers, listMode);
		listView.setAdapter(customerAdapter);
		// Restore previous state (including selected item index and scroll
		// position)
		listView.onRestoreInstanceState(state);
	}
	
	/**
	 * Within the valid period with no registration yet, it opens RegistrationEditActivity with
	 * request code 100, and onActivityResult may then finish this screen. With a registration it
	 * runs the license check; outside the valid period it shows the expiry dialog.
	 */
	private void checkSubscription()
	{
		SubscriptionChecker subscriptionChecker = new SubscriptionChecker(this, this, registration);
		if (subscriptionChecker.isWithinValidPeriod()) {
			// Registration is still ok
			if (registration == null) {
				/* No registration found yet */
				Intent intent = new Intent(getApplicationContext(),
						RegistrationEditActivity.class);
				startActivityForResult(intent, 100);
			} else {
				if (subscriptionChecker.checkLicense()) {
					// Everything is working fine
				}
			}
		} else {
			// Subscription has expired
			subscriptionChecker.showExpiredDialog(null, null, 0);
		}

	}
	
	private void toggleDrawer()
	{
		if (!drawerOpen) {
			openDrawer();
		} else {
			closeDrawer();
		}
	}

	/**
	 * Returns quietly when there is no network; otherwise it sends the registration as a JSON row
	 * through LicenseHandler, which reports back through this activity's LicenseCallback methods.
	 */
	protected void checkRegistration()
	{
		if (!NetworkUtils.isNetworkAvailable(this)) {
			return;
		}

		JSONObject jsonRequest = Registration.toRow(registration);
		LicenseHandler licenseHandler = new LicenseHandler(this, this, registration, 2, 2);
		licenseHandler.sendRequest(jsonRequest);
	}

	/**
	 * Request code 101 marks this permission request for the result callback.
	 */
	private void requestAppPermissions()
	{
		String[] permissions = {
				Manifest.permission.READ_CONTACTS,
				Manifest.permission.CALL_PHONE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE
		};

		PermissionRequester requester = new PermissionRequester(this);
		requester.requestPermissions(permissions, 101);
	}

	/**
	 * Starts the server-settings step of an upload; this activity is passed as the handler's
	 * listeners, and network replies come back through onResult(int, Object), which forwards them
	 * to the same handler. Exceptions are only printed.
	 */
	private void prepareUpload()
	{
		try {
			String appName = AppConfig.appName;
			// Get Registration and Server Settings
			if (emailSender == null) {
				emailSender = new RegistrationHandler(this, this, this);
			}
			emailSender.sendEmailRequest(appName, "Preparing to upload....");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Clears the search text, deletes the crash-dump zip if its file exists and closes an open
	 * drawer. It always returns true, so onBackPressed treats the press as handled.
	 */
	private boolean clearSearchAndDrawer()
	{
		if (!editText.getText().toString().equals("")) {
			editText.setText("");
		}
		if (zipFileName.length() > 0) {
			File fi = new File(appDirPath + zipFileName);
			if (fi.exists()) {
				fi.delete();
			}
		}
		// Handle back button based on drawer state
		if (this.drawerOpen) {
			this.closeDrawer();
		}
		return true;
	}

	/**
	 * The drawer sits on the END side; openDrawer uses the same gravity.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void closeDrawer()
	{
		drawerLayout.closeDrawer(Gravity.END);
	}

	/**
	 * First step of an upload: writes the full database export to Backup.txt, adds customer photos
	 * and zips everything into backupFileName. With internet it goes on to prepareUpload; without
	 * it shows a dialog. Backup.txt is deleted whether or not the zip succeeded, and exceptions
	 * are only printed.
	 */
	private void uploadBackup()
	{
		try {
			String backupDir = AppConfig.externalStorageDir + "/"
					+ AppConfig.appFolderName + "/" + AppConfig.databaseFolder
					+ "/";
			File dir = new File(backupDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			// Asks the media scanner to index the folder, so other apps and a connected computer
			// can see it.
			MediaScannerConnection.scanFile(this, new String[] { dir.toString() }, null, null);

			String datPath = backupDir + "Backup.txt";
			FileOutputStream datOutputStream = new FileOutputStream(datPath);
			OutputStreamWriter datOutOS = new OutputStreamWriter(
					datOutputStream);
			DatabaseManager.exportAll(datOutOS, getApplicationContext());
			// Closing the writer flushes the export to disk before the file is zipped.
			datOutOS.close();

			backupFiles = new ArrayList<File>();
			backupFiles.add(new File(datPath));
			addPhotos(backupFiles);
			String timeFormatStr = "dd_MMM_yy";
			SimpleDateFormat sdf = new SimpleDateFormat(timeFormatStr);
			Date date = new Date();
			// The name follows CreditBook_<mobileNumber1>_<dd_MMM_yy>.zip, so every backup made on
			// the same day gets the same name; onResult reads this field to build the upload
			// paths.
			backupFileName = "CreditBook_" + registration.mobileNumber1 + "_"
					+ sdf.format(date) + ".zip";
			if (createZip(backupDir + backupFileName, backupFiles)) {
				if (InternetChecker.isInternetAvailable(this)) {
					prepareUpload();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("No Internet Connection!");
					builder.setMessage("Please Check your Internet Connection and Try Again");
					builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.cancel();
						}
					});
					builder.show();
				}
			} else {
				Toast.makeText(
						getApplicationContext(),
						"An error occured while trying to create Backup file for uploading",
						Toast.LENGTH_LONG).show();
			}

			/* Delete the Backup.txt */
			File fi = new File(datPath);
			if (fi.exists()) {
				fi.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes by customer id. On success it removes the profile photo found at <name>_<id>.jpg in
	 * the profile folder, reloads the list in the current mode (customers when no mode was picked)
	 * and shows a toast. A zero row count gives the failure toast.
	 */
	private void deleteCustomer(Customer customer)
	{
		String condition = "customer_id=" + customer.customerId;
		if (this.customerDb.deleteCustomer(condition) > 0l) {

			String path = AppConfig.externalStorageDir + "/" + AppConfig.appFolderName + "/"
					+ AppConfig.profileFolder + "/" + customer.customerName + "_"
					+ customer.customerId + ".jpg";
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}

			// Reload the Customer list
			if (listMode == 1 || listMode == 2) {
				// Reload use the current list view mode if any
				reloadCustomers(true, listMode);
			} else {
				reloadCustomers(true, 1);
			}
			MessageUtil.showToast(getApplicationContext(), customer.customerName
					+ " has been deleted Successfully");
		} else {
			MessageUtil.showToast(getApplicationContext(), "Unable to delete "
					+ customer.customerName);
		}
	}

	/**
	 * Asks for confirmation, then deletes Exception.txt in appDirPath, with a toast for deleted,
	 * missing or error.
	 */
	private void confirmDeleteCrashDump()
	{
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Send Crash Dump");
			builder.setMessage("Do you want to Delete Crash Dump file from your device?");
			builder.setNegativeButton("No",
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(final DialogInterface dialog,
								final int which)
						{
							dialog.cancel();
						}
					});

			builder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(final DialogInterface dialog,
								final int which)
						{
							try {
								String textFileName = appDirPath + "Exception.txt";
								File textFile = new File(textFileName);
								if (textFile.exists()) {
									textFile.delete();
									MessageUtil.showToast(
											CustomerListActivity.this,
											"Crash dump file has been deleted Successfully!");
								} else {
									MessageUtil.showToast(
											CustomerListActivity.this,
											"Crash dump file does not Exist!");
								}

							} catch (final Exception e) {
								e.printStackTrace();
								MessageUtil
										.showToast(CustomerListActivity.this,
												"Error while deleting Crash dump file");
							}
						}
					});
			builder.show();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order must stay aligned with getDrawerTitles and with the cases in onDrawerItemSelected;
	 * both lists have ten entries.
	 */
	private int[] getDrawerIcons()
	{
		return new int[] { R.drawable.ic_summary, R.drawable.ic_account, R.drawable.ic_sort,
				R.drawable.ic_business, R.drawable.ic_import, R.drawable.ic_export, R.drawable.ic_upload,
				R.drawable.ic_customers_import, R.drawable.ic_settings, R.drawable.ic_aboutus };
	}

	private String[] getDrawerTitles()
	{
		return new String[] { "Summary", "Account Type", "Sort By", "Change PIN", "Backup", "Restore Backup",
				"Upload to Server", "Import", "Settings", "About Us" };
	}

	/**
	 * Runs the setup in order: context, search listener, permissions, database, crash handler,
	 * registration, chat-app check, thread policy, login gate, reload, subscription check, then
	 * ads. reload must come after the database and login setup because it loads customers and
	 * builds the drawer toggle used by onPostCreate. Any exception is printed, which skips the
	 * remaining steps.
	 */
	private void initialize()
	{
		try {
			AppContext.initContext(this);
			setTitle(AppConfig.appName);

			// Add a listener to the SearchText editor
			this.editText.addTextChangedListener(this);

			requestAppPermissions();
			
			/* Open the Database */
			if (customerDb == null) {
				customerDb = new CustomerDao(this);
				customerDb.open();
				// The DAO opens the shared connection kept in ExportableTable.database, so a null
				// there after open means the database could not be opened.
				if (ExportableTable.database == null) {
					MessageUtil.showToast(getApplicationContext(), "Database couldnt be opened");
				}
			}

			/* Install UncaughtException Handler */
			installCrashHandler();

			/* Get an instance of the Registration table */
			if (registrationDb == null) {
				registrationDb = new RegistrationDao(getApplicationContext());
			}

			/* Get the current registration information */
			if (registration == null) {
				registration = registrationDb.findRegistration("");
			}

			boolean whatsAppInstalled = WhatsAppSender.isInstalled(this);
			// Stores whether the chat app is installed; customerActionListener checks this before
			// sending a chat message.
			AppState.setReady(whatsAppInstalled);
			// permitAll turns off StrictMode checks on this thread, so disk and network work
			// started from UI callbacks here, such as exports, zipping and FTP connects, is not
			// flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			// Setup login manager
			loginGate = AppState.getLoginManager();
			loginGate.setLoginWatcher(this);

			// Build the list adapter
			reload(true);

			// Subscription checking
			checkSubscription();

			adView = findViewById(R.id.adView);
			AdHelper.loadBanner(adView);
			interstitialAd = new InterstitialAd(this);
			AdHelper.loadInterstitial(interstitialAd);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * CrashReporter becomes the default handler for uncaught exceptions on every thread.
	 */
	private void installCrashHandler()
	{

		// Install UncaughtException Handler
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

	}

	/**
	 * Static, so other screens can use it too; it opens a chooser for an ACTION_SEND plain-text
	 * message with the given recipients, subject and body.
	 */
	public static void sendEmail(final Context context,
			final String[] recipients, final String chooserTitle, final String subject,
			final String message)
	{
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/plain");
		email.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		email.putExtra(android.content.Intent.EXTRA_TEXT, message);

		context.startActivity(Intent.createChooser(email, chooserTitle));
	}

	/**
	 * Applies the stored sortMode to customers and pushes the result to the adapter. Each branch
	 * sets its flag pair before sorting; sortMode 0 or any unknown value returns without touching
	 * the adapter.
	 */
	private void applySort()
	{
		ArrayList<Customer> filteredCustomerList = customers;
		if (sortMode == 1) {
			Collections.sort(filteredCustomerList, Customer.BY_NAME);
		} else if (sortMode == 2) {
			sortByHighestCredit = true;
			sortByLowestCredit = false;
			Collections.sort(filteredCustomerList,
					Customer.BY_DEBIT_MINUS_CREDIT);
		} else if (sortMode == 3) {
			sortByHighestCredit = false;
			sortByLowestCredit = true;
			Collections.sort(filteredCustomerList,
					Customer.BY_DEBIT_MINUS_CREDIT);
		} else if (sortMode == 6) {
			sortByLastCreditDate = true;
			sortByLastPaymentDate = false;
			Collections.sort(filteredCustomerList, Customer.BY_DATE);
		} else if (sortMode == 7) {
			sortByLastCreditDate = false;
			sortByLastPaymentDate = true;
			Collections.sort(filteredCustomerList, Customer.BY_DATE);
		} else if (sortMode == 4) {
			sortByEarliestRegistration = true;
			sortByLatestRegistration = false;
			Collections.sort(filteredCustomerList, Customer.BY_ID);
		} else if (sortMode == 5) {
			sortByEarliestRegistration = false;
			sortByLatestRegistration = true;
			Collections.sort(filteredCustomerList, Customer.BY_ID);
		} else {
			return;
		}
		// All six flags are lowered after the sort, so they hold their raised value only while
		// Collections.sort runs.
		sortByHighestCredit = sortByLowestCredit = sortByLastCreditDate = sortByLastPaymentDate = sortByEarliestRegistration = sortByLatestRegistration = false;
		customerAdapter.setCustomers(filteredCustomerList);
		listView.invalidateViews();
	}

	private void showAboutUs()
	{
		Intent intent = new Intent(getApplicationContext(),
				AboutUsActivity.class);
		startActivity(intent);
		this.editText.setText("");
	}

	private void showAccountTypes()
	{
		showAccountTypeDialog();
	}

	private void addCustomer()
	{
		Intent intent = new Intent(getApplicationContext(),
				CustomerEditActivity.class);
		startActivityForResult(intent, 1);
		this.editText.setText("");
	}

	/**
	 * Action code 8. A set admin PIN requires isLoggedIn; onLoginSuccess calls this method again
	 * after login.
	 */
	private void showCashBalance()
	{
		this.pendingAction = 8;
		String adminPin = LicenseChecker.getAdminPin(this);
		if (adminPin != null && adminPin.length() > 0 && !loginGate.isLoggedIn()) {
			loginGate.showLoginDialog(this, null);
			return;
		}

		Intent intent = new Intent(getApplicationContext(),
				CashBalanceListActivity.class);
		startActivity(intent);
	}

	/**
	 * Action code 3. Opens the PIN dialog directly when no admin PIN is set or the admin is
	 * already logged in.
	 */
	private void changePin()
	{
		this.pendingAction = 3;
		String adminPin = LicenseChecker.getAdminPin(this);
		if (adminPin != null && adminPin.length() > 0) {
			if (!loginGate.isLoggedIn()) {
				loginGate.showLoginDialog(this, null);
				return;
			}
		}
		showChangePinDialog();
	}
	
	/**
	 * Positions follow getDrawerTitles. Any position of zero or more closes the drawer after the
	 * action, even one with no matching case.
	 */
	private void onDrawerItemSelected(int position)
	{
		switch (position) {
		case 0:
			showSummary();
			break;
		case 1:
			showAccountTypes();
			break;
		case 2:
			showSortOptions();
			break;
		case 3:
			changePin();
			break;
		case 4:
			backupData();
			break;
		case 5:
			restoreBackup();
			break;
		case 6:
			confirmUpload();
			break;
		case 7:
			importCustomers();
			break;
		case 8:
			showSettings();
			break;
		case 9:
			showAboutUs();
			break;
		default:
			break;
		}
		// Reached after every handled case, so the drawer closes even when the action opened a
		// login dialog.
		if (position >= 0) {
			this.closeDrawer();
		}
	}

	/**
	 * Makes sure the backup folder exists, then asks whether to include photos. Either answer
	 * exports the database to Backup.txt, builds backupFiles and calls saveBackup; Yes also adds
	 * photo files through addPhotos.
	 */
	private void backupData()
	{
		try {
			/* Create the backup folder if it is missing */
			String backupDir = AppConfig.externalStorageDir + "/" + AppConfig.appFolderName + "/" + AppConfig.databaseFolder + "/";
			File dir = new File(backupDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			MediaScannerConnection.scanFile(this, new String[] { dir.toString() }, null, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Backup Photos!");
			builder.setMessage("Do you want to backup customer PROFILE PHOTOS along with the data?");
			builder.setNegativeButton("No", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					try {
						String datPath = backupDir + "Backup.txt";
						FileOutputStream datOutputStream = new FileOutputStream(datPath);
						OutputStreamWriter datOutOS = new OutputStreamWriter(datOutputStream);
						DatabaseManager.exportAll(datOutOS, getApplicationContext());
						datOutOS.close();

						backupFiles = new ArrayList<File>();
						backupFiles.add(new File(datPath));

						saveBackup();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{

					try {
						String datPath = backupDir + "Backup.txt";
						FileOutputStream datOutputStream = new FileOutputStream(datPath);
						OutputStreamWriter datOutOS = new OutputStreamWriter(datOutputStream);
						DatabaseManager.exportAll(datOutOS, getApplicationContext());
						datOutOS.close();

						backupFiles = new ArrayList<File>();
						backupFiles.add(new File(datPath));
						// Photos come from the customers loaded on screen, so only the current
						// list's photos are included.
						addPhotos(backupFiles);

						saveBackup();

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Action code 9. A set user PIN requires isAuthenticated; import runs ExecuteFileActivity with
	 * MODE 1, while restoreBackup uses MODE 2.
	 */
	private void importCustomers()
	{
		this.pendingAction = 9;
		String userPin = LicenseChecker.getUserPin(this);
		if (userPin != null && userPin.length() > 0) {
			if (!loginGate.isAuthenticated()) {
				loginGate.showLoginDialog(this, null);
				return;
			}
		}

		Intent intent = new Intent(this, ExecuteFileActivity.class);
		intent.putExtra("MODE", 1);
		startActivity(intent);
	}

	/**
	 * Action code 10. This is admin gated through isLoggedIn, and onLoginSuccess checks isLoggedIn
	 * again before replaying it.
	 */
	private void restoreBackup()
	{
		this.pendingAction = 10;
		String adminPin = LicenseChecker.getAdminPin(this);
		if (adminPin != null && adminPin.length() > 0) {
			if (!loginGate.isLoggedIn()) {
				loginGate.showLoginDialog(this, null);
				return;
			}
		}

		Intent intent = new Intent(this, ExecuteFileActivity.class);
		intent.putExtra("MODE", 2);
		startActivity(intent);
	}

	/**
	 * In vendor mode it refuses with a dialog; otherwise it applies the user-PIN gate as action
	 * code 11 and opens the threshold dialog.
	 */
	private void sendSmsToAll()
	{
		if (AppState.active == true) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Warning!");
			builder.setMessage("You cannot send Credit SMS to Vendor.");
			builder.setNegativeButton("Close",
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(final DialogInterface dialog,
								final int which)
						{
							dialog.cancel();
						}
					});
			builder.show();
		} else {
			this.pendingAction = 11;
			String userPin = LicenseChecker.getUserPin(this);
			if (userPin != null && userPin.length() > 0) {
				if (!loginGate.isAuthenticated()) {
					loginGate.showLoginDialog(this, null);
					return;
				}
			}
			showSmsToAllDialog();
		}
	}

	private void showSettings()
	{
		showSettingsDialog();
	}

	private void showSortOptions()
	{
		showSortDialog();
	}

	/**
	 * Action code 1. This is admin gated; onLoginSuccess checks isLoggedIn again before calling it
	 * a second time.
	 */
	private void showSummary()
	{
		this.pendingAction = 1;
		String adminPin = LicenseChecker.getAdminPin(this);
		if (adminPin != null && adminPin.length() > 0) {
			if (!loginGate.isLoggedIn()) {
				loginGate.showLoginDialog(this, null);
				return;
			}
		}

		Intent intent = new Intent(getApplicationContext(), SummaryListActivity.class);
		startActivity(intent);
	}

	/**
	 * Shows a Yes/No dialog; Yes sets uploadMode to 1 and starts uploadBackup, so that onResult
	 * uploads rather than downloads when the server settings arrive.
	 */
	private void confirmUpload()
	{
		// Ask the user before uploading the backup
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Upload to Server");
		builder.setMessage("Do you want to upload the password protected backup to our Server?");

		builder.setNegativeButton("No", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				dialog.cancel();
			}
		});
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				try {
					// 1 = upload the backup once the server settings arrive
					uploadMode = 1;
					uploadBackup();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.show();
	}

	/**
	 * Action code 7. This is gated by the user PIN and passes the one-element selectedCustomers
	 * list as the CustomerValues extra.
	 */
	protected void showTransactions()
	{
		this.pendingAction = 7;
		String userPin = LicenseChecker.getUserPin(this);
		if (userPin != null && userPin.length() > 0) {
			if (!loginGate.isAuthenticated()) {
				loginGate.showLoginDialog(this, null);
				return;
			}
		}
		Intent intent = new Intent(getApplicationContext(),
				TransactionListActivity.class);
		intent.putExtra("CustomerValues", selectedCustomers);
		startActivity(intent);
	}

	/**
	 * Shows both PINs taken from the LOGIN_PIN preferences, with built-in defaults when a key is
	 * missing. It saves both only when either differs from the values LicenseChecker reports.
	 */
	private void showChangePinDialog()
	{
		try {
			final LayoutInflater factory = LayoutInflater.from(this);
			final View view = factory.inflate(
					R.layout.change_pin_layout, null);

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(view);
			builder.setTitle("Change PIN");

			final TextView infoTextView = (TextView) view
					.findViewById(R.id.lblInstruction);
			infoTextView.setText("*Please change the PIN");
			
			final EditText adminPinText = (EditText) view
					.findViewById(R.id.txtAdminPin);
			final EditText userPinText = (EditText) view
					.findViewById(R.id.txtUserPin);

			final SharedPreferences prefs = getSharedPreferences(
					"LOGIN_PIN", Context.MODE_PRIVATE);
			
			// These defaults fill the fields only when the preference keys are missing.
			String adminPin = prefs.getString("ADMIN_PIN", "7890");
			String userPin = prefs.getString("USER_PIN", "9999");
			adminPinText.setText(adminPin);
			userPinText.setText(userPin);

			builder.setNegativeButton("CANCEL",
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(final DialogInterface dialog,
								final int which)
						{
							dialog.cancel();
						}
					});
			// The null listener is replaced in onShow with the button's own click listener, which
			// skips the dialog's automatic dismiss; the handler closes the dialog itself.
			builder.setPositiveButton("SAVE", null);
			final AlertDialog closeDialog = builder.create();
			closeDialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(final DialogInterface arg)
				{
					final Button defaultButton = closeDialog
							.getButton(AlertDialog.BUTTON_POSITIVE);
					if (defaultButton != null) {
						defaultButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(final View v)
							{
								final SharedPreferences prefs = getSharedPreferences(
										"LOGIN_PIN",
										Context.MODE_PRIVATE);
								
								String currentAdminPin = adminPinText.getText()
										.toString().trim();
								String currentUserPin = userPinText.getText().toString()
										.trim();

								String storedAdminPin = LicenseChecker.getAdminPin(CustomerListActivity.this);
								String storedUserPin = LicenseChecker.getUserPin(CustomerListActivity.this);

								// Both values are compared with what LicenseChecker reports, and
								// both are written together when either one differs.
								if (storedAdminPin.equals(currentAdminPin)
										&& storedUserPin.equals(currentUserPin)) {
									// PINs were not changed by the User
								} else {
									final SharedPreferences.Editor editor = prefs
											.edit();
									editor.putString("ADMIN_PIN",
											currentAdminPin);
									editor.putString("USER_PIN",
											currentUserPin);
									// apply writes the preferences in the background; the success
									// message is shown right away.
									editor.apply();
									DialogHelper.showMessage(
											CustomerListActivity.this,
											"PIN has been changed successfully!");
								}
								closeDialog.cancel();
							}
						});
					}
				}
			});
			// Touches outside the dialog do not close it; only the two buttons do.
			closeDialog.setCanceledOnTouchOutside(false);
			closeDialog.show();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Action code 5. This is gated by the user PIN and opens TransactionEditActivity in credit
	 * mode for the selected customer.
	 */
	protected void newCredit()
	{
		this.pendingAction = 5;
		String userPin = LicenseChecker.getUserPin(this);
		if (userPin != null && userPin.length() > 0) {
			if (!loginGate.isAuthenticated()) {
				loginGate.showLoginDialog(this, null);
				return;
			}
		}

		Intent intent = new Intent(getApplicationContext(),
				TransactionEditActivity.class);
		intent.putExtra("CustomerValues", selectedCustomers);
		intent.putExtra("MODE", CustomerListActivity.MODE_CREDIT);
		startActivity(intent);
		return;
	}

	protected void newPayment()
	{
		this.pendingAction = 6;
		String adminPin = LicenseChecker.getAdminPin(this);
		// Action code 6. The gate is triggered by the admin PIN being set, but the check uses
		// isAuthenticated, and onLoginSuccess replays it without the extra isLoggedIn check that
		// admin actions get.
		if (adminPin != null && adminPin.length() > 0) {
			if (!loginGate.isAuthenticated()) {
				loginGate.showLoginDialog(this, null);
				return;
			}
		}

		Intent intent = new Intent(getApplicationContext(),
				TransactionEditActivity.class);
		intent.putExtra("CustomerValues", selectedCustomers);
		intent.putExtra("MODE", CustomerListActivity.MODE_PAYMENT);
		startActivity(intent);
	}

	@SuppressLint("WrongConstant")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void openDrawer()
	{
		drawerLayout.openDrawer(Gravity.END);
	}

	/**
	 * The null check is needed because the text watcher is added in initialize before reload
	 * builds the first adapter.
	 */
	private void filterList(final CharSequence s)
	{
		if (customerAdapter != null) {
			customerAdapter.getFilter().filter(s);
		}
	}

	/**
	 * Asks for confirmation; with internet and an existing Exception.txt, it puts that file into
	 * backupFiles and calls sendCrashDump. A missing file gives a toast, and no internet gives a
	 * dialog.
	 */
	private void confirmSendCrashDump()
	{
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Send Crash Dump");
			builder.setMessage("Do you want to Send Crash Dump file to crashreports@example.com");
			builder.setNegativeButton("No",
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(final DialogInterface dialog,
								final int which)
						{
							dialog.cancel();
						}
					});

			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(final DialogInterface dialog,
						final int which)
				{
					try {
						if (InternetChecker.isInternetAvailable(CustomerListActivity.this)) {
							String textFileName = appDirPath + "Exception.txt";

							File textFile = new File(textFileName);
							if (textFile.exists()) {
								// Zip the crash dump and send it by email
								backupFiles = new ArrayList<File>();
								backupFiles.add(new File(textFileName));
								sendCrashDump();
							} else {
								MessageUtil.showToast(CustomerListActivity.this,
										"Crash dump file is not available!");
								dialog.cancel();
							}
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(CustomerListActivity.this);
							builder.setTitle("No Internet Connection!");
							builder.setMessage("Please Check your Internet Connection and Try Again");
							builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									dialog.cancel();
								}
							});
							builder.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			builder.show();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void onClickSearch(View view)
	{
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The drawer toggle must be told about configuration changes; it exists only once reload
		// has run setupDrawer.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// AppState gets this activity as its context before initialize runs; onRestart sets it
		// again.
		AppState.setContext(this);
		initialize();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Provide access to the Action Bar items
		getMenuInflater().inflate(R.menu.activity_sliding_menu, menu);

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// && binds tighter than ||, so this finishes when the registration screen (request 100)
		// returns 101, or when any result returns 102.
		if (resultCode == 101 && requestCode == 100 || resultCode == 102) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		if (registrationDb != null) {
			registrationDb = null;
		}
		if (customerDb != null) {
			customerDb.close();
			customerDb = null;
		}
		
		// Both receivers are unregistered only when both are set, and both are then cleared.
		if(uploadReceiver != null && downloadReceiver != null){
			unregisterReceiver(uploadReceiver);
			unregisterReceiver(downloadReceiver);
			uploadReceiver = null;
			downloadReceiver = null;
		}

		// Closes the shared database connection after the DAO has been closed.
		ExportableTable.forceClose();

		super.onDestroy();
	}

	/**
	 * The drawer toggle gets the item first, so its home-button handling wins; then the add and
	 * slide items are handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// Handle menu events
		if (this.drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
		case R.id.action_add:
			addCustomer();
			return true;

		case R.id.menu_slide:
			toggleDrawer();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState)
	{
		// Syncs the toggle after instance state is restored; it relies on drawerToggle having been
		// built during onCreate.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	protected void onRestart()
	{
		AppState.setContext(this);
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		if (!AppState.active) {
			// Reloads from the database in the current mode, since other screens may have changed
			// the data. Sorting and filtering follow because the reload installs a fresh adapter
			// in database order with no filter.
			reloadCustomers(true, 1);
		} else if (AppState.active) {
			reloadCustomers(true, 2);
		}

		// On Resume, sort if there was any previous sorting
		if (sortMode != 0) {
			applySort();
		}

		// Filter the list if search text is not empty
		String s = editText.getText().toString();
		// The search filter is applied after the sort, so the filtered rows come from the sorted
		// list.
		if (s.length() > 0) {
			filterList(s);
		}

		// Returning to the screen clears the back state, so the exit prompt starts over.
		exitPending = false;
		backPressHandled = false;
		super.onResume();
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	/**
	 * Every keystroke filters the adapter with the full current text.
	 */
	@Override
	public void onTextChanged(CharSequence search, int start, int before,
			int count)
	{
		filterList(search);
	}

	@Override
	public void onError(String errorMsg)
	{
	}

	@Override
	public void onResult(int tag, String server, String login, String password, String port, String remoteDir)
	{
		// Accepts the settings only when tag is 0 and all five fields are non-empty; otherwise it
		// returns without starting a transfer.
		if(tag != 0 || server.length() == 0 || login.length() == 0 
				|| password.length() == 0 || port.length() == 0 || remoteDir.length() == 0){
			return;
		}
		
		// Save
		ftpHost = server;
		ftpUser = login;
		ftpPassword = password;
		// The port is stored for FtpClient.configure, which startFtp calls only when it first
		// creates the client.
		ftpPort = Integer.parseInt(port);
		
		// Upload Backup File
		String backupDir = AppConfig.externalStorageDir + "/" + AppConfig.appFolderName + "/"
				+ AppConfig.databaseFolder + "/";
		
		// Upload: local <backupDir>/<backupFileName> goes to
		// <remoteDir><mobileNumber1>/<backupFileName>. Download: the remote
		// <remoteDir><mobileNumber1>/ folder goes into the local backup folder.
		if(uploadMode == 1){
			String localPath = backupDir + backupFileName;
			String remotePath = registration.mobileNumber1 + "/" + backupFileName;
			startFtp(localPath, remoteDir + remotePath, (byte)1);
			MessageUtil.showToast(CustomerListActivity.this, "Uploading backup...");
			
		}else if(uploadMode == 2){
			String remotePath = registration.mobileNumber1 + "/";
			startFtp(remoteDir + remotePath, backupDir, (byte)2);
			MessageUtil.showToast(CustomerListActivity.this, "Downloading backup...");
		}
	}

	@Override
	public void showMessage(String msg, int type)
	{
		DialogHelper.showMessage(this, msg);
	}

	@Override
	public void showError(String msg, int type)
	{
		DialogHelper.showMessage(this, msg);
	}

	/**
	 * NetworkTask results are passed on to the registration handler, which parses them and may
	 * answer through the callbacks above.
	 */
	@Override
	public void onResult(int status, Object response)
	{
		if(emailSender == null){
			MessageUtil.showToast(getApplicationContext(), "This shouldnt happen\nEmailSetting is null");
			return;
		}
		emailSender.onServerResponse(status, response);
		
	}

	protected void sendSmsToSelected()
	{
		// Takes the last element of the selection; the list click handler always puts exactly one
		// there.
		Iterator<Customer> iteratorCustomers = selectedCustomers.iterator();
		Customer customer = null;
		while (iteratorCustomers.hasNext()) {
			customer = iteratorCustomers.next();
		}

		String phone = customer.mobileNumber;
		// Rule shared by the call, SMS and chat paths: the number must be non-empty and at least
		// 10 characters long; the digits themselves are not checked.
		if (phone.equals("") || phone.toString().length() < 10) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Invalid Mobile Number!");
			builder.setMessage("Please enter a valid Mobile Number and try again.");
			builder.setNegativeButton("Close",
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(final DialogInterface dialog,
								final int which)
						{
							dialog.cancel();
						}
					});
			builder.show();
		} else {
			sendSms(customer, registration, true, null);
		}
	}

	
	/**
	 * Items follow accountTypeListener: Customer at index 0, Vendor at index 1.
	 */
	protected void showAccountTypeDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Account Type");
		final String customerOption = "Customer(Sales)";
		final String vendorOption = "Vendor(Purchase)";
		builder.setItems(new String[] { customerOption, vendorOption },
				accountTypeListener);

		builder.setNegativeButton("Close", null);
		builder.create().show();
	}

	/**
	 * Builds the details dialog for the selected customer; amounts are stored in hundredths and
	 * divided by 100. Example: creditAmount 250000 shows 2500.00, and the net balance is pending
	 * minus paid.
	 */
	public void showCustomerInfo()
	{
		LayoutInflater factory = LayoutInflater.from(this);
		final View view = factory.inflate(R.layout.customer_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);

		Customer customer = null;
		Iterator<Customer> iteratorCustomers = selectedCustomers.iterator();
		while (iteratorCustomers.hasNext()) {
			customer = iteratorCustomers.next();
		}

		currentCustomer = customer;
		String customerName = customer.customerName;
		String customerPhone = customer.mobileNumber;
		double credit_limit = ((double) (customer.creditAmount) / 100);
		double loan_amount = ((double) (customer.amountPendingTillDate) / 100);
		double payment_amount = ((double) (customer.amountPaidTillDate) / 100);

		int billing_date = customer.billingDateOfMonth;
		String address = customer.address;
		String city = customer.villageTownCity;
		String pincode = customer.pinCode;
		String contactEmail = customer.email;
		String dateFormatStr = "dd/MMM/yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormatStr);
		double netBalance = loan_amount - payment_amount;
		long registrationTime = customer.registrationDate;
		Date date = new Date(registrationTime);
		long lastCreditTime = customer.lastBakiDate;
		Date dateLastBaki = new Date(lastCreditTime);
		long lastPaymentTime = customer.lastPaymentDate;
		Date dateLastPayment = new Date(lastPaymentTime);
		String title = "";
		// Long names are cut for the title; for example, a 14-character name becomes its first 10
		// characters plus ".." and then "'s Info".
		if (customerName.length() > 10) {
			title = customerName.substring(0, 10) + "..";
			title += "'s Info";
		} else {
			title = customerName + "'s Info";
		}
		builder.setTitle(title);

		TextView customerNameText = (TextView) view
				.findViewById(R.id.customer_name_text);
		TextView customerMobileText = (TextView) view
				.findViewById(R.id.customer_mobile_text);
		TextView customerContactEmail = (TextView) view
				.findViewById(R.id.customer_email_text);
		TextView customerCreditLimit = (TextView) view
				.findViewById(R.id.credit_limit_text);
		TextView customerBakiText = (TextView) view
				.findViewById(R.id.baki_amount_text);
		TextView customerLastBakiDate = (TextView) view
				.findViewById(R.id.last_baki_date_text);
		TextView customerLastPaymentDate = (TextView) view
				.findViewById(R.id.last_payment_date_text);
		TextView customerPaymentText = (TextView) view
				.findViewById(R.id.payment_amount_text);
		TextView customerNetBalanceText = (TextView) view
				.findViewById(R.id.netbaki_amount_text);
		TextView customerBillingDate = (TextView) view
				.findViewById(R.id.billing_date_text);
		TextView customerAddress = (TextView) view
				.findViewById(R.id.address_text);
		TextView customerCity = (TextView) view.findViewById(R.id.city_text);
		TextView customerPincode = (TextView) view
				.findViewById(R.id.pincode_text);
		TextView customerCreatedDate = (TextView) view
				.findViewById(R.id.registration_date_text);

		customerNameText.setText(": " + customerName);

		customerMobileText.setText(Html.fromHtml(": <u>" + customerPhone
				+ "</u>"));
		customerMobileText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				Iterator<Customer> iteratorCustomers = selectedCustomers
						.iterator();
				Customer customer = null;

				while (iteratorCustomers.hasNext()) {
					customer = iteratorCustomers.next();
				}

				String phone = customer.mobileNumber;
				if (phone.equals("") || phone.toString().length() < 10) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							CustomerListActivity.this);
					builder.setTitle("Invalid Mobile Number!");
					builder.setMessage("Please enter a valid Mobile Number and try again.");
					builder.setNegativeButton("Close",
							new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(
										final DialogInterface dialog,
										final int which)
								{
									dialog.cancel();
								}
							});
					builder.show();
				} else {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					String uri = "tel:" + phone;
					intent.setData(Uri.parse(uri));
					startActivity(intent);
				}
			}
		});

		customerCreditLimit.setText(": "
				+ String.format("%.2f", credit_limit));
		customerBakiText.setText(": "
				+ String.format("%.2f", loan_amount));
		// A timestamp of 0 means no payment yet and shows an empty value; the last credit date
		// below follows the same rule, while the registration date is always formatted.
		if (lastPaymentTime == 0) {
			customerLastPaymentDate.setText(": ");
		} else {
			customerLastPaymentDate.setText(": "
					+ sdf.format(dateLastPayment));
		}
		customerPaymentText.setText(": "
				+ String.format("%.2f", payment_amount));
		if (lastCreditTime == 0) {
			customerLastBakiDate.setText(": ");
		} else {
			customerLastBakiDate.setText(": " + sdf.format(dateLastBaki));
		}
		customerNetBalanceText.setText(": "
				+ String.format("%.2f", netBalance));
		customerBillingDate.setText(": " + String.valueOf(billing_date)
				+ " of every month.");
		final String emailStr = contactEmail;
		customerContactEmail.setText(Html.fromHtml(": <u>" + emailStr
				+ "</u>"));

		// The email field is clickable only when an address is present.
		if (!contactEmail.equals("")) {
			customerContactEmail.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					String emailMsg = "";
					// Check Internet connection
					if (!NetworkUtils.isNetworkAvailable(CustomerListActivity.this)) {
						// Without a network the tap does nothing; with one it opens the mail
						// chooser through sendEmail with an empty body.
						return;
					} else {
						CustomerListActivity.sendEmail(
								CustomerListActivity.this,
								new String[] { emailStr }, "Sending Email",
								"", emailMsg);
					}

				}
			});
		}

		customerAddress.setText(": " + address);
		customerCity.setText(": " + city);
		customerPincode.setText(": " + pincode);
		customerCreatedDate.setText(": " + sdf.format(date));

		builder.setPositiveButton("Edit", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{

				Iterator<Customer> iteratorCustomers = selectedCustomers
						.iterator();
				Customer selectedCustomer = null;

				while (iteratorCustomers.hasNext()) {
					selectedCustomer = iteratorCustomers.next();
				}

				Intent intent = new Intent(CustomerListActivity.this,
						CustomerEditActivity.class);
				// Request code 2 is used for the edit screen.
				intent.putExtra("customer_id", selectedCustomer.customerId);
				startActivityForResult(intent, 2);
				CustomerListActivity.this.editText.setText("");
			}
		});
		builder.setNegativeButton("Close", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				dialog.cancel();
			}
		});
		builder.show();

	}

	@Override
	public void onLoginSuccess(final Object data)
	{
		// Replays the stored action after login. Admin actions (1, 2, 3, 8, 10) check isLoggedIn
		// again and show a failure toast otherwise; the rest are replayed directly. For code 2,
		// data is the customer that confirmDelete passed to showLoginDialog.
		switch (pendingAction) {
		case 1:
			if (loginGate.isLoggedIn()) {
				// The user is a Authenticated Admin. Proceed
				showSummary();
			} else {
				MessageUtil.showToast(this, "Admin Login failed");
			}
			break;
		case 2:
			if (loginGate.isLoggedIn()) {
				// The user is a Authenticated Admin. Proceed
				confirmDelete((Customer) data);
			} else {
				MessageUtil.showToast(this, "Admin Login failed");
			}
			break;
		case 3:
			if (loginGate.isLoggedIn()) {
				// The user is a Authenticated Admin. Proceed
				changePin();
			} else {
				MessageUtil.showToast(this, "Admin Login failed");
			}
			break;
		case 4:
			showCustomerDetails();
			break;
		case 5:
			newCredit();
			break;
		case 6:
			newPayment();
			break;
		case 7:
			showTransactions();
			break;
		case 8:
			if (loginGate.isLoggedIn()) {
				// The user is a Authenticated Admin. Proceed
				showCashBalance();
			} else {
				MessageUtil.showToast(this, "Admin Login failed");
			}
			break;
		case 9:
			importCustomers();
			break;
		case 10:
			if (loginGate.isLoggedIn()) {
				// The user is a Authenticated Admin. Proceed
				restoreBackup();
			} else {
				MessageUtil.showToast(this, "Admin Login failed");
			}
			break;
		case 11:
			sendSmsToAll();
			break;
		default:
			break;
		}
		// Cleared after the replay, which itself set the code again, so no stale action is left
		// for the next login.
		this.pendingAction = 0;
	}

	@Override
	public void onLicenseSaved(Registration reg) {
		
	}
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in; it does not place the call, so
	 * CALL_PHONE is not needed on this path.
	 */
	protected void callCustomer()
	{
		Iterator<Customer> iteratorCustomers = selectedCustomers.iterator();

		Customer customer = null;
		while (iteratorCustomers.hasNext()) {
			customer = iteratorCustomers.next();
		}

		String phone = customer.mobileNumber;
		if (phone.equals("") || phone.toString().length() < 10) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Invalid Mobile Number!");
			builder.setMessage("Please enter a valid Mobile Number and try again.");
			builder.setNegativeButton("Close",
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(final DialogInterface dialog,
								final int which)
						{
							dialog.cancel();
						}
					});
			builder.show();
		} else {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			String uri = "tel:" + phone;
			intent.setData(Uri.parse(uri));
			startActivity(intent);
		}
	}

	/**
	 * Shows seven actions in the order customerActionListener expects. Labels depend on the type:
	 * customers get credit for/payment made by, vendors get credit from/payment to. For other
	 * types the first two labels stay empty. Names longer than 10 characters are cut to 10 plus
	 * "..".
	 */
	protected void showCustomerActions()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select");
		String action1 = "", action2 = "", name = "";
		/* Get the name of the selected customer */
		Iterator<Customer> iteratorCustomers = selectedCustomers.iterator();
		Customer selectedCustomer = null;

		while (iteratorCustomers.hasNext()) {
			selectedCustomer = iteratorCustomers.next();
		}
		name = selectedCustomer.customerName;
		if (name.length() > 10) {
			name = name.substring(0, 10) + "..";
		}
		int userType = selectedCustomer.typeOfUser;
		if(userType == 1){
			action1 = "New Credit for " + name;
			action2 = "Payment made by " + name;
		}else if(userType == 2){
			action1 = "New Credit from "+ name;
			action2 = "Payment to "+ name;
		}
		builder.setItems(new String[]{action1, action2, "View Transactions", name + "'s Info", "Call " + name, "Send SMS to " + name, "Send WhatsApp Message"}, customerActionListener);
		builder.setNegativeButton("Close", null);
		builder.create().show();
	}
	
	/**
	 * Items follow crashDumpListener: check registration, send crash dump, delete crash dump.
	 */
	protected void showSettingsDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select");
		final String checkRegistrationOption = "Check Registration";
		final String sendCrashDumpOption = "Send Crash dump";
		final String deleteCrashDumpOption = "Delete Crash dump";
		builder.setItems(new String[] { checkRegistrationOption, sendCrashDumpOption, deleteCrashDumpOption },
				crashDumpListener);

		builder.setNegativeButton("Close", null);
		builder.create().show();
	}

	/**
	 * Item order follows the cases in sortListener, whose indices map to the sortMode codes.
	 */
	protected void showSortDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Sort by");
		builder.setItems(new String[] { "Name", "Highest Credit", "Lowest Credit", "Last Credit Date",
				"Last Payment Date", "Earliest Registration Date", "Latest Registration Date" },
				sortListener);

		builder.setNegativeButton("Close", null);
		builder.create().show();
	}
	
	/**
	 * For customers it builds the itemized text, copies it to the clipboard and shows a dialog
	 * whose OK opens the chat. Vendors get the chat opened directly with no text. Other types do
	 * nothing after the number check.
	 */
	protected void sendWhatsApp()
	{
		Iterator<Customer> iteratorCustomers = selectedCustomers.iterator();

		Customer customer = null;
		while (iteratorCustomers.hasNext()) {
			customer = iteratorCustomers.next();
		}

		String phone = customer.mobileNumber;
		if (phone.equals("") || phone.toString().length() < 10) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Invalid Mobile Number!");
			builder.setMessage("Please enter a valid Mobile Number and try again.");
			builder.setNegativeButton("Close",
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(final DialogInterface dialog,
								final int which)
						{
							dialog.cancel();
						}
					});
			builder.show();
		} else {
			
			int userType = customer.typeOfUser;
			if(userType == 1){
				String message = buildSmsText(customer, registration, true);
				DialogHelper.copyToClipboard(this, message);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Information!");
				builder.setMessage("Data has been copied to clipboard.\nPlease PASTE(Long press) the data in WhatsApp to send");
				builder.setNegativeButton("OK",
						new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(final DialogInterface dialog,
									final int which)
							{
								WhatsAppSender.openChat(CustomerListActivity.this, phone);
							}
						});
				builder.show();
			}else if(userType == 2){
				WhatsAppSender.openChat(this, phone);
			}
		}
	}

	/**
	 * Zips backupFiles under the same-day name. On success it shows the path and copies it to the
	 * clipboard; on failure it shows a toast. Backup.txt is deleted either way.
	 */
	protected void saveBackup() throws CloneNotSupportedException
	{
		String backupDir = AppConfig.externalStorageDir + "/" + AppConfig.appFolderName + "/" + AppConfig.databaseFolder
				+ "/";

		String timeFormatStr = "dd_MMM_yy";
		SimpleDateFormat sdf = new SimpleDateFormat(timeFormatStr);
		Date date = new Date();
		// This local shadows the field, so a plain backup does not change the name an upload later
		// uses.
		String backupFileName = "CreditBook_" + registration.mobileNumber1 + "_"
				+ sdf.format(date) + ".zip";
		if (createZip(backupDir + backupFileName, backupFiles)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Backup Successful!");
			String message = "Please transfer backup file (" + backupDir + backupFileName + ") to your Computer\nUse 'Restore Backup' to restore your data ";
			DialogHelper.copyToClipboard(this, backupDir + backupFileName);
			
			builder.setMessage(message);
			builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					dialog.cancel();
				}
			});
			builder.show();
		} else {
			String message = "Export to " + backupDir + backupFileName
					+ " failed";
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		}

		/* Delete the Backup.txt */
		String datPath = backupDir + "Backup.txt";
		File fi = new File(datPath);
		if (fi.exists()) {
			fi.delete();
		}
	}

	/**
	 * Asks for a minimum pending amount and sends a Credit SMS to every
	 * customer at or above it
	 */
	public void showSmsToAllDialog()
	{
		try {
			
			LayoutInflater factory = LayoutInflater.from(this);
			final View view = factory.inflate(R.layout.sms_to_all_layout, null);

			AlertDialog.Builder textDialog = new AlertDialog.Builder(this);
			textDialog.setView(view);
			final TextView infoMsg = (TextView) view
					.findViewById(R.id.infoTextView);
			final EditText editText = (EditText) view
					.findViewById(R.id.bakiAmountText);
			textDialog.setTitle("SMS to All Customers");
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			editText.setText("0");
			infoMsg.setText("Do you want to send Credit SMS to Customers with Pending Credit");
			
			/* This is executed when you press the OK button */
			textDialog.setPositiveButton("Send", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					// Walks the currently loaded list; sendSmsToAll refuses in vendor mode, and
					// the typeOfUser 1 checks below also skip vendors.
					if (customers != null && customers.size() > 0) {
						for (Customer customer : customers) {
							
							double amount = (double) customer.amountPendingTillDate / 100 - (double)customer.amountPaidTillDate / 100;

							// The threshold is read again for each customer and parsed as a whole
							// number; an empty field means 0.
							String value = editText.getText().toString();
							double thresholdValue = 0.00;
							if (value.equals("") || value == null) {
								thresholdValue = 0.00;
							} else {
								thresholdValue = Integer.valueOf(value);
							}

							// A zero balance is sent only when it is strictly above the threshold,
							// so with the default 0 settled accounts are skipped. Other balances
							// use >=: with threshold 100, balances 150.00 and 100.00 are sent,
							// while 99.50 and -20.00 are not.
							if (amount == 0.00) {
								if (amount > thresholdValue && customer.typeOfUser == 1) {
									try {
										// Each call starts its own thread, so one thread runs per
										// matching customer.
										sendSms(customer, registration, false, null);
									} catch (final Exception e) {
										e.printStackTrace();
									}
								}
							} else {
								if (amount >= thresholdValue && customer.typeOfUser == 1) {
									try {
										sendSms(customer, registration, false, null);
									} catch (final Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					} else {
						String msg = "";
						if (AppState.active) {
							msg = "No Vendors are available";
						} else {
							msg = "No Customers are available";
						}
						MessageUtil.showToast(CustomerListActivity.this, msg);
					}
				}
			});

			/* This is executed when you press the Cancel button */
			textDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					/* User has cancelled the operation. Do nothing here */
					dialog.cancel();
				}
			});
			textDialog.create().show();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on a new thread. With initiateManualSms it opens the messaging app filled with the
	 * recipients and text; otherwise it sends the text directly through SmsSender. Results are
	 * reported through toasts posted to the UI thread.
	 */
	private void sendSms(final Customer selectedCustomer, final Registration registration, final boolean initiateManualSms, final SparseBooleanArray selections)
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				// Manual path: either one customer (selections null) or the list positions marked
				// in selections.
				if (initiateManualSms) {
					// Open the SMS app with the recipients and text filled in
					String recipients = "";
					String smsText;
					if (selectedCustomer != null && selections == null) {
						recipients = selectedCustomer.mobileNumber;

						if (recipients.equals("") || recipients.toString().length() < 10) {
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									MessageUtil.showToast(CustomerListActivity.this, selectedCustomer.customerName + " doesn't have a mobile number\nCannot send SMS");
								}
							});
							return;
						}
						smsText = buildSmsText(selectedCustomer, registration, false);
					} else {
						smsText = "";
					}
					if (selections != null) {
						// Walks selections from last to first; with three selected positions the
						// text comes out as number2;number1;number0. Keys are positions in the
						// current adapter.
						for (int i = selections.size() - 1; i >= 0; --i) {
							if (selections.valueAt(i)) {
								Customer customer = customerAdapter.getItem(selections.keyAt(i));
								if (i != selections.size() - 1) {
									recipients = recipients + ";";
								}
								recipients = recipients + customer.mobileNumber;
							}
						}
					}
					// VIEW with the mms-sms type and the address and sms_body extras opens the
					// messaging app filled in; nothing is sent until the user sends it.
					Intent i = new Intent("android.intent.action.VIEW");
					i.setType("vnd.android-dir/mms-sms");
					i.putExtra("address", recipients);
					i.putExtra("sms_body", smsText);
					startActivity(i);
				} else {
					// Send the SMS directly from the device
					String phone = selectedCustomer.mobileNumber;
					if (phone.equals("") || phone.toString().length() < 10) {
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								MessageUtil.showToast(CustomerListActivity.this, selectedCustomer.customerName + " doesn't have a mobile number\nCannot send SMS");
							}
						});
					} else {
						final String smsTextDirect = buildSmsText(selectedCustomer, registration, false);
						// The balance is worked out here for the success toast; it uses the same
						// hundredths conversion as the message text.
						double amount = ((double) selectedCustomer.amountPendingTillDate / 100) - ((double) selectedCustomer.amountPaidTillDate / 100);

						try {
							SmsStatusListener listener = new SmsStatusListener()
							{
								@Override
								public void onStatus(final byte status)
								{
									// The listener writes the shared field, which the UI-thread
									// runnable reads after sendSms returns.
									smsStatus = status;
								}
								
							};
							SmsSender sender = new SmsSender(CustomerListActivity.this, false);
							sender.setListener(listener);
							// A return of 0 means the send was started; then status 0 shows the
							// credit toast, 2 shows the SIM registration failure, and anything
							// else shows a generic failure.
							if (sender.sendSms(phone, smsTextDirect) == 0) {
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										if (smsStatus == 0) {
											String message = selectedCustomer.customerName + " Credit: " + String.format("%.2f", amount) + "/- SMS Sent";
											MessageUtil.showToast(CustomerListActivity.this, message);
										} else if (smsStatus == 2) {
											MessageUtil.showToast(CustomerListActivity.this, "SIM Card Registration Failed");
										} else {
											MessageUtil.showToast(CustomerListActivity.this, "SMS Sending Failed");
										}
									}
								});
							} else {
								MessageUtil.showToast(CustomerListActivity.this, "SMS Sending Failed");
							}
						} catch (final Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		t.start();
	}
	
	/**
	 * Generates the SMS text for this Customer based on the Business
	 * profile
	 * 
	 * @param customer
	 *            The Current Customer
	 * @param registration
	 *            The Current Business Profile
	 * @param itemized
	 *            Indicates whether the text is for WhatsApp (with the app
	 *            signature) or a plain SMS (limited to 160 characters when
	 *            possible)
	 * @return the text, or an empty string for vendors and settled accounts
	 */
	protected String buildSmsText(final Customer customer,
			final Registration registration, final boolean itemized)
	{
		// Vendors and zero balances give an empty string, since neither amount branch runs for
		// them.
		String smsText = "";
		String customerName = customer.customerName;

		double amount = (double) customer.amountPendingTillDate / 100 - (double)customer.amountPaidTillDate / 100;
		String bakiAmount = String.format("%.2f", amount);
		int userType = customer.typeOfUser;
		String labelAmount = "Credit";
		SimpleDateFormat sdf_date = new SimpleDateFormat("dd/MMM/yy");

		if(userType == 2){
			// Vendor
			return "";
		}else if (itemized) {
			// The last payment line is added only when that timestamp is not 0; the text ends with
			// the short business name and the powered-by line.
			if(amount > 0){
				
				if (customer.lastPaymentDate != 0) {
					smsText = "Dear " + customerName + ",\n" + "Pending "
							+ labelAmount + ": " + bakiAmount + "/-" + "\n"
							+ "Last " + "Payment" + " Date: " + sdf_date.format(customer.lastPaymentDate) + "\n";

				} else {
					smsText = "Dear " + customerName + ",\n" + "Pending "
							+ labelAmount + ": " + bakiAmount + "/-" + "\n";
				}
				smsText += (registration.shortName + "\n" + AppConfig.poweredByText());
			}else if(amount < 0){
				// The minus sign is removed from the formatted text, so "-300.00" becomes
				// "300.00".
				bakiAmount = bakiAmount.replace("-", "");
				smsText = "Dear " + customerName + ",\n" + "Your Prepaid Amount is " + bakiAmount + "/-\n"
						+ registration.shortName + "\n" + AppConfig.poweredByText();
			}
		} else {
			/* This is a continuous text message */
			if(amount > 0){
				
				// Plain SMS variant: adds the app name and the download link.
				if (customer.lastPaymentDate != 0) {
					smsText = "Dear " + customerName + ",\n" + "Pending "
							+ labelAmount + ": " + bakiAmount + "/-\n"
							+ "Last Payment Date: "
							+ sdf_date.format(customer.lastPaymentDate) + "\n"	+ registration.shortName + "\n"
							+ AppConfig.appName + "\n" + "https://download.example/app";
				} else {
					smsText = "Dear " + customerName + ",\n" + "Pending "
							+ labelAmount + ": " + bakiAmount + "/-\n"
							+ registration.shortName + "\n" + AppConfig.appName + "\n" + "https://download.example/app";
				}
				// 160 characters is one standard SMS segment; longer texts are rebuilt without the
				// last payment line and the link.
				if (smsText.length() > 160) {
					smsText = "Dear " + customerName + ",\n" + "Pending "
							+ labelAmount + ": " + bakiAmount + "/-\n"
							+ registration.shortName + "\n" + AppConfig.appName;
				}
			}else if(amount < 0){
				bakiAmount = bakiAmount.replace("-", "");
				smsText = "Dear " + customerName + ",\n" + "Your Prepaid Amount is " + bakiAmount + "/-\n"
						+ registration.shortName + "\n" + AppConfig.appName + "\n" + "https://download.example/app";
				// The same 160-character limit applies to the prepaid text, which then drops only
				// the link.
				if (smsText.length() > 160) {
					smsText = "Dear " + customerName + ",\n" + "Your Prepaid Amount is " + bakiAmount + "/-\n"
							+ registration.shortName + "\n" + AppConfig.appName;
				}
			}
			
		}
		return smsText;
	}

	/**
	 * Action code 2. The customer is passed to showLoginDialog so onLoginSuccess can replay the
	 * delete for the same customer. The confirm message depends on the type; other types get an
	 * empty message. Yes calls deleteCustomer.
	 */
	public void confirmDelete(final Customer customer)
	{
		this.pendingAction = 2;
		
		// Proceed to get AUTHENTICATION
		String adminPin = LicenseChecker.getAdminPin(this);
		if (adminPin != null && adminPin.length() > 0) {
			if (!loginGate.isLoggedIn()) {
				loginGate.showLoginDialog(this, customer);
				return;
			}
		}

		String msg = "";
		int userType = customer.typeOfUser;
		if(userType == 2){
			// Vendor
			msg = "Deleting Vendor '" + customer.customerName + "' will also delete the transactions. Confirm!";
		}else if(userType == 1){
			msg = "Deleting Customer '" + customer.customerName + "' will also delete the transactions. Confirm!";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Delete");
		builder.setMessage(msg);
		builder.setNegativeButton("No",
				new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(final DialogInterface dialog,
							final int which)
					{
						// Do nothing
					}
				});
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				deleteCustomer(customer);
			}

		});
		builder.show();
	}

	@Override
	protected void configure()
	{

		// Gives the base list activity the ids of the layout, the list, the search field and the
		// empty view, which it resolves into listView, editText and emptyView.
		layoutId = R.layout.customer_layout;
		listViewId = R.id.customer_layout_list;
		editTextId = R.id.searchText;
		emptyViewId = R.id.emptyText;
	}

	@Override
	protected boolean reload(boolean loadFromDatabase)
	{
		// Makes sure a registration DAO and the current registration exist; an SQL error is logged
		// and loading goes on.
		if(registrationDb == null){
			registrationDb = new RegistrationDao(this);
		}
		
		if (registrationDb != null) {
			try {
				// Get the current registration information
				if (registration == null) {
					registration = registrationDb.findRegistration("");
				}
			} catch (SQLException e) {
				Logger.log((byte)4, "Error opening Registration table");
				Logger.logException(e);
			}
		}
		
		// Loads customers and then rebuilds the drawer; the result is true when the list is not
		// empty.
		boolean listFilled = loadCustomers(loadFromDatabase);
		setupDrawer();
		return listFilled;
	}
	
	@Override
	public void onBackPressed()
	{
		// Two-step exit: a press with something to clear clears it; a press with nothing to clear
		// arms exitPending and shows a hint. The next press resets the login, shows the
		// interstitial and leaves.
		if (exitPending) {
			// Second press: leave the app
			loginGate.reset();
			interstitialAd.show();
			super.onBackPressed();
		} else {
			// isNothingToClear also does the clearing. When it returns false, clearSearchAndDrawer
			// runs as well and returns true, so backPressHandled ends true on both paths.
			backPressHandled = isNothingToClear();
			if (!backPressHandled) {
				backPressHandled = clearSearchAndDrawer();
			} else {
				exitPending = true;
				Toast.makeText(this, "Press back again to Exit", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void logoutAndFinish()
	{
		try {
			loginGate.reset();
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the search text, the crash dump zip and the drawer.
	 * @return true when there was nothing to clear
	 */
	private boolean isNothingToClear()
	{
		// Returns true only when the search was empty, no crash zip name was set and the drawer
		// was closed. Example: drawer open with an empty search closes the drawer and returns
		// false, so exit is not armed yet.
		boolean nothingCleared = false;
		if (this.editText.getText().toString().equals("")) {
			nothingCleared = true;
		} else {
			this.editText.setText("");
		}

		if (zipFileName.length() > 0) {
			File fi = new File(appDirPath + zipFileName);
			if (fi.exists()) {
				fi.delete();
			}
			// The name is cleared here, unlike in clearSearchAndDrawer, so the zip is counted only
			// once.
			zipFileName = "";
			nothingCleared = false;
		}

		// Handle back button based on drawer state
		boolean nothingToClear = false;
		if (this.drawerOpen) {
			closeDrawer();
		} else {
			nothingToClear = nothingCleared;
		}
		return nothingToClear;
	}
	
	/* ------------------------------- NET ---------------------------------- */
	
	/**
	 * Starts an FTP transfer
	 * @param source for an upload the local file, for a download the remote path
	 * @param destination for an upload the remote path, for a download the local folder
	 * @param mode 1 for upload, 2 for download
	 * @return false when no connection could be made or the mode is unknown
	 */
	private boolean startFtp(String source, String destination, byte mode){
		
		// Logs the direction: mode 2 is a download, mode 1 an upload, anything else is logged as
		// unknown.
		Logger.enqueue((byte)0, "\t->Starting FTP, file=" + source
				+ (mode == 2 ? " [DOWNLOAD]" : mode == 1 ? " [UPLOAD]" : " Unknown"));
		
		// The client is configured only when first created; later calls reuse it with the first
		// server fields.
		if(ftpClient == null){
			ftpClient = new FtpClient();
			ftpClient.setListener(this);
			ftpClient.configure(ftpHost, ftpUser, ftpPassword, ftpPort, this);
		}
		
		// When the connection fails, no transfer starts and the caller gets false.
		if(!ftpClient.connect()){
			return false;
		}
		
		if(mode == 2){
			// Download
			ftpClient.download(source, destination);
			return true;
		}
		if(mode == 1){
			// Upload
			ftpClient.uploadFile(source, destination);
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onUploadComplete(boolean success) {
		
		if(success){
			// Success with uploadNotified false shows the plain success toast. When it is true,
			// upload_file and the current time are written to prefs, and the toast appears only
			// when both commits succeed, after which the flag is cleared.
			if(!uploadNotified){
				// runOnUiThread posts the toast to the main thread whatever thread FtpClient calls
				// back on.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						MessageUtil.showToast(CustomerListActivity.this,
								backupFileName + " uploaded to " + AppConfig.appName + " Server Successfully");
					}
				});
			}else{
				Date now = new Date();
				if (prefs.edit().putInt("upload_file", 1).commit()
						&& prefs.edit().putLong("upload_date", now.getTime()).commit()) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							MessageUtil.showToast(CustomerListActivity.this,
									backupFileName + " uploaded to " + AppConfig.appName + " Server");
						}
					});
					uploadNotified = false;
				}
			}
		}else{
			// Failed
			// Notify the user
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					MessageUtil.showToast(CustomerListActivity.this,
							"Your file upload has failed!");
				}
			});
			// A failed upload shows a toast and clears the flag; the client is disconnected after
			// every outcome.
			uploadNotified = false;
		}
		ftpClient.disconnect();
	}

	@Override
	public void onDownloadComplete(boolean success)
	{
		if(success){
			MessageUtil.showToast(CustomerListActivity.this,
					"Downloaded Successfully");
		}else{
			MessageUtil.showToast(CustomerListActivity.this,
					"Failed to download backup file from the Server");
		}
		ftpClient.disconnect();
	}
	
	protected void sendCrashDump() throws CloneNotSupportedException
	{
		// Loads the registration fresh from the database rather than using the field.
		RegistrationDao registrationDb = new RegistrationDao(this);
		final Registration registration = registrationDb
				.findRegistration("");
		String timeFormatStr ="dd_MMM_yy";
		SimpleDateFormat sdf = new SimpleDateFormat(timeFormatStr);
		Date date = new Date();
		// Stored in the field, so the back-key clearing deletes this zip later; the name follows
		// CreditBook_Exception_<mobileNumber1>_<dd_MMM_yy>.zip.
		zipFileName = "CreditBook_Exception_"
				+ registration.mobileNumber1 + "_" + sdf.format(date)
				+ ".zip";
		String zipFilePath = appDirPath + zipFileName;
		if (createZip(zipFilePath, backupFiles)) {
			// Send the zip file as email attachment
			emailCrashDump(zipFilePath, "crashreports@example.com");
		} else {
			MessageUtil.showToast(CustomerListActivity.this, "Creating Zip File Failed");
		}
	}
	
	protected boolean createZip(String zipFileName, ArrayList<File> backupFiles) throws CloneNotSupportedException
	{
		try {
			// Builds an AES-256 encrypted, deflate-compressed zip with zip4j and adds every file
			// in one addFiles call with the same parameters. It returns true on success and false
			// only for ZipException.
			ZipFile zipFile = new ZipFile(zipFileName);

			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
			parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

		    // With encryption on, zip4j needs the method, key strength and password set before
		    // files are added.
		    parameters.setEncryptFiles(true);

		    parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
		    parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);

		    parameters.setPassword("<backup-zip-password>");
			
			zipFile.addFiles(backupFiles, parameters);
			return true;

		} catch (ZipException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public void emailCrashDump(final String attachmentPath, final String emailTo)
	{
		Registration registration = new RegistrationDao(this).findRegistration("");
		
		// The attachment name is the text after the last '/', used in the subject.
		String attachmentName = attachmentPath.substring(attachmentPath.lastIndexOf('/') + 1);
		
		String subject = "Crash Dump: " + registration.businessName + "(" + registration.mobileNumber1 + ") : " + attachmentName;
		
		String message = "Registration Id: " + registration.registrationId + "\n" + registration.businessName
				+ "(" + registration.shortName + ")" + "\n" + registration.address
				+ "\n" + "\n" + "\n" + "Mobile: " + registration.mobileNumber1;

		// The second mobile and the email are added to the body only when they are present.
		if (registration.mobileNumber2 != null
				&& registration.mobileNumber2.length() > 0) {
			message += "\nWhatsApp: " + registration.mobileNumber2;
		}
		if (registration.email != null && registration.email.length() > 0) {
			message += "\nEmail: " + registration.email;
		}

		message += "\n" + "\n" + AppConfig.appName + " " + AppConfig.appVersion;

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { emailTo });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

		File file = new File(attachmentPath);
		// The chooser opens only when the zip exists and can be read; otherwise nothing happens
		// and no message is shown.
		if (file.exists() && file.canRead()) {
			Uri uri = Uri.fromFile(file);
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(emailIntent, "Sending Email"));
		}
	}

	protected void showCustomerDetails()
	{
		// Action code 4. This is gated by the user PIN; onLoginSuccess replays it and it then
		// shows the details dialog.
		this.pendingAction = 4;
		String userPin = LicenseChecker.getUserPin(this);
		if (userPin != null && userPin.length() > 0) {
			if (!loginGate.isAuthenticated()) {
				loginGate.showLoginDialog(this, null);
				return;
			}
		}
		showCustomerInfo();
	}

}
