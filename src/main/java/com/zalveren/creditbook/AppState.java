/*
 * Holds process-wide static state behind static accessors: an Android Context stored by
 * setContext, a ready flag, and one LoginManager created when the class loads and handed out by
 * getLoginManager.
 */
package com.zalveren.creditbook;

import android.content.Context;

public class AppState {
	protected static boolean ready = false;
	protected static boolean active = false;
	protected static Context context;
	static LoginManager loginManager = new LoginManager();
	
	public static Context getContext() {
		return context;
	}
	public static LoginManager getLoginManager(){
		return loginManager;
	}
	public static boolean isReady() {
		return ready;
	}
	public static void setContext(Context context) {
		AppState.context = context;
	}
	public static void setReady(boolean ready) {
		AppState.ready = ready;
	}
}
