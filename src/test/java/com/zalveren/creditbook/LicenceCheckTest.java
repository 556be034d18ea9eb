/*
 * Checks the subscription checks that run over the customer list, against a local licence server
 * that answers with a refusal. Before each test the server starts and its URL goes into the
 * creditbook.registerUrl system property; the request counts asserted below rely on requests
 * reaching it. After each test the server is stopped and the database closed. Tests store a
 * registration with a chosen expiry and open CustomerListActivity, then either drive the dialogs
 * that appear or call SubscriptionChecker.checkLicense directly while changing the registration's
 * status, expiry and device fields.
 */
package com.zalveren.creditbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.ListView;
import android.widget.TextView;

import app.security.DeviceInfo;
import app.ui.SubscriptionChecker;

import com.zalveren.creditbook.model.Registration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.LicenseServerStub;

/** The licence checks over the customer list; the licence server stand-in refuses every request. */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {
    /**
     * Its requests field counts what it received; the tests compare that count with how many
     * checks they triggered.
     */
    private LicenseServerStub licenceServer;

    @Before
    public void startServer() throws Exception {
        licenceServer = new LicenseServerStub();
        // Set before any activity is built, so every request made in the test goes to this server.
        System.setProperty("creditbook.registerUrl", licenceServer.url());
    }

    @After
    public void stopServer() {
        licenceServer.stop();
        AppTestSupport.closeDatabase();
    }

    /**
     * The androidx dialogs are not tracked by ShadowAlertDialog, so their title and message are
     * read from their views by id.
     */
    private static String text(androidx.appcompat.app.AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string rather than null when there is no dialog or no message, so the
        // polling lambdas can call contains on it directly.
        return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void theExpiredDialogStandsOverTheListAndCloseLeavesIt() {
        // An expiry of -99 is stored; building the list is then enough for the expired dialog to
        // show.
        AppTestSupport.storeRegistration(RuntimeEnvironment.getApplication(), -99L);
        CustomerListActivity list = Robolectric.buildActivity(CustomerListActivity.class).setup().get();
        androidx.appcompat.app.AlertDialog expired = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(expired.isShowing());
        assertEquals("Expired!", text(expired, androidx.appcompat.R.id.alertTitle));
        assertTrue(text(expired, android.R.id.message).contains("subscription has expired"));
        // The negative button closes the dialog and also finishes the list behind it.
        expired.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void checkRegistrationFromSettingsIsSentAndRefused() throws Exception {
        AppTestSupport.storeRegistration(RuntimeEnvironment.getApplication(), -99L);
        CustomerListActivity list = Robolectric.buildActivity(CustomerListActivity.class).setup().get();
        ListView drawer = list.findViewById(R.id.slider_list);
        // Position 8 of the drawer opens the settings list dialog, whose first item is Check
        // Registration.
        drawer.performItemClick(null, 8, 8);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Check Registration", shadowOf(settings).getItems()[0].toString());
        shadowOf(settings).clickOnItem(0);
        // The reply arrives asynchronously, so the test polls the main looper until a message
        // containing -105 shows.
        assertTrue(AppTestSupport.awaitMain(() -> latestMessage().contains("-105")));
        // Exactly one request was made, so opening the list under the expired dialog sent none by
        // itself.
        assertEquals(1, licenceServer.requests);
    }

    @Test
    public void checkLicenseRefusesAnExpiredOrPendingRegistrationAndPassesAValidOne() throws Exception {
        // 86400000 ms is one day, so the expiry is yesterday.
        Registration registration = AppTestSupport.storeRegistration(RuntimeEnvironment.getApplication(),
                System.currentTimeMillis() - 86400000L);
        CustomerListActivity list = Robolectric.buildActivity(CustomerListActivity.class).setup().get();

        // checkLicense returns false and shows its own dialog titled with the app name plus
        // Expired, unlike the list's plain Expired! dialog.
        assertFalse(new SubscriptionChecker(list, list, registration).checkLicense());
        androidx.appcompat.app.AlertDialog expired = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppConfig.appName + " Expired", text(expired, androidx.appcompat.R.id.alertTitle));
        // The positive button sends a check to the server, which is refused with -105, as in the
        // settings test.
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.awaitMain(() -> latestMessage().contains("-105")));
        assertEquals(1, licenceServer.requests);

        // The expiry is moved to tomorrow, so only the status decides the next result.
        registration.subscriptionExpiryDate = System.currentTimeMillis() + 86400000L;
        // Status 1 gives the Approval Pending dialog and a false result.
        registration.registrationStatus = 1;
        assertFalse(new SubscriptionChecker(list, list, registration).checkLicense());
        assertEquals(AppConfig.appName + " Approval Pending",
                text((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog(), androidx.appcompat.R.id.alertTitle));

        // Status 2, together with this device's own manufacturer, model and IMEI, makes the check
        // return true.
        registration.registrationStatus = 2;
        registration.phoneCompany = Build.MANUFACTURER;
        registration.model = Build.MODEL;
        registration.imei1 = DeviceInfo.getImei(list);
        assertTrue(new SubscriptionChecker(list, list, registration).checkLicense());
    }
}
