/*
 * Checks PIN login from the launcher, the login dialog that the customer list's gated drawer
 * actions ask for, and Change PIN. A registration expiring a year ahead is stored before each
 * test, and the database is closed after. The static helpers drive the screens: submitPin types a
 * PIN and returns any started intent, and openList uses it to reach the list. The dialog and
 * drawer helpers end by idling the main looper, so posted work has run before the next assertion.
 * Tests assert on toasts, field errors, started activities and dialog text.
 */
package com.zalveren.creditbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.zalveren.creditbook.dao.RegistrationDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 5: the PIN login, the login dialog that gates the list's actions, and Change PIN. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void storeRegistration() {
        // 365L keeps the product in long: 365 × 24 × 3600 × 1000 = 31,536,000,000 ms, which would
        // overflow an int.
        AppTestSupport.storeRegistration(RuntimeEnvironment.getApplication(),
                System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
    }

    @After
    public void closeDatabase() {
        AppTestSupport.closeDatabase();
    }

    /** Types the PIN on the login screen and taps Login; returns the screen it started, if any. */
    static Intent submitPin(Activity login, String pin) {
        ((TextInputEditText) login.findViewById(R.id.userPinTxt)).setText(pin);
        // A refused PIN starts nothing, so the returned intent is null; the tests rely on this to
        // assert a refusal.
        login.findViewById(R.id.login).performClick();
        // Each call takes one started intent off the shadow's queue, so a later call returns the
        // next one or null.
        return shadowOf(login).getNextStartedActivity();
    }

    /** From the launcher to the customer list, logged in with the PIN; started screens cleared. */
    static CustomerListActivity openList(String pin) throws Exception {
        Intent next = submitPin(StartApp.start(), pin);
        // The list is built from the intent that the login started, as the app itself would launch
        // it.
        CustomerListActivity list = Robolectric.buildActivity(CustomerListActivity.class, next).setup().get();
        // Each call removes one started intent; looping until null clears them, so later
        // assertions see only the intents the test causes.
        while (shadowOf(list).getNextStartedActivity() != null) {
            // the permission request made at start
        }
        return list;
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void idle() {
        // Runs the tasks queued on the main looper, so effects posted by clicks have happened
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses an item of the latest list dialog (drawer choices, customer actions, row arrow). */
    static void choose(int item) {
        // Works on the latest platform AlertDialog only; androidx dialogs are not tracked by
        // ShadowAlertDialog.
        shadowOf(latestDialog()).clickOnItem(item);
        idle();
    }

    /** Answers the login dialog that a gated action shows. */
    static void answerLoginDialog(String pin) {
        AlertDialog dialog = latestDialog();
        // Fails early if the latest dialog is not the login prompt, rather than typing into some
        // other dialog.
        assertEquals("Login", shadowOf(dialog).getTitle());
        ((EditText) dialog.findViewById(R.id.loginPinTextId)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Positions index the drawer list: the tests use 0 for Summary, 3 for Change PIN and 9 for
     * About Us.
     */
    static void tapDrawerItem(CustomerListActivity list, int position) {
        ((ListView) list.findViewById(R.id.slider_list)).performItemClick(null, position, position);
        idle();
    }

    @Test
    public void defaultAdminPinOpensTheCustomerListUnderTheExpiredDialog() throws Exception {
        Activity login = StartApp.start();
        assertTrue(login instanceof LoginActivity);
        // On first launch an Info dialog names the default admin PIN.
        AlertDialog hint = latestDialog();
        assertEquals("Info", shadowOf(hint).getTitle());
        assertTrue(shadowOf(hint).getMessage().toString().contains("'ADMIN' password is '7890'"));

        // 7890 is the default admin PIN that the hint names.
        Intent next = submitPin(login, "7890");
        assertEquals(CustomerListActivity.class.getName(), next.getComponent().getClassName());
        // A successful login finishes the login screen as it starts the list.
        assertTrue(login.isFinishing());
        CustomerListActivity list = Robolectric.buildActivity(CustomerListActivity.class, next).setup().get();
        assertEquals("Customers: 0", ((TextView) list.findViewById(R.id.customer_count)).getText().toString());
        // The list still opens, with the expired dialog showing over it.
        androidx.appcompat.app.AlertDialog expired = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(expired.isShowing());
        assertTrue(((TextView) expired.findViewById(android.R.id.message)).getText().toString()
                .contains("subscription has expired"));

        // The hint is shown on the first launch only.
        ShadowAlertDialog.reset();
        StartApp.start();
        assertNull(latestDialog());
    }

    @Test
    public void anEmptyAndAWrongPinAreRefused() throws Exception {
        Activity login = StartApp.start();
        // An empty PIN puts an error on the field and starts nothing.
        assertNull(submitPin(login, ""));
        assertEquals("Please enter your User Id",
                ((TextInputEditText) login.findViewById(R.id.userPinTxt)).getError().toString());
        // A PIN matching no stored PIN gets a toast, and the login screen stays open.
        assertNull(submitPin(login, "1234"));
        assertEquals("Login FAILED", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void withoutARegistrationEvenTheDefaultPinIsRefused() {
        AppTestSupport.closeDatabase();
        // Deleting the database file removes the stored registration along with everything else.
        RuntimeEnvironment.getApplication().deleteDatabase("bakiKhata.db");
        new RegistrationDao(RuntimeEnvironment.getApplication()).open(); // as the splash opens it
        // LoginActivity is built directly because a start without a stored registration opens the
        // registration form instead.
        Activity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        // With no registration, even the default admin PIN is refused.
        assertNull(submitPin(login, "7890"));
        assertEquals("Login FAILED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAdminOnlyActionRunsAfterTheAdminPinButNotAfterTheUserPin() throws Exception {
        CustomerListActivity list = openList("7890");
        tapDrawerItem(list, 0); // Summary
        // 1111 matches neither PIN, so the plain login failure toast shows.
        answerLoginDialog("1111");
        assertEquals("Login FAILED", ShadowToast.getTextOfLatestToast());
        tapDrawerItem(list, 0);
        // 9999 is accepted as a user PIN, but Summary needs the admin, so a separate toast shows
        // and no screen starts.
        answerLoginDialog("9999");
        assertEquals("Admin Login failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
        // The user login is still recorded: About Us now reports User.
        assertEquals("User", aboutUsLoginLabel(list));

        tapDrawerItem(list, 0);
        // The admin PIN starts SummaryListActivity, and About Us then reports Admin.
        answerLoginDialog("7890");
        assertEquals(SummaryListActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Admin", aboutUsLoginLabel(list));
    }

    /** Opens About Us from the drawer and reads who it says is logged in. */
    private static String aboutUsLoginLabel(CustomerListActivity list) {
        // Position 9 opens About Us; the started intent is built into an activity so its label can
        // be read.
        tapDrawerItem(list, 9);
        Activity about = Robolectric.buildActivity(AboutUsActivity.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
        return ((TextView) about.findViewById(R.id.lblLoggedInUser)).getText().toString();
    }

    @Test
    public void afterChangePinTheNewPinLogsInAndTheOldOneFails() throws Exception {
        CustomerListActivity list = openList("7890");
        tapDrawerItem(list, 3); // Change PIN
        // Change PIN is gated by the admin login.
        answerLoginDialog("7890");
        AlertDialog change = latestDialog();
        assertEquals("Change PIN", shadowOf(change).getTitle());
        EditText admin = change.findViewById(R.id.txtAdminPin);
        EditText user = change.findViewById(R.id.txtUserPin);
        // The dialog opens with the current admin PIN already filled in.
        assertEquals("7890", admin.getText().toString());
        admin.setText("1357");
        user.setText("2468");
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the save and its confirmation dialog happen before the message is read.
        idle();
        assertEquals("PIN has been changed successfully!", shadowOf(latestDialog()).getMessage().toString());

        // A new launch on the same database, so the changed PINs apply.
        Activity login = StartApp.start();
        // The same login screen takes the second try because a failed login leaves it open.
        assertNull(submitPin(login, "7890"));
        assertEquals("Login FAILED", ShadowToast.getTextOfLatestToast());
        assertEquals(CustomerListActivity.class.getName(),
                submitPin(login, "1357").getComponent().getClassName());
    }
}
