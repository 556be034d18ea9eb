/*
 * Shows a splash layout and runs app start-up, then after a delay opens the local registration
 * store and chooses the next screen. With no stored registration it opens the registration screen,
 * otherwise the login screen. The splash activity finishes right after this routing.
 */
package com.zalveren.creditbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import app.ui.ExportableTable;
import app.util.MessageUtil;

import com.zalveren.creditbook.dao.RegistrationDao;
import com.zalveren.creditbook.model.Registration;

public class SplashScreenActivity extends Activity {

    /**
     * Delay in milliseconds before routeToNextScreen runs.
     */
    private static int splashDelay = 2000; //2 seconds
    private RegistrationDao database = null;
    private Registration registration = null;

    private void routeToNextScreen(){
        if(this.database == null) {
            this.database = new RegistrationDao(getApplicationContext());
        }
        if(this.database != null) {
            this.database.open();
        }
        // This tests the static database handle of ExportableTable, not this DAO. A null handle
        // only shows a message, and routing still continues.
        if(ExportableTable.database==null){
            String message = "Database couldnt be opened";
            MessageUtil.show(this, message);
        }
        if(this.database != null && this.registration == null){
            // The lookup runs once with an empty argument, and a null result means no registration
            // is stored yet.
            this.registration = this.database.findRegistration("");
        }

        if(this.registration==null){
            Intent intent = new Intent(this, RegistrationEditActivity.class);
            // Started for a result with request code 100; RegistrationEditActivity sets 101 or
            // 102.
            this.startActivityForResult(intent, 100);
        }
        else{
            Intent passwordIntent = new Intent(this, LoginActivity.class);
            this.startActivity(passwordIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        AppInitializer.initialize(this);

        /* After the delay, open the registration or login screen
           and close this splash screen.*/
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                routeToNextScreen();
                // close this activity
                finish();
            }
        }, splashDelay);
    }
}
