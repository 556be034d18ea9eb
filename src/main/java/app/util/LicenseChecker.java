package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalveren.creditbook.model.Registration;

import java.util.Date;

/**
 * The login PINs kept in the "LOGIN_PIN" preferences, and the licence expiry check.
 */
public class LicenseChecker {
    private static final String PREFS_NAME = "LOGIN_PIN";
    /** The PINs RegistrationEditActivity stores at registration, until changed via 'Change PIN'. */
    private static final String DEFAULT_ADMIN_PIN = "7890";
    private static final String DEFAULT_USER_PIN = "9999";

    public static String getAdminPin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("ADMIN_PIN", DEFAULT_ADMIN_PIN);
    }

    public static String getUserPin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("USER_PIN", DEFAULT_USER_PIN);
    }

    /**
     * Each dot-separated part takes two decimal digits, so "1.03.10" gives 10310 (the manifest's
     * versionCode for versionName 1.03.10).
     */
    public static int versionCode(String version) {
        int code = 0;
        for (String part : version.trim().split("\\.")) {
            code = code * 100 + Integer.parseInt(part);
        }
        return code;
    }

    /**
     * Valid while the stored expiry instant has not passed, or when the expiry is -99 (a
     * permanently registered copy), as AboutUsActivity reads it. No registration is not valid.
     */
    public static boolean isValid(Registration registration) {
        if (registration == null) {
            return false;
        }
        if (registration.subscriptionExpiryDate == -99L) {
            return true;
        }
        return registration.subscriptionExpiryDate - new Date().getTime() >= 0;
    }
}
