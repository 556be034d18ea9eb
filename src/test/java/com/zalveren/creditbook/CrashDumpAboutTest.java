/*
 * Drives the customer list's Settings, About Us and Contact Us screens under Robolectric and
 * checks what each action shows, starts or deletes. The settings helper opens drawer entry 8, taps
 * one item of the dialog that appears and confirms it, reusing BackupRestoreTest's drawer and
 * dialog helpers. Item 1 zips and mails the crash dump and item 2 deletes it. The About tests read
 * labels through text, and the licence test builds a new AboutUsActivity after each stored expiry
 * change. The database is closed after every test.
 */
package com.zalveren.creditbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.zalveren.creditbook.dao.RegistrationDao;
import com.zalveren.creditbook.model.Registration;

import net.lingala.zip4j.core.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/** Settings' crash dump, About Us and Contact Us (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class CrashDumpAboutTest {
    /**
     * The Robolectric application, shared by the DAOs and the activities built in each test.
     */
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, pass or fail, so the database opened through the activities and DAOs
     * does not carry over into the next test.
     */
    @After
    public void close() {
        AppTestSupport.closeDatabase();
    }

    /**
     * Settings path: drawer entry 8 shows a list dialog; the chosen item is clicked and the same
     * latest dialog is then confirmed with its positive button.
     */
    static void settings(CustomerListActivity list, int item) {
        BackupRestoreTest.drawer(list, 8);
        shadowOf(BackupRestoreTest.dialog()).clickOnItem(item);
        BackupRestoreTest.click(BackupRestoreTest.dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void crashDumpIsWrittenSentAndDeleted() throws Exception {
        // Every test here starts from the list after a login with PIN 7890.
        CustomerListActivity list = BackupRestoreTest.openList(context, "7890");
        // Before any dump exists, the send item only toasts that the file is missing and starts
        // nothing.
        settings(list, 1);
        assertEquals("Crash dump file is not available!", ShadowToast.getTextOfLatestToast());

        // CrashReporter.uncaughtException ends in System.exit: the dump is written as it writes it
        File dump = new File(AppConfig.externalStorageDir + "/Exception.txt");
        // The dump is written at the same external-storage path the app reads, in append mode, as
        // the crash handler would leave it.
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(dump.getPath(), true));
        out.write("java.lang.IllegalStateException: boom\n\n");
        out.close();

        // Now the file exists, so the same item zips it and starts a chooser whose EXTRA_INTENT is
        // the ACTION_SEND mail.
        settings(list, 1);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("crashreports@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The attached zip is found on disk through the path of the EXTRA_STREAM Uri.
        File zip = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The zip name starts with a fixed prefix plus the registered mobile number, and the
        // subject repeats that name.
        assertTrue(zip.getName().startsWith("CreditBook_Exception_9876500000_"));
        assertEquals("Crash Dump: Sharma Stores(9876500000) : " + zip.getName(),
                email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The zip must be password-protected and its first entry must be the dump under its own
        // file name.
        assertTrue(new ZipFile(zip).isEncrypted());
        assertEquals("Exception.txt", ((net.lingala.zip4j.model.FileHeader) new ZipFile(zip).getFileHeaders().get(0)).getFileName());
        // First back deletes the sent zip; the second back only shows the exit prompt, so the list
        // is still open for the next steps.
        list.onBackPressed(); // deletes the sent zip
        assertFalse(zip.exists());
        list.onBackPressed();
        assertEquals("Press back again to Exit", ShadowToast.getTextOfLatestToast());

        // Item 2 deletes the dump and toasts success; a second delete finds no file and toasts the
        // not-exist message.
        settings(list, 2);
        assertEquals("Crash dump file has been deleted Successfully!", ShadowToast.getTextOfLatestToast());
        assertFalse(dump.exists());
        settings(list, 2);
        assertEquals("Crash dump file does not Exist!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutAndContactShowTheStoredRegistration() throws Exception {
        CustomerListActivity list = BackupRestoreTest.openList(context, "7890");
        RegistrationDao registrations = new RegistrationDao(context);
        Registration registration = registrations.findRegistration("");
        // A JSON marketing_info value is stored in the registration's additionalInfo; the Contact
        // Us screen later shows it as its marketed-by line.
        registration.additionalInfo = "{\"marketing_info\":\"Marketed by Gupta Agencies, Pune\"}";
        registrations.updateRegistration(registration);
        // The restore entry is run and its login answered, then the activity it starts is drained
        // so the next started activity read is the About screen.
        BackupRestoreTest.drawer(list, BackupRestoreTest.RESTORE);
        BackupRestoreTest.answerLogin("7890");
        shadowOf(list).getNextStartedActivity();

        // Drawer entry 9 starts AboutUsActivity, which is built from that exact Intent.
        BackupRestoreTest.drawer(list, 9);
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
        assertEquals("Version 1.03.10", text(about, R.id.lblAppVersion));
        assertEquals("License: 11 days left", text(about, R.id.lblActivationMsg));
        assertEquals("Admin", text(about, R.id.lblLoggedInUser));

        // The Contact Us label starts ContactUsActivity from the About screen.
        about.findViewById(R.id.lblContactUs).performClick();
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        assertEquals("Marketed by Gupta Agencies, Pune", text(contact, R.id.lblMarketedBy));
        assertEquals("Version 1.03.10", text(contact, R.id.lblAppVersionDetails));
        // The email label starts a chooser; the real mail Intent sits in its EXTRA_INTENT.
        contact.findViewById(R.id.lblEmail).performClick();
        Intent email = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@company.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mobile label starts ACTION_DIAL; the scheme-specific part is the number without the
        // tel: prefix.
        contact.findViewById(R.id.lblMobile).performClick();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+910000000000", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void licenceLineForAPermanentCopy_theLastDay_andAnExpiredOne() throws Exception {
        // With the expiry stored as -99 the licence line reads as registered instead of counting
        // days.
        Registration registration = AppTestSupport.storeRegistration(context, -99L);
        RegistrationDao registrations = new RegistrationDao(context);
        registrations.open();
        assertEquals(AppConfig.appName + " is Registered", licenceLine());
        // An expiry one hour ahead gives "Expires today"; one second in the past gives "Expired".
        registration.subscriptionExpiryDate = System.currentTimeMillis() + 3600000L;
        registrations.updateRegistration(registration);
        assertEquals("License: Expires today", licenceLine());
        registration.subscriptionExpiryDate = System.currentTimeMillis() - 1000L;
        registrations.updateRegistration(registration);
        assertEquals("License: Expired", licenceLine());
    }

    /**
     * A new activity is built on each call, so each reading comes from the registration as it is
     * stored at that moment.
     */
    String licenceLine() {
        return text(Robolectric.buildActivity(AboutUsActivity.class).setup().get(), R.id.lblActivationMsg);
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
