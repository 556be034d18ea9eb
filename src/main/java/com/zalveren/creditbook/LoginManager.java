/*
 * Tracks PIN login state and checks PINs. verifyPin clears both flags and proceeds only when a
 * registration record exists. It then compares the entered PIN with the admin PIN from
 * LicenseChecker, then with the user PIN, and sets adminLogin or loggedIn. showLoginDialog shows a
 * PIN prompt whose Login button runs verifyPin and, on success, passes its data object to the
 * registered LoginWatcher.
 */
package com.zalveren.creditbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import app.util.LicenseChecker;
import app.util.MessageUtil;
import com.zalveren.creditbook.dao.RegistrationDao;

public class LoginManager {
	String pin = null;
	boolean loggedIn = false;
	boolean adminLogin = false;
	private LoginWatcher loginWatcher = null;
	
	public void reset(){
		loggedIn = false;
		adminLogin = false;		
	}

	public LoginWatcher getLoginWatcher() {
		return loginWatcher;
	}
	
	public void setLoginWatcher(LoginWatcher loginWatcher) {
		this.loginWatcher = loginWatcher;
	}
	
	public boolean isLoggedIn(){
		return this.adminLogin; // the admin-only actions test this: true only after the admin PIN
	}	
	
	/**
	 * True after either a user PIN or an admin PIN matched.
	 */
	public boolean isAuthenticated(){
		return (this.loggedIn || this.adminLogin);
	}	

	public boolean isAdminLogin(){
		return this.adminLogin;
	}

	public boolean verifyPin(Activity activity, String pin){
		
		// Both flags are cleared before checking, so a failed attempt also ends an earlier login.
		this.pin = pin;
		this.loggedIn = false;
		this.adminLogin = false;
		
		RegistrationDao regDao = new RegistrationDao(activity.getApplicationContext());
		// Without a stored registration no PIN is accepted.
		if(regDao.findRegistration("") == null){
			return false;
		}else{			
			String userPin = LicenseChecker.getUserPin(activity);
			String adminPin= LicenseChecker.getAdminPin(activity);
			
			boolean bPinSet = false;
			if((userPin != null && userPin.length() != 0)||(adminPin != null && adminPin.length() != 0)){
				bPinSet = true;
			}

			boolean authenticated = false;	
			
			if(bPinSet){				
					// The admin PIN is tried first, so if both PINs hold the same value the login
					// counts as admin.
					if(adminPin != null	&& adminPin.length() > 0){
						if((adminPin.compareTo(this.pin)) == 0){
							this.adminLogin = true;								
							this.loggedIn = false;
							authenticated = true;
						}
					}

					// Reached only when the admin PIN did not match. With admin 1234, user 0000
					// and input 0000, loggedIn is set. An empty user PIN never matches.
					if(bPinSet && authenticated == false){						
						if(userPin != null	&& userPin.length() > 0){							
							if((userPin.compareTo(this.pin)) == 0){
								this.loggedIn = true;								
								this.adminLogin = false;
								authenticated = true;
							}
						}else{								
							this.loggedIn = false;
							this.adminLogin = false;
						}
					}
			}			
			if(authenticated){
				return true;
			}
		}		
		return false;
	}
	
	/**
	 * Returns true as soon as the dialog is shown. The login outcome arrives later through the
	 * watcher.
	 */
	public boolean showLoginDialog(final Activity activity, final Object data){
		final Context context = activity.getApplicationContext();
		// get login_dialog.xml view
		LayoutInflater li = LayoutInflater.from(context);
		View promptsView = li.inflate(R.layout.login_dialog, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				activity);

		// set login_dialog.xml to alertdialog builder
		alertDialogBuilder.setView(promptsView);
		alertDialogBuilder.setTitle("Login");
		final EditText pinField = (EditText) promptsView
				.findViewById(R.id.loginPinTextId);

		alertDialogBuilder.setPositiveButton("Login",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						MessageUtil.show(context, "Login!");
						// Only a match with a watcher set returns early; every other path ends by
						// showing the failure message.
						if (verifyPin(activity, pinField.getText().toString())) {
							dialog.dismiss();							
							if (loginWatcher != null) {								
								loginWatcher.onLoginSuccess(data);
								return;
							}
							MessageUtil.show(context, "No Login Watcher defined");
						}
						MessageUtil.show(context, "Login FAILED");
					}
				});
		alertDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		alertDialogBuilder.show();
		return true;
	}
}
