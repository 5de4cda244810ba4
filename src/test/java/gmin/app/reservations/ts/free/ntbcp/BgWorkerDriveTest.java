/*
 * Runs the Drive backup worker directly under Robolectric and checks its output status. runBackup
 * seeds the settings database and stores the current time under the key ProductExpiry gives for
 * the backup product. It also gives the active network the internet capability, then calls doWork
 * on a BgWorkerDrive built from hand-made WorkerParameters. The two tests differ only in whether a
 * com.google account is registered with the shadow AccountManager. The upload test then lists
 * Drive files to find one named with today's date.
 */
package gmin.app.reservations.ts.free.ntbcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.ui.ProductExpiry;
import app.ui.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class BgWorkerDriveTest {
    Application app = RuntimeEnvironment.getApplication();

    /** Runs the exit backup's worker on a device with internet, the Drive backup bought. */
    private ListenableWorker.Result runBackup() {
        new SettingsStore(app).initializeDatabase(Locale.getDefault().getLanguage());
        // The current time goes under the backup product's key so the backup counts as bought;
        // commit writes synchronously, so the value is in place before doWork runs.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong(ProductExpiry.getNtbcpKey(), System.currentTimeMillis()).commit();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities are attached to whatever getActiveNetwork returns, so a lookup of the
        // active network's capabilities reports internet.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        // Runnable::run as the executor runs any posted task inline on the calling thread; the id
        // is random and the input Data empty.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        return new BgWorkerDrive(app, params).doWork();
    }

    @Test
    public void withNoSignedInAccountTheBackupStopsAtSignIn() {
        // No account was added, so the failure's output must carry status TASK_SIGN_IN_ERROR;
        // Result equality compares the output Data as well.
        assertEquals(ListenableWorker.Result.failure(new Data.Builder().putString("status", "TASK_SIGN_IN_ERROR").build()), runBackup());
    }

    @Test
    public void withTheDeviceAccountTheBackupFileIsUploaded() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));

        assertEquals(ListenableWorker.Result.success(new Data.Builder().putString("status", "TASK_UPLOAD_BCP_FILE_OK").build()), runBackup());
        // Each %t conversion consumes its own argument, hence three Calendar instances; the prefix
        // is bcp-, a four-digit year, two-digit month and day, then a dash.
        String today = String.format(Locale.getDefault(), "bcp-%tY%tm%td-", Calendar.getInstance(), Calendar.getInstance(), Calendar.getInstance());
        boolean uploaded = false;
        for (File file : new Drive.Builder(null, null, null).build().files().list().setQ("mimeType='application/x-binary'").execute().getFiles()) {
            // The |= keeps the flag true once any file matches, so later non-matching files in the
            // list do not reset it.
            uploaded |= file.getName().startsWith(today);
        }
        assertTrue(uploaded);
    }
}
