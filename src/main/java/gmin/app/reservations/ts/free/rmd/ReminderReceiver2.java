package gmin.app.reservations.ts.free.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Receives the reminder broadcasts. "AT" (an armed reminder is due) starts ReminderService2, which
 * fires the due alarms; "BE" (a reminder notification was dismissed) stops the alarm tone; "BW"
 * (the tone's keep-alive wakeup) is passed on to RmdAudioService.
 */
public class ReminderReceiver2 extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        Intent srvIntent;
        switch (action) {
            case "AT":
                srvIntent = new Intent(context, ReminderService2.class);
                srvIntent.setAction("AT");
                ContextCompat.startForegroundService(context, srvIntent);
                break;
            case "BE":
                RmdAudioService.stopAlarm(context);
                break;
            case "BW":
                srvIntent = new Intent(context, RmdAudioService.class);
                srvIntent.setAction("BW");
                ContextCompat.startForegroundService(context, srvIntent);
                break;
            default:
                break;
        }
    }
}
