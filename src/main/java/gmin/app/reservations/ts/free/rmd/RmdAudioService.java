/*
 * Plays a repeating reminder alert from an IntentService and keeps it alive with exact alarms. On
 * API 26 and up, every intent first registers the reminder channel and puts the service in the
 * foreground. "BB" schedules a "BW" broadcast to ReminderReceiver2 five seconds ahead and sets the
 * "alen" flag in the package-named SharedPreferences. It then starts a thread that holds a partial
 * wake lock and calls playAlert once per configured interval while "alen" stays true. "BW" only
 * schedules the next such broadcast, which scheduleAlarm skips once "alen" is false. "BE" and the
 * static stopAlarm end the loop by clearing "alen".
 */
package gmin.app.reservations.ts.free.rmd;

import app.ui.SettingsStore;

import app.compat.ChannelFactory;
import app.compat.ChannelInitializer;

import android.Manifest;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.reservations.ts.free.R;
public class RmdAudioService extends IntentService {
    /**
     * Created lazily by playAlert. The completion listener and the failure path both release it
     * and set it to null, so the next alert starts with a new player.
     */
    MediaPlayer player = null;
    Thread playbackThread;
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * -1 means nothing is saved. Otherwise it holds the music stream volume from before an alert
     * changed it, and completion or failure restores that volume and sets -1 again. It is static,
     * so a later service instance still sees a value saved by an earlier one.
     */
    static int savedVolume = -1;

    public RmdAudioService() {
        super("RmdAudioService");
    }

