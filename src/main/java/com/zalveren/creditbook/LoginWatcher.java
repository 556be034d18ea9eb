/*
 * Callback that LoginManager's login dialog calls with its data after a PIN matches.
 */
package com.zalveren.creditbook;

public interface LoginWatcher {
	public void onLoginSuccess(Object data);
}
