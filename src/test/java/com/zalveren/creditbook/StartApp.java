package com.zalveren.creditbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.LicenseServerStub;

/**
 * Starts the app as its host would: the Application, then the launcher SplashScreenActivity, then
 * the screen it routes to after its delay. Prints the screen reached. The licence server is the
 * local stand-in. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static Activity start() throws Exception {
        return start(new LicenseServerStub());
    }

    public static Activity start(LicenseServerStub licenceServer) throws Exception {
        System.setProperty("creditbook.registerUrl", licenceServer.url());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        AppTestSupport.awaitMain(() -> splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        return screen;
    }

    @Test
    public void run() throws Exception {
        Activity screen = start();
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
    }
}
