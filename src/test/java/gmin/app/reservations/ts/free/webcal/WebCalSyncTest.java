/*
 * Runs under Robolectric and checks that SyncStateStore.startConnMonitor starts no service when
 * only a sync timestamp has been saved, and that it starts ConnMonitorSrvc with the action
 * "ConnMonitorSrvc:start" once a current "webcal.30" entry is in the preferences file named after
 * the package.
 */
package gmin.app.reservations.ts.free.webcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import app.ui.SyncStateStore;

import gmin.app.reservations.ts.free.ConnMonitorSrvc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebCalSyncTest {
    @Test
    public void changedDataStartsTheMonitorOnlyWithAWebcalSubscription() {
        Application app = RuntimeEnvironment.getApplication();
        new SyncStateStore().saveTimestamp(app, System.currentTimeMillis(), 1);

        SyncStateStore.startConnMonitor(app);
        // The shadow returns null when no service start was recorded, so the first call must start
        // nothing.
        assertNull(shadowOf(app).getNextStartedService());

        // a one-month webcal purchase made now (set by the test only)
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong("webcal.30", System.currentTimeMillis()).commit();
        // The saved timestamp is the same as in the first call and only the new preference
        // differs, so the preference alone makes the service start now.
        SyncStateStore.startConnMonitor(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ConnMonitorSrvc.class.getName(), started.getComponent().getClassName());
        assertEquals("ConnMonitorSrvc:start", started.getAction());
    }
}
