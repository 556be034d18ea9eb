/*
 * Shows the About screen: setupViews inflates the layout, hides the action bar, and fills the
 * labels with the version from AppConfig, the login role from AppState's LoginManager, and a
 * license line that getLicenseStatus derives from the stored Registration. Tapping the contact
 * label opens ContactUsActivity through onClick. The license label keeps its layout text whenever
 * getLicenseStatus returns null or an empty string.
 */
package com.zalveren.creditbook;

import android.content.Intent;
import android.database.SQLException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.log.Logger;
import app.util.FontUtil;
import com.zalveren.creditbook.dao.RegistrationDao;
import com.zalveren.creditbook.model.Registration;

import java.util.Date;

public class AboutUsActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView activationMsgView = null;
    private TextView allRightsView = null;
    private TextView appVersionView = null;
    private TextView contactUsView = null;
    private TextView loggedInUserView = null;
    private TextView applicationNameView = null;
    private TextView copyRightsView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Compares the registration's subscriptionExpiryDate, in milliseconds, with the current time.
     * A SQLException from the lookup is logged and leaves reg null; the dereference that follows
     * then throws, the outer catch prints it, and null is returned.
     */
    private String getLicenseStatus()
    {
        try {
            RegistrationDao dbHelper = new RegistrationDao(this);
            Registration reg = null;
            try {
                reg = dbHelper.findRegistration("");
            }catch (SQLException ex) {
                Logger.log((byte) 4, "Error opening Registration table");
                Logger.logException(ex);
            }
            Date today = new Date();
            long diff =  reg.subscriptionExpiryDate - today.getTime();
            // -99 marks a permanently registered copy
            if(reg.subscriptionExpiryDate == -99L) {
                return AppConfig.appName + " is Registered";
            }

            // A date already in the past gives a negative diff, so this block is skipped and the
            // method returns null.
            if(diff >= 0)
            {
                // Whole days are truncated and the display adds one. For example, 2.5 days
                // remaining gives daysLeft 2 and shows '3 days left', while anything under 24
                // hours gives 0 and 'Expires today'.
                long daysLeft =  diff / (1000 * 60 * 60 * 24);
                if (daysLeft >= 1) {
                    return "License: " + (daysLeft + 1) + " days left";
                }
                else if (daysLeft <= 0) {
                    return "License: Expires today";
                }
                return "License: ";
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private void setupViews()
    {
        setContentView(R.layout.activity_about_us);
        ActionBar bar = getSupportActionBar();
        if(bar != null) {
            bar.hide();
        }
        activationMsgView = findViewById(R.id.lblActivationMsg);
        allRightsView = findViewById(R.id.lblAllRights);
        appVersionView = findViewById(R.id.lblAppVersion);
        contactUsView = findViewById(R.id.lblContactUs);
        loggedInUserView = findViewById(R.id.lblLoggedInUser);
        applicationNameView = findViewById(R.id.lblApplicationName);
        copyRightsView = findViewById(R.id.lblCopyRights);
        contactUsView.setOnClickListener(this);

        String appVersion = "Version " + AppConfig.appVersion;
        String appName = this.getString(R.string.app_display_name);
        String loggedInAs = "";
        // Admin is shown when isLoggedIn holds, and User when only isAuthenticated does. With no
        // LoginManager, or neither state, the label stays empty.
        LoginManager loginManager = AppState.getLoginManager();
        if(loginManager != null) {
            if(loginManager.isLoggedIn())
                loggedInAs = "Admin";
            else if(loginManager.isAuthenticated())
                loggedInAs = "User";
        }
        String licenseMsg  = getLicenseStatus();
        copyRightsView.setText("2015-2020 ©Sample Corp");
        allRightsView.setText("All rights reserved.");
        // append adds to whatever text the layout already holds, unlike the setText calls around
        // it.
        appVersionView.append(appVersion);
        contactUsView.setText("Contact Us");
        Typeface tf = FontUtil.load("fonts/century_gothic.ttf", this);
        if(tf != null) {
            applicationNameView.setTypeface(tf);
        }
        applicationNameView.setText(appName);
        loggedInUserView.setText(loggedInAs);
        if(licenseMsg != null && licenseMsg.length() > 0) {
            activationMsgView.setText(licenseMsg);
        }
    }

    private void openContactUs()
    {
        Intent intent =  new Intent(this, ContactUsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // Only the contact label registers this listener, so this is the only action.
        if(view.getId() == R.id.lblContactUs) {
            openContactUs();
        }
    }
}
