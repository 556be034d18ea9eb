/*
 * Checks the registration form that a start without a stored registration opens, against a local
 * licence server that answers with a refusal. Each test starts the app through StartApp.start with
 * the server, waits on the main looper for the reply, and reads the result from the error dialog
 * or the server's request count. The tests cover the lookup sent on start, a filled form sent
 * after confirmation, field checks that stop the form before any request, and the login screen
 * reached when a registration already exists.
 */
package com.zalveren.creditbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.LicenseServerStub;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Created before each test and stopped after, so each test counts only its own requests.
     */
    private LicenseServerStub licenceServer;

    @Before
    public void startServer() throws Exception {
        licenceServer = new LicenseServerStub();
    }

    @After
    public void stopServer() {
        licenceServer.stop();
        AppTestSupport.closeDatabase();
    }

    private static String latestErrorMessage() {
        // the progress dialog of a request is an AlertDialog too: only the error dialog counts
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null until an error dialog is the latest platform AlertDialog, which makes it
        // usable as a ready condition for awaitMain.
        return dialog == null || !"Error".equals(shadowOf(dialog).getTitle().toString()) ? null
                : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Sets the four typed fields; the reseller code and installation date are filled by the screen
     * itself.
     */
    private static void fill(Activity activity, String business, String person, String mobile, String email) {
        ((EditText) activity.findViewById(R.id.txt_business_name)).setText(business);
        ((EditText) activity.findViewById(R.id.txt_contact_person)).setText(person);
        ((EditText) activity.findViewById(R.id.txt_mobile_number_1)).setText(mobile);
        ((EditText) activity.findViewById(R.id.txt_email)).setText(email);
    }

    @Test
    public void firstStartOpensTheFormAndTheServerRefusesTheLookup() throws Exception {
        // With no registration stored, the start lands on the registration form.
        Activity screen = StartApp.start(licenceServer);
        assertTrue(screen instanceof RegistrationEditActivity);
        assertEquals("DM0618", ((EditText) screen.findViewById(R.id.txt_reseller_code)).getText().toString());
        // filled by code: neither field takes the focus, so neither can be typed in
        assertFalse(screen.findViewById(R.id.txt_reseller_code).requestFocus());
        assertFalse(screen.findViewById(R.id.txt_installation_date).requestFocus());
        // The lookup is sent on start without any tap, so the test only waits for its error
        // dialog.
        assertTrue(AppTestSupport.awaitMain(() -> latestErrorMessage() != null));
        assertEquals(1, licenceServer.requests);
        // The error text carries the server's refusal code.
        assertTrue(latestErrorMessage().contains("refused by the licence server (-105)"));
    }

    @Test
    public void aFilledFormIsConfirmedSentAndItsRefusalShown() throws Exception {
        Activity screen = StartApp.start(licenceServer);
        // The start's own lookup must finish first, or its error dialog could be taken for the
        // submission's.
        assertTrue(AppTestSupport.awaitMain(() -> licenceServer.requests == 1 && latestErrorMessage() != null));
        // Cleared so that the next error dialog found belongs to the submission.
        ShadowAlertDialog.reset();
        fill(screen, "Sharma Stores", "Anil Sharma", "9876500000", "shop@example.com");
        // Save first asks for confirmation in an androidx dialog; nothing is sent until it is
        // accepted.
        screen.findViewById(R.id.save_button).performClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to Register?",
                ((android.widget.TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.awaitMain(() -> latestErrorMessage() != null));
        // Two requests: the lookup on start plus the submission.
        assertEquals(2, licenceServer.requests);
        assertTrue(latestErrorMessage().contains("-105"));
        // refused: nothing is stored, so the next start still opens the form
        com.zalveren.creditbook.dao.RegistrationDao dao = new com.zalveren.creditbook.dao.RegistrationDao(screen);
        dao.open();
        // findRegistration with an empty clause finds no row, so the refused registration was not
        // saved.
        assertNull(dao.findRegistration(""));
        dao.close();
    }

    @Test
    public void anEmptyFieldOrABadEmailStopsTheFormBeforeAnyRequest() throws Exception {
        Activity screen = StartApp.start(licenceServer);
        assertTrue(AppTestSupport.awaitMain(() -> licenceServer.requests == 1 && latestErrorMessage() != null));
        // Reset so that any dialog the save might show can be detected.
        ShadowDialog.reset();
        // One empty field is enough to stop the save with an error on that field.
        fill(screen, "", "Anil Sharma", "9876500000", "shop@example.com");
        screen.findViewById(R.id.save_button).performClick();
        assertEquals("Please enter Business name",
                ((EditText) screen.findViewById(R.id.txt_business_name)).getError().toString());

        // An email without @ fails the email check.
        fill(screen, "Sharma Stores", "Anil Sharma", "9876500000", "shop.example.com");
        screen.findViewById(R.id.save_button).performClick();
        assertEquals("Please enter a valid email", ((EditText) screen.findViewById(R.id.txt_email)).getError().toString());
        // Neither attempt showed a confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // Gives any request sent in the background time to reach the server before the count is
        // checked.
        Thread.sleep(200);
        // Only the lookup made on start was received.
        assertEquals(1, licenceServer.requests);
    }

    @Test
    public void withARegistrationStoredTheStartReachesTheLogin() throws Exception {
        // Any stored registration, here with an expiry of -99, makes the start skip the form.
        AppTestSupport.storeRegistration(RuntimeEnvironment.getApplication(), -99L);
        Activity screen = StartApp.start(licenceServer);
        assertTrue(screen instanceof LoginActivity);
        // The PIN field shows that the login layout is the one displayed.
        assertNotNull(screen.findViewById(R.id.userPinTxt));
    }
}
