package gmin.app.reservations.ts.free.rmd;

import app.reminder.AlarmScheduler;
import app.ui.DatabaseHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-arms the reminder alarms after a reboot (BOOT_COMPLETED) and at the daily refresh armed by
 * AlarmScheduler (action "tsf938uk9fd5"). The records are rebuilt off the main thread.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !"tsf938uk9fd5".equals(action)) {
            return;
        }
        final Context ctx = context.getApplicationContext();
        final PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            public void run() {
                DatabaseHelper dh = new DatabaseHelper(ctx);
                try {
                    new AlarmScheduler().rescheduleAll(ctx, dh);
                } finally {
                    dh.close();
                    if (pendingResult != null) {
                        pendingResult.finish();
                    }
                }
            }
        }).start();
    }
}
