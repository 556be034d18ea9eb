package com.zalveren.creditbook;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.ui.ExportableTable;

import com.zalveren.creditbook.dao.RegistrationDao;
import com.zalveren.creditbook.model.Registration;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared steps of the app's tests: a stored registration, and waiting for background work. */
public class AppTestSupport {

    /**
     * Runs the main looper, its clock moving on, until the condition holds (background tasks post
     * their results there).
     */
    public static boolean awaitMain(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /** The registration row that a first run stores, valid until the given expiry. */
    public static Registration storeRegistration(Context context, long expiry) {
        Registration registration = new Registration();
        registration.registrationId = 1;
        registration.businessName = "Sharma Stores";
        registration.shortName = "Sharma";
        registration.contactPerson = "Anil Sharma";
        registration.mobileNumber1 = "9876500000";
        registration.email = "shop@example.com";
        registration.subscriptionExpiryDate = expiry;
        RegistrationDao dao = new RegistrationDao(context);
        dao.open();
        dao.insertRegistration(registration);
        dao.close();
        return registration;
    }

    public static void closeDatabase() {
        ExportableTable.forceClose();
    }
}
