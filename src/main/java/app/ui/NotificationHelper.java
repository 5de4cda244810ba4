/*
 * Builds and posts notifications in four variants. On Android 8.0 (API 26) and later, each one
 * first creates its channel with badges off and a null sound. The variants differ in the activity
 * that a tap opens, their priority and style, and whether dismissing the notification sends the
 * broadcast action BE to ReminderReceiver2. Each one passes its id to
 * NotificationManagerCompat.notify, so posting again with the same id replaces the earlier
 * notification.
 */
package app.ui;

import app.compat.ChannelFactory;
import app.compat.ChannelInitializer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.reservations.ts.free.CsAppStartActivity;
import gmin.app.reservations.ts.free.PurchaseProdAct;
import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.rmd.ReminderReceiver2;

import java.util.Calendar;

public abstract class NotificationHelper {

    /**
     * b1 attaches a tap intent that opens PurchaseProdAct with the message. b2 raises both the
     * channel importance and the priority, and also starts PurchaseProdAct at once;
     * FLAG_ACTIVITY_NEW_TASK lets that start work from a context that is not an activity.
     */
    public static void showNotification(Context context, String chId, String chName, String msg, int smallIcon, int nId, boolean b1, boolean b2) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = b2 ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = ChannelFactory.create(chId, chName, importance);
            mChannel.setShowBadge(false);
            // A null sound Uri with notification usage makes the channel silent.
            mChannel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            NotificationManagerCompat.from(context).createNotificationChannel(mChannel);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        Intent intent = new Intent(context, PurchaseProdAct.class);
        intent.putExtra("tt", "cxxxx");
        intent.putExtra("bd", msg);

