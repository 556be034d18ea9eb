/*
 * Classifies the connection as "wifi", "mobileData" or "noNetwork". isNetworkAvailable turns that
 * into a yes/no answer and shows the user a message when there is no network.
 */
package app.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.util.MessageUtil;

public class NetworkUtils {
	public static boolean isNetworkAvailable(Activity context) {
        String status = getNetworkType(context);
        if (status.equals("noNetwork")) {
            MessageUtil.show(context, "Please enable Network Connection and continue");
            return false;
        }
        return true;
    }
    
    public static String getNetworkType(Activity context) {
    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        String status;
        // Wi-Fi is checked first, so with both connected the result is "wifi"; other network
        // types, such as Ethernet, count as "noNetwork".
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            status = "wifi";
        } else if (mobileNetwork != null && mobileNetwork.isConnected()) {
            status = "mobileData";
        } else {
            status = "noNetwork";
        }
        return status;
    }
}
