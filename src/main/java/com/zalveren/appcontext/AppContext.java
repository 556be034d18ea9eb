package com.zalveren.appcontext;

import android.app.Application;
import android.content.Context;

import com.zalveren.creditbook.AppInitializer;

/**
 * Application subclass; onCreate gives AppState the application context before AppConfig is read.
 */
public class AppContext extends Application {

    public AppContext() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppInitializer.initialize(this);
    }

    public static void initContext(Context context) {
        AppInitializer.initialize(context);
    }

}
