package com.zalveren.appcontext;

import android.app.Application;
import android.content.Context;

/**
 * Application subclass; onCreate adds nothing to the framework's own setup.
 */
public class AppContext extends Application {

    public AppContext() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static void initContext(Context context) {
    }

}