    private void playAlert() {
        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        int mode = am.getRingerMode();

        // Silent mode does nothing and vibrate mode vibrates for 350 ms without sound. Normal and
        // any other mode play the configured tone.
        switch (mode) {
        case AudioManager.RINGER_MODE_SILENT: // Silent (no sound nor vibrations)
            break;

        case AudioManager.RINGER_MODE_VIBRATE: // vibrate without sound
            Vibrator vibr = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibr == null) {
                return;
            }

            if (vibr.hasVibrator()) {
                try {
                    vibr.vibrate(350);
                } catch (Exception ex) {
                };
            }
            break;

        case AudioManager.RINGER_MODE_NORMAL: // normal ringer mode (sound set)
        default:
            if (player == null) {
                player = new MediaPlayer();
            }

            ContentValues settings = SettingsStore.readAllSettings(this.getApplicationContext());
            String alarmTone = settings
                    .getAsString(this.getApplicationContext().getString(R.string.kv_key_alarm_tone));
            // With no tone set, the method returns before the volume is touched, so nothing needs
            // restoring.
            if (alarmTone == null || alarmTone.trim().length() == 0) {
                return;
            }
            int ringerVolume = settings
                    .getAsInteger(this.getApplicationContext().getString(R.string.kv_key_alarm_volume));

            Uri uri = Uri.parse(alarmTone);

            // Saved only when no earlier alert still holds the original volume.
            try {
                AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
                // A second alert that starts before the first completes finds savedVolume already
                // set and keeps it. The value later restored is therefore the user's own, not the
                // alert volume.
                if (savedVolume == -1) {
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                }
                // The music stream is set to the configured alarm volume for the length of
                // playback, and the listener below puts it back.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) ringerVolume, 8);

                player.setDataSource(this.getApplicationContext(), uri);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer player) {
                        if (savedVolume != -1) {
                            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) savedVolume, 8);
                            savedVolume = -1;
                        }
                        RmdAudioService.this.player.reset();
                        RmdAudioService.this.player.release();
                        RmdAudioService.this.player = null;
                    }
                });
                // prepare is synchronous, so a tone URI that cannot be opened throws here. The
                // catch then restores the volume just as completion would.
                player.prepare();
                player.start();
            } catch (Exception ex) {
                if (savedVolume != -1) {
                    AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) savedVolume, 8);
                    savedVolume = -1;
                }
                if (player != null) {
                    player.release();
                    player = null;
                }
            }

            break;
        }
    }

    private void scheduleAlarm(Context context) {
        SharedPreferences sh = this.getSharedPreferences(
                this.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        boolean alen = sh.getBoolean("alen", true);
        if (!alen) {
            return;
        }

        Intent i = new Intent(context, ReminderReceiver2.class);
        i.setAction("BW");

        long firstTime = System.currentTimeMillis() + 5000;
        i.setData(Uri.parse("myalarms://" + 1011));
        int uniqueRequestCode = 1011;

        PendingIntent pi = PendingIntent.getBroadcast(context, uniqueRequestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) context.getApplicationContext().getSystemService(
                Context.ALARM_SERVICE);

        // Fires exactly with RTC_WAKEUP, even while the device idles, 5000 ms after the call; a
        // call at time T fires at T + 5 s.
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarm, AlarmManager.RTC_WAKEUP, firstTime, pi);
    }

    /**
     * Called by AlarmScheduler before it starts this service: registers the notification channel
     * the service posts its foreground notification on.
     */
    public static void prepare(Context context) {
        // Uses the same id, name and arguments as onHandleIntent, so the channel exists whichever
        // of the two runs first.
        if (Build.VERSION.SDK_INT >= 26) {
            ChannelInitializer.init();
            NotificationChannel channel = ChannelFactory.create(context.getString(R.string.rmd_channel_id),
                    context.getString(R.string.rmd_channel_name), 0);
            channel.setShowBadge(false);
            channel.setSound(null, (new AudioAttributes.Builder()).setUsage(5).setContentType(2).build());
            NotificationManagerCompat.from(context.getApplicationContext()).createNotificationChannel(channel);
        }
    }

    /**
     * Stops the alarm tone: clears "alen", which ends the playback loop at its next poll, drops the
     * pending "BW" keep-alive wakeup and stops the service.
     */
    public static void stopAlarm(Context context) {
        SharedPreferences.Editor e = context.getSharedPreferences(
                context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
        // commit writes before returning, so the playback thread's next poll of "alen" reads false
        // and the loop ends.
        e.putBoolean("alen", false);
        e.commit();

        Intent i = new Intent(context, ReminderReceiver2.class);
        i.setAction("BW");
        i.setData(Uri.parse("myalarms://" + 1011));
        PendingIntent pi = PendingIntent.getBroadcast(context, 1011, i,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // FLAG_NO_CREATE yields null when no matching pending intent exists, and then there is
        // nothing to cancel.
        if (pi != null) {
            ((AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE)).cancel(pi);
        }
        context.stopService(new Intent(context, RmdAudioService.class));
    }

    private void setAlarmEnabled(boolean value) {
        SharedPreferences sh = this.getSharedPreferences(
                this.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sh.edit();
        if (value) {
            e.putBoolean("alen", true);
        } else {
            e.putBoolean("alen", false);
        }
        e.commit();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        String channelId = this.getString(R.string.rmd_channel_id); // channel_id
        if (Build.VERSION.SDK_INT >= 26) {
            ChannelInitializer.init();
            NotificationChannel channel = ChannelFactory.create(channelId, this.getString(R.string.rmd_channel_name), 0);
            channel.setShowBadge(false);
            channel.setSound(null, (new AudioAttributes.Builder()).setUsage(5).setContentType(2).build());
            NotificationManagerCompat.from(getApplicationContext()).createNotificationChannel(channel);
            
            NotificationCompat.Builder builder = (new NotificationCompat.Builder(
                    this.getApplicationContext(), channelId)).setContentTitle(
                    this.getString(R.string.app_name)).setSmallIcon(R.drawable.ic_stat_alarm).setSound(null, 5)
                    .setPriority(Notification.PRIORITY_MIN).setFullScreenIntent(null, true).setAutoCancel(true)
                    .setContentText(this.getString(R.string.app_name) + "-" + 
                            this.getString(R.string.rmd_alarm_playing).replace(":", ""));
           
            Notification notification = builder.build();

   
            int notificationId = 100;
            // Id 100 differs from the 1000 used by ReminderService2, so the two foreground
            // notifications stay separate.
            this.startForeground(notificationId, notification);
        }

        if (action.equals("BW")) {
            scheduleAlarm(this.getApplicationContext());
        } else if (action.equals("BB")) {
            // The keep-alive wakeup and the flag are both set before the playback thread starts,
            // so the thread's first read of "alen" sees true.
            scheduleAlarm(this.getApplicationContext());
            setAlarmEnabled(true);

            // Start the thread
            playbackThread = new Thread(new Runnable() {
                public void run() {
                    // A negative value raises this thread's scheduling priority above the default.
                    android.os.Process.setThreadPriority(-19);

                    long alarmFrequency;
                    SharedPreferences sh;
                    boolean alen = false;

                    // Without the WAKE_LOCK permission, the thread ends before playing anything
                    // and leaves "alen" as it is.
                    if (checkSelfPermission(Manifest.permission.WAKE_LOCK) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // Overwrites the static field. The lock is held until the loop ends and is
                    // released below.
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hr3f:AL7A43k93aU");
                    if (wakeLock != null) {
                        try {
                            wakeLock.acquire();
                        } catch (Exception ex) {
                        }
                    }

                    // The interval is in milliseconds and is compared with currentTimeMillis
                    // differences; with 60000, the alert plays at 0 s, 60 s, 120 s and so on.
                    alarmFrequency = Long.parseLong(SettingsStore.querySetting(
                            getApplicationContext(),
                            getApplicationContext().getString(R.string.kv_key_alarm_frequency)));

                    sh = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                    alen = sh.getBoolean("alen", false);
                    // Read the setting that tells whether ringing should be repeated
                    while (alen == true) {
                        playAlert();
                        long startTime = System.currentTimeMillis();

                        // "alen" is read again on each pass of the wait, so a stop is seen during
                        // the wait instead of after the whole interval.
                        while (alen == true && System.currentTimeMillis() < startTime + alarmFrequency) {
                            sh = getSharedPreferences(getApplicationContext().getPackageName(),
                                    Context.MODE_PRIVATE);
                            alen = sh.getBoolean("alen", false);
                        }
                    }

                    if (wakeLock != null) {
                        try {
                            wakeLock.release();
                        } catch (Exception ex) {
                        }
                    }

                }
            });

            playbackThread.start();
        } else if (action.equals("BE")) {
            setAlarmEnabled(false);
            // Only the instance that started a playback thread holds it; otherwise there is
            // nothing to wait for.
            if (playbackThread == null) {
                return;
            }
            long startTime = System.currentTimeMillis();
            // Waits up to 30 * 1000 = 30000 ms for the playback loop to see the cleared flag, then
            // interrupts the thread whether or not it has ended.
            while (playbackThread.isAlive() && System.currentTimeMillis() < startTime + 30 * 1000) {
            }
            playbackThread.interrupt();
        }
    }
}
