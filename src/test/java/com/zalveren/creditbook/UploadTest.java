/*
 * Checks the drawer's upload action against a local FTP server started on a free port.
 * uploadFromTheDrawer starts that server, points the app at a settings stub that names it, opens
 * the customer list, picks drawer entry 6 and confirms the dialog. Each test then waits for the
 * expected toast and inspects the server's home folder. The ftp and settingsHost fields hold what
 * a test started so that stop() can shut both down after it.
 */
package com.zalveren.creditbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubs.SettingsHostStub;

/** Upload of the backup to the FTP server named by the settings file (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    final Context context = RuntimeEnvironment.getApplication();
    FtpServer ftp;
    SettingsHostStub settingsHost;

    @After
    public void stop() {
        // Either field can still be null when a test fails before its servers start, so each is
        // checked before stopping.
        if (ftp != null) {
            ftp.stop();
        }
        if (settingsHost != null) {
            settingsHost.stop();
        }
        // Closes the app database between tests so that the next test starts from a fresh one.
        AppTestSupport.closeDatabase();
    }

    /** An FTP server on 127.0.0.1 and a free port; the user may write only if asked. */
    int startFtp(File home, boolean writable) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; the real port is read back from the listener
        // once the server is running.
        listenerFactory.setPort(0);
        Listener listener = listenerFactory.createListener();
        factory.addListener("default", listener);
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("shop");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        List<Authority> authorities = new ArrayList<>();
        if (writable) {
            // Without WritePermission the user can log in but cannot create folders or store
            // files, which is the refusal the failure test depends on.
            authorities.add(new WritePermission());
        }
        user.setAuthorities(authorities);
        users.save(user);
        factory.setUserManager(users);
        ftp = factory.createServer();
        ftp.start();
        return listener.getPort();
    }

    CustomerListActivity uploadFromTheDrawer(boolean writable, File home) throws Exception {
        home.mkdirs();
        settingsHost = new SettingsHostStub("127.0.0.1", "shop", "secret", startFtp(home, writable), "/backups/");
        // The app fetches its upload settings from this URL, so the host, user, password, port and
        // "/backups/" folder come from the stub rather than from a real server.
        System.setProperty("creditbook.paramsUrl", settingsHost.url());
        CustomerListActivity list = BackupRestoreTest.openList(context, "7890");
        BackupRestoreTest.drawer(list, 6);
        BackupRestoreTest.click(BackupRestoreTest.dialog(), DialogInterface.BUTTON_POSITIVE);
        return list;
    }

    @Test
    public void uploadPutsTheBackupZipOnTheServer() throws Exception {
        File home = new File(context.getCacheDir(), "ftp-home");
        uploadFromTheDrawer(true, home);
        // The expected file name uses today's date as two-digit day, short month name and
        // two-digit year in the default locale, so it only matches a backup made on the same day.
        String name = "CreditBook_9876500000_" + new SimpleDateFormat("dd_MMM_yy").format(new Date()) + ".zip";
        String done = name + " uploaded to " + AppConfig.appName + " Server Successfully";
        assertTrue(AppTestSupport.awaitMain(() -> done.equals(ShadowToast.getTextOfLatestToast())));

        // The file lands under the settings folder "backups" plus a subfolder named by the number
        // in the file name, inside the FTP user's home.
        File uploaded = new File(home, "backups/9876500000/" + name);
        File local = new File(AppConfig.externalStorageDir + "/CreditBook/Database/" + name);
        assertTrue(uploaded.exists());
        assertEquals(local.length(), uploaded.length());
        assertFalse(new File(AppConfig.externalStorageDir + "/CreditBook/Database/Backup.txt").exists());
    }

    @Test
    public void aServerThatRefusesTheFolderGivesTheFailureToast() throws Exception {
        File home = new File(context.getCacheDir(), "ftp-readonly");
        uploadFromTheDrawer(false, home);
        assertTrue(AppTestSupport.awaitMain(() -> "Your file upload has failed!".equals(ShadowToast.getTextOfLatestToast())));
        // The read-only user could create nothing, not even the backups folder, so home must still
        // be empty.
        assertEquals(0, home.list().length);
    }
}
