package app.compat;

import android.app.NotificationChannel;

import androidx.annotation.RequiresApi;

/**
 * Makes the notification channels the services and NotificationHelper register.
 */
public abstract class ChannelFactory {
    @RequiresApi(26)
    public static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
