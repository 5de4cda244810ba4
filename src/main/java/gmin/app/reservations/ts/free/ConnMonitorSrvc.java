package gmin.app.reservations.ts.free;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Started by SyncStateStore.startConnMonitor with action "ConnMonitorSrvc:start" when web calendar
 * data changed. As a foreground service it shows its notification at once. The web calendar
 * upload itself is not part of this app, so the service then stops again.
 */
public class ConnMonitorSrvc extends Service {
    private static final String channelId = "ConnMonitorSrvc";
    private static final int notificationId = 7301;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.app_name))
                .build();
        startForeground(notificationId, notification);

        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
