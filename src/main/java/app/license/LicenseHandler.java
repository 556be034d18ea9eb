/*
 * Sends registration data to the license server and acts on its JSON reply by updating local
 * storage or calling back the UI. sendRequest posts the data through NetworkTask with this object
 * as listener, and onResult passes a 200 JSON reply to handleResponse. handleResponse either
 * reports an error, hands a fetched registration straight to the callback, or fills in the held
 * license and saves it through saveLicense. mode picks insert (1) or update (2) and the progress
 * text; action is sent to the server and steers how the reply is handled.
 */
package app.license;

import android.app.Activity;

import app.log.Logger;
import app.network.NetworkTask;
import app.util.ErrorMessages;

import com.zalveren.creditbook.AppConfig;
import com.zalveren.creditbook.dao.RegistrationDao;
import com.zalveren.creditbook.model.Registration;
import com.zalveren.creditbook.net.ServerConfig;

import app.license.callback.LicenseCallback;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LicenseHandler implements NetworkTask.ResultListener {
	private Activity activity = null;
	private RegistrationDao licenseDb = null;
	/**
	 * Stays -1 until sendRequest runs; onResult ignores replies unless it is 0.
	 */
	private int requestState = -1;
	private Registration license = null;
	private LicenseCallback callback =null;
	private int mode=-1;
	private int retryCount=0;
	private int action=0;
	
	public LicenseHandler(Activity activity, LicenseCallback callback, Registration reg, int mode, int action){
		this.activity = activity;
		this.license = reg;
		this.callback = callback;
		licenseDb = new RegistrationDao(activity);
		this.mode=mode;
		this.action = action;
	}
	
	/**
	 * Success is only a DAO result of 0; a mode other than 1 or 2 leaves result at -101 and takes
	 * the error path with the insert-failure message.
	 */
	private void saveLicense(Registration license){
		long result = -101;
		try {
			if(mode == 1) result = licenseDb.insertRegistration(license);
			else if(mode == 2) result = licenseDb.updateRegistration(license);
			if(result == 0) {//License saved into database successfully
               Logger.enqueue((byte) 4,"Registration Completed : Database updated successfully");
               callback.showMessage("License updated", action);
            } else {
		         // An insert is retried once; retryCount is never reset, so later failures on the
		         // same handler go straight to showError.
		         if(retryCount == 0 && mode == 1) {
		         	retryCount++;
		         	saveLicense(license);
		         } else {
		         	String error;
			    	 if(mode == 2) {
			    		error = "Check License Failed : Database update failed";
			    		Logger.log((byte) 4, "Check License Failed : Database update failed");
			    	} else {
			    		error = "Registration Failed : Database insert failed";
			    		Logger.log((byte) 4, "Registration Failed : Database insert failed");
			    	}
			    	callback.showError(error, 0);
		        }
	       }
		} catch(Exception e) {
			System.out.println(e);
		}
    }
    
    private void handleResponse(org.json.JSONObject serverResponse){
    	//Negative status is an error, 8 is reported with the action, any other status is saved
    	
    	try {
    		String message="";
    		int status = serverResponse.getInt("status");//getting status of registration
    		int errorCode = 0;
    		// Example: status 8 with action 2 gives showError("", 2); a negative status gives its
    		// ErrorMessages text with code 0.
    		if(status<0) message = ErrorMessages.getMessage(status);
    		else if(status ==8){
    			errorCode = action;
    		} else if(action == 3) {
    			org.json.JSONArray jsonReg = serverResponse.getJSONArray("reg_data").getJSONArray(0);
    			license = new Registration();
    			license = Registration.fromRow(jsonReg);
    			license.registrationStatus = status;
    			
    			callback.onLicenseSaved(license);
    			return;
    		}else { //success: non-negative status other than 8
	    		// Needs the registration given to the constructor; if it is null or a key is
	    		// missing, the exception is printed and no callback fires.
	    		license.registrationStatus = status;
	    		license.subscriptionExpiryDate = serverResponse.getLong("expiry");
	    		license.featuresEnabled = serverResponse.getString("features");
	            saveLicense(license);
	    		return;
	    	}
    		callback.showError(message, errorCode);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
	public void sendRequest(org.json.JSONObject regInfo) {
    	String url = ServerConfig.getRegisterUrl();
    	
		String message;
		if(mode == 1) message = "Registering "+AppConfig.appName;
		else if(mode == 3) message = "Connecting Server";
		else message = "Checking Subscription";
        
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("registration_data", regInfo.toString()));
        // The server receives action, not mode, under the name "mode".
        postParams.add(new BasicNameValuePair("mode", String.valueOf(action)));
        
        // NetworkTask posts the data and reports the server result through ResultListener
        NetworkTask task = new NetworkTask(postParams, activity, "", message, false, url);
		task.setListener(this);//setting listener to receive event and result data.
		task.execute();
		requestState = 0;// registration request sent
	}

	@Override
	//result is an Object from NetworkTask
	public void onResult(int statusCode, Object result) {
			// Any other status, a reply that is not a JSON object, or a reply before sendRequest
			// is dropped without a callback.
			if(statusCode == HttpURLConnection.HTTP_OK && result != null) {
		    	if ((result instanceof org.json.JSONObject)) {//check result is received from JSON Parser
					org.json.JSONObject jsonData = (org.json.JSONObject) result;
					
					if(requestState == 0) {	//check if response for the registration request
						handleResponse(jsonData);
				    	return;
					}
				}
			}	
	}
	
	@Override
	public void onError(String errorMessage) {
		
	}
}
