/*
 * Runs the first-launch registration screen. On creation it installs a crash reporter, binds the
 * form, fills in the installation time and at once sends a device-only license lookup with code 3.
 * The license callbacks then set the mode. onLicenseSaved loads an existing registration, locks
 * the fields and sets formMode 3, so Save inserts that record into the local database. showError
 * with code 3 sets formMode 1, so Save goes through validation and saveData, which builds a full
 * Registration from the fields and sends it with code 1. The status dialog finishes with result
 * 102, while back and resetForm finish with 101.
 */
package com.zalveren.creditbook;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ui.BaseFormActivity;
import app.license.callback.LicenseCallback;
import app.crash.CrashReporter;
import app.license.LicenseHandler;
import app.security.DeviceInfo;
import app.common.util.ErrorDialog;
import app.util.FontUtil;
import app.common.util.IntentUtil;
import app.util.LicenseChecker;
import app.log.Logger;

import com.zalveren.appcontext.AppContext;
import com.zalveren.creditbook.dao.RegistrationDao;
import com.zalveren.creditbook.model.Registration;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RegistrationEditActivity extends BaseFormActivity
        implements TextWatcher, View.OnClickListener, LicenseCallback{

    /**
     * Created lazily, only in insertRegistration, and closed in onDestroy, so it stays null until
     * Save is pressed in formMode 3.
     */
    private RegistrationDao database = null;
    /**
     * Shared between the callbacks: onLicenseSaved replaces it with the server's record, saveData
     * creates or fills it, and insertRegistration stores it.
     */
    private Registration registration = null;
    private EditText txtResellerCode = null;
    private EditText txtBusinessName = null;
    private EditText txtContactPerson = null;
    private EditText txtMobileNumber1 = null;
    private EditText txtEmail = null;
    private EditText txtInstallationDate = null;
    private EditText txtState = null;
    private EditText txtCountry = null;

    /**
     * The start-up lookup uses 3 as its request and item code, so a failure comes back to the
     * itemId 3 branch of showError. If buildRegistration returns null, an empty Registration is
     * sent instead so the request still goes out, and any exception is only printed.
     */
    private void sendRegistrationRequest() {
        try {
            Registration registration = buildRegistration();
            if (registration == null) {
                registration = new Registration();
            }
            JSONObject request = Registration.toRow(registration);
            LicenseHandler handler = new LicenseHandler(this, this, registration, 3, 3);
            handler.sendRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills only the device fields: IMEI, maker, model, app id and the device JSON, with the
     * second IMEI left empty. Returns null on any exception, including a failure reading the IMEI.
     */
    private Registration buildRegistration(){
        Registration registration = null;
        try {
            String IMEI = DeviceInfo.getImei(this);
            String phoneCompany = Build.MANUFACTURER;
            String model = Build.MODEL;

            registration = new Registration();
            registration.imei1 = IMEI;
            registration.imei2 = "";
            registration.phoneCompany = phoneCompany;
            registration.model = model;
            registration.applicationId = AppConfig.APP_ID;
            registration.installationHistory = buildDeviceInfo();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return registration;
    }

    private void initViews(){
        this.setContentView(R.layout.activity_registration_edit);
        AppContext.initContext(this);

        getSupportActionBar().hide();

        this.txtResellerCode = this.findViewById(R.id.txt_reseller_code);
        this.txtBusinessName = this.findViewById(R.id.txt_business_name);
        this.txtContactPerson = this.findViewById(R.id.txt_contact_person);
        this.txtMobileNumber1 = this.findViewById(R.id.txt_mobile_number_1);
        this.txtEmail = this.findViewById(R.id.txt_email);
        this.txtInstallationDate = this.findViewById(R.id.txt_installation_date);
        this.txtState = this.findViewById(R.id.txt_state);
        this.txtCountry = this.findViewById(R.id.txt_country);

        // The reseller code and installation date get no watcher because the code below fills
        // them.
        txtBusinessName.addTextChangedListener(this);
        txtContactPerson.addTextChangedListener(this);
        txtMobileNumber1.addTextChangedListener(this);
        txtEmail.addTextChangedListener(this);
        txtState.addTextChangedListener(this);
        txtCountry.addTextChangedListener(this);

        String appVersionName = String.format("v%s", AppConfig.appVersion);
        TextView lblAppVersion = this.findViewById(R.id.lblAppVersion);
        lblAppVersion.setText(appVersionName);

        Button cmdSave = this.findViewById(R.id.save_button);
        cmdSave.setOnClickListener(this);

        String appName = this.getString(R.string.app_name);
        // If the font fails to load the result is null, and the label keeps its default typeface.
        Typeface font = FontUtil.load("fonts/century_gothic.ttf", this);
        TextView lblAppName = this.findViewById(R.id.lblAppName);
        if (font != null) {
            lblAppName.setTypeface(font);
        }
        lblAppName.setText(appName);

        // saveData reads the reseller code back from this field when it builds the request.
        this.txtResellerCode.setText("DM0618");
        setInstallationDate();
        // This must come after the views are bound, because the license callbacks write to those
        // field views.
        sendRegistrationRequest();
    }

    private void setupCrashHandler(){
        // Replaces the process-wide default handler, so from here on uncaught exceptions on any
        // thread go to CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
    }

    /**
     * Reached only in formMode 3, after onLicenseSaved has set registration. A return value of 0
     * leads to the welcome dialog. Any other value is logged at level 4 and no dialog is shown, so
     * the screen stays open.
     */
    private void insertRegistration(){
        if(database==null){
            database = new RegistrationDao(this);
        }

        long pk = database.insertRegistration(registration);
        if(pk==0){
            String message = "Welcome back " + registration.contactPerson + "! ";
            showStatusDialog(message);
        }
        else{
            String message = "Registration Failed : Database insert failed";
            Logger.log((byte) 4, message);
        }
    }

    /**
     * Writes the two default PIN entries to the LOGIN_PIN preferences before the dialog appears;
     * apply() saves them asynchronously. Tapping outside does not dismiss the dialog, and Close
     * returns result 102 and finishes.
     */
    private void showStatusDialog(String message){
        SharedPreferences preferences = this.getSharedPreferences("LOGIN_PIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = preferences.edit();
        e.putString("ADMIN_PIN", "7890");
        e.putString("USER_PIN", "9999");
        e.apply();


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // When showMessage passes an empty message, only this close-and-reopen instruction is
        // shown.
        message = message + "Please close and open your " + AppConfig.appName;
        String title = "Registration Status";
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(102);
                finish();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Uses 1 as the code for a registration request, which matches itemId 1 in getDialogMessage.
     */
    private void sendRequest(JSONObject request) {
        LicenseHandler handler = new LicenseHandler(this, this, registration, 1, 1);
        handler.sendRequest(request);
    }

    private void setInstallationDate(){
        Calendar calendar = Calendar.getInstance();
        // The pattern gives the day, short month name, four-digit year and 12-hour time with an
        // AM/PM marker. saveData parses the field with the same pattern and the default locale, so
        // the text must stay in this form.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy hh:mm:ss aa", Locale.getDefault());
        String instDate = dateFormat.format(calendar.getTime());
        this.txtInstallationDate.setText(instDate);
    }

    @Override
    protected void resetForm() {
        // 101 marks a cancelled registration, while the status dialog uses 102.
        this.setResult(101);
        this.finish();
    }

    @Override
    protected String getDialogMessage() {
        String message = "";
        // Any code other than 1 or 2 gives an empty message.
        if (this.itemId==1){
            message = "Do you want to Register?";
        }
        else if(this.itemId==2){
            message = "Do you want to cancel?";
        }
        return message;
    }

    @Override
    protected String getDialogTitle() {
        return AppConfig.appName + " Registration";
    }

    @Override
    protected void saveData() {
        try{
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy hh:mm:ss aa", Locale.getDefault());
            // If the field text no longer matches the pattern, parse throws, the catch below only
            // prints it, and no request is sent.
            Date instDate = dateFormat.parse(this.txtInstallationDate.getText().toString().trim());
            String IMEI = DeviceInfo.getImei(this);
            String phoneCompany = Build.MANUFACTURER;
            String model = Build.MODEL;

            if(this.registration == null){
                this.registration = new Registration();
            }

            String resellerCode = this.txtResellerCode.getText().toString().trim();
            String contactPerson = this.txtContactPerson.getText().toString().trim();
            String mobile = this.txtMobileNumber1.getText().toString().trim();
            String email = this.txtEmail.getText().toString().trim();
            String businessName = this.txtBusinessName.getText().toString().trim();

            Registration registrationNew = this.registration;
            // Values that have no form input are reset to empty or zero on every save. State and
            // country are sent empty even though those views exist.
            registrationNew.resellerId = 0;
            registrationNew.resellerCode = resellerCode;
            registrationNew.businessName = businessName;
            registrationNew.shortName = "";
            registrationNew.contactPerson = contactPerson;
            registrationNew.mobileNumber1 = mobile;
            registrationNew.mobileNumber2 = "";
            registrationNew.email = email;
            registrationNew.address = "";
            registrationNew.state = "";
            registrationNew.country = "";
            registrationNew.longitude = 0.0F;
            registrationNew.latitude = 0.0F;
            registrationNew.installationDate = instDate.getTime();
            registrationNew.serverInstallationDate = 0L;
            registrationNew.subscriptionExpiryDate = 0L;
            registrationNew.imei1 = IMEI;
            registrationNew.imei2 = "";
            registrationNew.phoneCompany = phoneCompany;
            registrationNew.model = model;
            registrationNew.applicationId = AppConfig.APP_ID;
            // The version code is derived from the version name string by LicenseChecker.
            int version = LicenseChecker.versionCode(AppConfig.appVersion);
            registrationNew.versionInstalled = version;
            registrationNew.registrationStatus = 0;
            registrationNew.installationHistory = buildDeviceInfo();
            registrationNew.additionalInfo = "";
            registrationNew.featuresEnabled = "";
            registrationNew.nextCommand = "";
            registrationNew.lastCommandExecutionDate = 0L;
            registrationNew.commandActive = 0;

            this.registration = registrationNew;
            // Sent with code 1, so an error for this request reaches showError with itemId 1 and
            // is shown through ErrorDialog.
            JSONObject row = Registration.toRow(this.registration);
            sendRequest(row);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected boolean validateForm() {
        // Checks run in this order and stop at the first field that fails.
        if (!requireField(this.txtBusinessName, "Please enter Business name")) {
            return false;
        }
        if (!requireField(this.txtContactPerson, "Please enter Name")) {
            return false;
        }
        if (!requireField(this.txtMobileNumber1, "Please enter Mobile number")) {
            return false;
        }
        if (!requireField(this.txtEmail, "Please enter Email")) {
            return false;
        }
        // The format check runs only after requireField has passed for the email.
        if(!IntentUtil.isValidEmail(this.txtEmail.getText().toString())){
            this.txtEmail.setError("Please enter a valid email");
            this.txtEmail.setFocusable(true);
            this.txtEmail.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Builds a device snapshot as JSON text, stamped with the current time in the same pattern as
     * the installation date. If a put fails, it is logged and the JSON built so far is still
     * returned, so the result is never null.
     */
    public String buildDeviceInfo(){
        JSONObject device = new JSONObject();
        try{
            Date currentDate = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy hh:mm:ss aa", Locale.getDefault());
            String strDate = dateFormat.format(currentDate);
            device.put("app_name", AppConfig.appName);
            device.put("app_id", AppConfig.APP_ID);
            device.put("app_version", AppConfig.appVersion);
            device.put("device", Build.MANUFACTURER);
            device.put("brand", Build.BRAND);
            device.put("model", Build.MODEL);
            device.put("android", Build.VERSION.RELEASE);
            device.put("date", strDate);
        }
        catch(Exception e){
            Logger.logException(e);
        }
        return device.toString();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every edit of any watched field and rechecks all six fields, not just the one
        // edited.
        refreshFieldErrors();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    protected void refreshFieldErrors() {
        clearErrorIfFilled(this.txtBusinessName);
        clearErrorIfFilled(this.txtContactPerson);
        clearErrorIfFilled(this.txtMobileNumber1);
        clearErrorIfFilled(this.txtEmail);
        clearErrorIfFilled(this.txtState);
        clearErrorIfFilled(this.txtCountry);
    }

    @Override
    public void showError(String message, int itemId) {
        // Code 3 comes from the start-up lookup, so the form stays a new registration and the
        // installation time is refreshed. The next id is set only when database and registration
        // are both non-null, and database is created only in insertRegistration.
        if(itemId==3){
            // No existing license: fall back to a fresh registration form
            this.formMode = 1;
            if(this.database!=null && this.registration!=null){
                this.registration.registrationId = this.database.aggregate("max", "registration_id", "") + 1;
            }
            setInstallationDate();
        }
        else{
            // Other codes, including 1 from saveData, show the message in an error dialog and
            // leave the form unchanged.
            ErrorDialog.show(this, message);
        }
    }

    @Override
    public void showMessage(String title, int itemId) {
        // The title is ignored, so the dialog shows only the reopen instruction.
        showStatusDialog("");
    }

    @Override
    public void onLicenseSaved(Registration registration) {
        try {
            // Existing license found: lock the fields and let the user sign in
            this.formMode = 3;

            this.registration = registration;
            this.txtBusinessName.setText(registration.businessName);
            this.txtBusinessName.setEnabled(false);
            this.txtBusinessName.setFocusable(false);
            this.txtContactPerson.setText(registration.contactPerson);
            this.txtContactPerson.setEnabled(false);
            this.txtContactPerson.setFocusable(false);
            this.txtMobileNumber1.setText(registration.mobileNumber1);
            this.txtMobileNumber1.setEnabled(false);
            this.txtMobileNumber1.setFocusable(false);
            this.txtEmail.setText(registration.email);
            this.txtEmail.setEnabled(false);
            this.txtEmail.setFocusable(false);

            Button button = this.findViewById(R.id.save_button);
            // onClick routes the relabelled button by formMode 3, not by its text.
            button.setText("Sign In");
        }
        catch(Exception e){
            Logger.logException(e);
        }
    }

    @Override
    public void onBackPressed(){
        // resetForm already finishes with result 101, and super then runs the default back
        // handling.
        this.resetForm();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.save_button){
            // formMode 3 is set only in onLicenseSaved.
            if (this.formMode == 3) {
                insertRegistration();
            }
            else {
                // Sets the code that getDialogMessage reads before onClickAdd is called.
                this.itemId = 1;
                this.onClickAdd(v);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupCrashHandler();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Only set if insertRegistration ran, so the close is guarded.
        if(this.database != null) {
            database.close();
            this.database = null;
        }
        super.onDestroy();
    }
}
