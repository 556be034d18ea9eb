package app.security;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The device identity stored with the registration and compared by SubscriptionChecker.
 */
public class DeviceInfo {

    /**
     * The IMEI from TelephonyManager. Where it cannot be read (no READ_PHONE_STATE grant, no
     * telephony, or Android 10+ which keeps it from ordinary apps) the Settings.Secure ANDROID_ID
     * is used instead. Never null: "" when neither is available.
     */
    public static String getImei(Context context) {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
            }
        } catch (SecurityException e) {
            imei = null;
        }
        if (imei == null || imei.length() == 0) {
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return imei == null ? "" : imei;
    }
}
