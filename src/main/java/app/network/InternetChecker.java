/*
 * Reports whether the device has an active network that is both available and connected, and logs
 * a line when it does not.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

public class InternetChecker {

    public static boolean isInternetAvailable(Context context){//for checking the availability of Network..
        boolean isInternetConneted = false;
    	ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
        // The null check comes first, so the other calls only run when an active network exists.
        if(connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isAvailable() && connMgr.getActiveNetworkInfo().isConnected() ){
        	connMgr.getActiveNetworkInfo().getType();//Network type {For WiFi =1   and For MOBILE = 0 }, not used
            isInternetConneted = true;
        }
        else Log.v("Internet","Internet Connection Not Present");
        
        return isInternetConneted;
        
    }
}
