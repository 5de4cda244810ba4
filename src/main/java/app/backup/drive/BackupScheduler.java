/*
 * Queues one background run of BgWorkerDrive through WorkManager. It may start no sooner than 9
 * seconds after the call, and only while an unmetered network is available and the battery is not
 * low; charging is not required. The request carries an empty Data object as input.
 */
package app.backup.drive;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import gmin.app.reservations.ts.free.ntbcp.BgWorkerDrive;

import java.util.concurrent.TimeUnit;

public class BackupScheduler {

    public void schedule(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .setRequiresCharging(false)
                .setRequiresBatteryNotLow(true)
                .build();

        Data data = new Data.Builder().build();

        WorkRequest backupWorkRequest =
                new OneTimeWorkRequest.Builder(BgWorkerDrive.class)
                        .setInputData(data)

                        .setInitialDelay(9, TimeUnit.SECONDS)
                        .setConstraints(constraints)
                        .build();

        // Plain enqueue, not unique work, so each call adds another independent request.
        WorkManager.getInstance(context).enqueue(backupWorkRequest);
    }
}
