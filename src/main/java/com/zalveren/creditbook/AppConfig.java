/*
 * Holds app-wide static settings: the app name read from string resources, version and mode
 * values, and folder names that other code joins onto the external storage root to build paths.
 */
package com.zalveren.creditbook;

import android.content.Context;
import android.os.Environment;

public class AppConfig {
    /**
     * Resolved when the class first loads, so AppState must already hold a context by then.
     */
    private static Context appContext = AppState.getContext();

    public static String appName = appContext.getResources().getString(R.string.app_name);
    public static String appVersion = "1.03.10";
    public static int APP_ID = 1;

    public static int appMode = 1;
    public static final String externalStorageDir = Environment.getExternalStorageDirectory().toString();
    public static String appFolderName = "CreditBook";
    public static String profileFolder = "Profile";
    public static String databaseFolder = "Database";

    public static String poweredByText() {
        return "Powered by " + appName + "\n" + "https://app.example/download";
    }
}
