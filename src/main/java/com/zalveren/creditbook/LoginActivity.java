/*
 * Shows the PIN login screen. setupViews registers this activity as AppState's context and as the
 * LoginManager's watcher, so a PIN that verifyPin accepts comes back to onLoginSuccess, which
 * clears the session and opens CustomerListActivity. A launchCount in the 'LOGIN_PIN' preferences
 * limits the default-credentials hint to the first launch that finds a stored registration. The
 * registration is looked up once and cached in a field that loadRegistration and
 * showHintOnFirstLaunch share.
 */
package com.zalveren.creditbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import app.crash.CrashReporter;
import app.log.Logger;
import app.util.FontUtil;
import app.util.LicenseChecker;
import app.util.MessageUtil;
import app.util.SessionUtil;
import com.zalveren.creditbook.dao.RegistrationDao;
import com.zalveren.creditbook.model.Registration;

public class LoginActivity extends Activity implements View.OnClickListener,  TextWatcher, LoginWatcher {
    private TextInputEditText userIdInput;
    private TextView appNameView = null;
    private SharedPreferences loginPrefs = null;
    private RegistrationDao dbHelper = null;
    private Registration registration = null;
    private LoginManager loginManager = null;
    private LoginWatcher loginWatcher = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    /**
     * Clears the empty-PIN error set by attemptLogin once the user types.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (userIdInput.getText().toString().length() > 0) {
            userIdInput.setError(null);
        }
    }

    /**
     * Increments launchCount while it is below 2, and shows the hint only if both stored PINs
     * still equal the defaults. It is called only when launchCount is 0, so the first run moves
     * the count from 0 to 1 and later runs skip it. With changed PINs the count still rises, but
     * no dialog appears.
     */
    private void showHintOnFirstLaunch() {
        if (dbHelper == null) {
            dbHelper = new RegistrationDao(this);
        }
        if (dbHelper != null) {
            try {
                if (registration == null) {
                    registration = dbHelper.findRegistration("");
                }
            }
            catch (SQLException ex) {
                Logger.log((byte) 4, "Error opening Regsitration table");
                Logger.logException(ex);
            }
        }
        if (registration != null) {
            loginPrefs = this.getSharedPreferences("LOGIN_PIN", this.MODE_PRIVATE);
            int launchCount = loginPrefs.getInt("launchCount", 0);
            if (launchCount < 2) {
                SharedPreferences.Editor editor = loginPrefs.edit();
                editor.putInt("launchCount", launchCount + 1);
                editor.apply();
                if(LicenseChecker.getAdminPin(this).equals("7890") &&
                        LicenseChecker.getUserPin(this).equals("9999"))
                    showCredentialsHint();
            }
        }
    }

    /**
     * Uses the application context, unlike showHintOnFirstLaunch. It queries only while
     * registration is still null, so later callers reuse this result.
     */
    private void loadRegistration() {
        if (dbHelper == null) {
            dbHelper = new RegistrationDao(getApplicationContext());
        }
        if (dbHelper != null && registration == null) {
            registration = dbHelper.findRegistration("");
        }
    }

    private void installCrashHandler()
    {
        // Replaces the process-wide default handler, so uncaught exceptions on any thread without
        // its own handler go to CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
    }

    private void attemptLogin() {
        String pin = userIdInput.getText().toString();
        if (pin.isEmpty()) {
            userIdInput.setError("Please enter your User Id");
            return;
        }
        // The watcher is read back from LoginManager on each attempt; setupViews set it to this
        // activity.
        loginWatcher = loginManager.getLoginWatcher();
        // A correct PIN with no watcher shows the missing-watcher message and then the failure
        // message too, since only the success path returns.
        if(loginManager.verifyPin(this, pin)) {
            if(loginWatcher != null) {
                loginWatcher.onLoginSuccess(null);
                return;
            }
            else {
                MessageUtil.show(this, "No Login Watcher defined");
            }
        }
        MessageUtil.show(this, "Login FAILED");
    }

    private void showCredentialsHint() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        String title, message;
        title = "Info";
        message = "Your 'ADMIN' password is '7890' and 'USER' password is '9999'.\n" +
                "Please change the password in 'Change PIN' menu.";
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setNegativeButton("Close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        dialogBuilder.show();
    }

    protected void setupViews() {
        setContentView(R.layout.activity_login);
        AppState.setContext(this);
        userIdInput = findViewById(R.id.userPinTxt);
        appNameView = findViewById(R.id.lbl_app_name);
        loginPrefs = this.getSharedPreferences("LOGIN_PIN", this.MODE_PRIVATE);
        int launchCount = loginPrefs.getInt("launchCount", 0);

        loadRegistration();

        if (registration != null && launchCount < 1) {
            showHintOnFirstLaunch();
        }
        Typeface tf = FontUtil.load("fonts/century_gothic.ttf", this);
        if(tf != null) {
            appNameView.setTypeface(tf);
        }
        userIdInput.setTypeface(Typeface.SANS_SERIF);
        userIdInput.addTextChangedListener(this);
        installCrashHandler();
        Button loginButton = findViewById(R.id.login);
        loginButton.setOnClickListener(this);
        // setupViews must run before any login click, because attemptLogin uses the loginManager
        // assigned here.
        loginManager = AppState.getLoginManager();
        loginManager.setLoginWatcher(this);
    }

    @Override
    public void onClick(View button) {
        if (button.getId() == R.id.login) {
            attemptLogin();
        }
    }

    @Override
    public void onLoginSuccess(Object data) {
        // The session is cleared before the customer list starts, and finish removes this screen
        // from the back stack.
        SessionUtil.clearSession(this);
        Intent intent = new Intent(this, CustomerListActivity.class);
        startActivity(intent);
        finish();
    }
}
