package com.zalveren.creditbook;

import android.content.Context;

public class AppInitializer {

    /**
     * Gives AppState its context; AppConfig reads it when it first loads, so this must run before
     * any use of AppConfig.
     */
    public static void initialize(Context context) {
        AppState.setContext(context);
    }
}