        // With request code 0 and FLAG_UPDATE_CURRENT, every call reuses one PendingIntent and
        // replaces its extras, so older notifications from here open with the newest message; one
        // of FLAG_IMMUTABLE or FLAG_MUTABLE is required on Android 12 and later.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, chId)
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_person))
                .setContentTitle(msg)
                .setOngoing(false)
                .setSound(null, AudioManager.STREAM_NOTIFICATION)
                .setAutoCancel(true);

        // The builder already received chId; this sets the same id again on Android 8.0 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.setChannelId(chId);
        }

        if (b1) {
            notification.setContentIntent(pIntent);
        }

        if (b2) {
            Intent initintent = new Intent(context, PurchaseProdAct.class);
            initintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(initintent);

            notification.setPriority(NotificationCompat.PRIORITY_HIGH).setFullScreenIntent(null, true);
        } else {
            notification.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        notificationManager.notify(nId, notification.build());
    }

    /**
     * Always uses high importance and priority; a tap opens CsAppStartActivity with the message,
     * and dismissing sends BE to ReminderReceiver2.
     */
    public static void showReminderNotification(Context context, String CHANNEL_ID, String CHANNEL_NAME, int nId, String msg, int smallIcon) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = ChannelFactory.create(CHANNEL_ID, CHANNEL_NAME, importance);
            mChannel.setShowBadge(false);
            mChannel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            NotificationManagerCompat.from(context).createNotificationChannel(mChannel);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        Intent intent = new Intent(context, CsAppStartActivity.class);
        intent.putExtra("tt", "cxxxx");
        intent.putExtra("bd", msg);

        Calendar calendar = Calendar.getInstance();
        // The request code is minute*100 + second of the current time, for example 12:34:56 gives
        // 3456. Notifications posted in different seconds therefore get separate PendingIntents
        // and keep their own message extras, while two in the same second, or exactly an hour
        // apart, share one.
        PendingIntent pIntent = PendingIntent.getActivity(context, calendar.get(Calendar.MINUTE)*100 + calendar.get(Calendar.SECOND), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent intentRemAlarms = new Intent(context, ReminderReceiver2.class);
        intentRemAlarms.setAction("BE");
        // Request code 0 gives every notification the same delete intent, which carries no extras.
        PendingIntent pIntentRemAlarms = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intentRemAlarms, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notification =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(smallIcon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_person))
                        .setContentTitle(msg)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setFullScreenIntent(null, true)
                        .setContentIntent(pIntent)
                        .setDeleteIntent(pIntentRemAlarms)
                                .setSound(null, AudioManager.STREAM_NOTIFICATION)
                        .setLocalOnly(true)
                        .setAutoCancel(true)
          ;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.setChannelId(CHANNEL_ID);
        }

        notificationManager.notify(nId, notification.build());
    }

    /**
     * Posts on the default channel, whose id and name come from string resources, with default
     * importance; BigTextStyle shows the whole msg when the notification is expanded, under ctitle
     * as the title.
     */
    public static void showDefaultNotification(Context context, String ctitle, String msg, int smallIcon, int nId) {

        int importance;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelInitializer.init();

            importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = ChannelFactory.create(
                    context.getString(R.string.notification_default_channel_id),
                    context.getString(R.string.notification_default_channel_name), importance);
            mChannel.setShowBadge(false);
            mChannel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            NotificationManagerCompat.from(context).createNotificationChannel(mChannel);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        Intent intent = new Intent(context, CsAppStartActivity.class);
        intent.putExtra("tt", "cxxxx");
        intent.putExtra("bd", msg);

        // Unlike the reminder variants, request code 0 makes all default notifications share one
        // tap intent, whose extras hold the latest msg.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notification =
                new NotificationCompat.Builder(context, context.getString(R.string.notification_default_channel_id))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setSmallIcon(smallIcon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_person))
                        .setContentTitle(ctitle)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setFullScreenIntent(null, true)
                        .setContentIntent(pIntent)
                        .setSound(null, AudioManager.STREAM_NOTIFICATION)
                        .setLocalOnly(true)
                        .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.setChannelId(context.getString(R.string.notification_default_channel_id));
        }

        notificationManager.notify(nId, notification.build());


    }

    /**
     * isCategory picks what a tap opens: true opens ItemsListAct by class name with po=true and
     * the saved theme, and false opens CsAppStartActivity with the comment. The title is always
     * the scheduled_notification string, and the comment goes into BigTextStyle.
     */
    public static void showScheduledNotification(Context context, String CHANNEL_ID, String CHANNEL_NAME, int notificationId,
                                                 String comment, int icon, boolean isCategory) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = ChannelFactory.create(CHANNEL_ID, CHANNEL_NAME, importance);
            mChannel.setShowBadge(false);
            mChannel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            NotificationManagerCompat.from(context).createNotificationChannel(mChannel);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        Intent intent;

        if (isCategory) {
            intent = new Intent();
            // The class name is built from the package-name resource: package p gives
            // p.ItemsListAct.
            intent.setClassName(context.getString(R.string.package_name), context.getString(R.string.package_name) + ".ItemsListAct");
            // CLEAR_TOP finishes any activities above an existing ItemsListAct in its task;
            // NEW_TASK is needed because a notification starts the activity from outside one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("po", true);
            intent.putExtra("thi", ThemeUtils.getSavedTheme(context));

        } else {
            intent = new Intent(context, CsAppStartActivity.class);
            intent.putExtra("tt", "cxxxx");
            intent.putExtra("bd", comment);
        }

        Calendar calendar = Calendar.getInstance();
        PendingIntent pIntent = PendingIntent.getActivity(context, calendar.get(Calendar.MINUTE)*100 + calendar.get(Calendar.SECOND), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent intentRemAlarms = new Intent(context, ReminderReceiver2.class);
        intentRemAlarms.setAction("BE");
        PendingIntent pIntentRemAlarms = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intentRemAlarms, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int priority;
        priority = NotificationCompat.PRIORITY_HIGH;

        NotificationCompat.Builder notification =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(comment))
                        .setSmallIcon(icon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_person))
                .setContentTitle(context.getString(R.string.scheduled_notification))
                .setPriority(priority)
                .setFullScreenIntent(null, true)
                .setContentIntent(pIntent)
                .setDeleteIntent(pIntentRemAlarms)
                .setLocalOnly(true)
                        .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.setChannelId(CHANNEL_ID);
        }

        notificationManager.notify(notificationId, notification.build());
    }
}
