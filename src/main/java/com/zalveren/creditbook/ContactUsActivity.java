/*
 * Shows the Contact Us screen: setupViews fills the labels with the app name, the version, fixed
 * contact details and a marketing line from the stored Registration. Tapping the mobile or email
 * label passes that label's current text to the dialer or to a send chooser through onClick.
 */
package com.zalveren.creditbook;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.util.FontUtil;
import com.zalveren.creditbook.dao.RegistrationDao;
import com.zalveren.creditbook.model.Registration;

public class ContactUsActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView mobileView = null;
    private TextView emailView = null;
    private TextView appNameView = null;
    private TextView appVersionDetailsView = null;
    private TextView marketedByView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    /**
     * Parses the registration's additionalInfo as JSON and returns its marketing_info string, or
     * an empty string when no registration exists. Any failure, such as additionalInfo not being
     * valid JSON or lacking that key, is printed and yields null. setupViews leaves the label
     * untouched for both null and empty results.
     */
    private String getMarketingInfo() {
        String info = "";
        try {
            RegistrationDao dbHelper = new RegistrationDao(this);
            Registration reg = dbHelper.findRegistration("");
            if(reg != null) {
                org.json.JSONObject obj = new org.json.JSONObject(reg.additionalInfo);
                info = obj.getString("marketing_info");
            }
            return info;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private void setupViews()
    {
        setContentView(R.layout.activity_contact_us);
        ActionBar bar = getSupportActionBar();
        if(bar != null) {
            bar.hide();
        }
        appNameView = findViewById(R.id.lblAppName);
        appVersionDetailsView = findViewById(R.id.lblAppVersionDetails);
        emailView = findViewById(R.id.lblEmail);
        mobileView = findViewById(R.id.lblMobile);
        marketedByView = findViewById(R.id.lblMarketedBy);

        mobileView.setOnClickListener(this);
        emailView.setOnClickListener(this);

        String appVersion = "Version " + AppConfig.appVersion;
        String appName = this.getString(R.string.app_display_name);
        String marketedInfo  = getMarketingInfo();

        Typeface tf = FontUtil.load("fonts/century_gothic.ttf", this);
        if(tf != null) {
            appNameView.setTypeface(tf);
        }
        appNameView.setText(appName);
        appVersionDetailsView.setText(appVersion);
        emailView.setText("info@company.example");
        mobileView.setText("+910000000000");

        if(marketedInfo != null && marketedInfo.length() > 0) {
            marketedByView.setText(marketedInfo);
        }
    }

    private void sendEmail()
    {
        // The recipient is read back from the label, so changing the displayed text changes where
        // the mail is addressed.
        String toEmail = emailView.getText().toString();
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmail});
        email.putExtra(Intent.EXTRA_SUBJECT, "");
        email.putExtra(Intent.EXTRA_TEXT, "");
        // The chooser lets the user pick among installed apps that accept ACTION_SEND with
        // text/plain.
        startActivity(Intent.createChooser(email, ""));
    }

    private void dialMobile()
    {
        String mobileNo = mobileView.getText().toString();
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel",mobileNo,null));
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Only the mobile and email labels register this listener in setupViews.
        switch(viewId) {
            case R.id.lblMobile:
                dialMobile();
                break;
            case R.id.lblEmail:
                sendEmail();
                break;

        }
    }
}
