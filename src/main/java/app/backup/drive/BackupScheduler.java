package app.backup.drive;

import android.content.Context;

import androidx.work.Data;

import gmin.app.reservations.ts.free.ntbcp.BgWorkerDrive;

import java.util.concurrent.TimeUnit;

import r0.n_2;
import r0.p_2;
import r0.y_2;
import r0.z_2;

public class BackupScheduler {

    /**
     * Builds a work request for BgWorkerDrive with empty input data and constraints that use the
     * UNMETERED network type, then enqueues it.
     */
    public void schedule(Context context) {
        r0.d_2 constraints = new r0.d_2.a_2()
                .b(n_2.UNMETERED)
                .d(false)
                .c(true)
                .a();

        Data data = new Data.Builder().build();

        z_2 backupWorkRequest =
                new p_2.a_2(BgWorkerDrive.class)
                        .l(data)

                        .k(9, TimeUnit.SECONDS)
                        .i(constraints)
                        .b();

        y_2.d(context).c(backupWorkRequest);
    }
}
