/*
 * Tests the reminder pipeline against Robolectric shadows. setUp seeds settings, clears the seeded
 * reminder rows and opens a database helper that tearDown closes; the helpers insert clients and
 * one-hour appointments with two alarm modes. Scheduling tests call AlarmScheduler and read the
 * shadow AlarmManager. Firing tests send the armed PendingIntent and drive ReminderService2 and
 * RmdAudioService by calling onHandleIntent directly. The volume tests register media durations
 * with ShadowMediaPlayer and read the music stream volume. The SMS tests register the SMS app's
 * service and permission, then read the RUN intent sent to it, whose tn and ts extras are parallel
 * lists of numbers and texts.
 */
package gmin.app.reservations.ts.free.rmd;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.telephony.TelephonyManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.reminder.AlarmScheduler;
import app.reminder.SmsNotifier;
import app.reminder.SmsReminderSender;
import app.ui.AbsenceLoader;
import app.ui.DatabaseHelper;
import app.ui.DurationFormatter;
import app.ui.EventDao;
import app.ui.RecordStore;
import app.ui.ScheduleDao;
import app.ui.SettingsStore;
import app.ui.VolumeDialog;
import gmin.app.reservations.ts.free.CsAppStartActivity;
import gmin.app.reservations.ts.free.EditMessageTemplatesAct;
import gmin.app.reservations.ts.free.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reminders: an appointment's reminder is armed, a due reminder fired through ReminderReceiver2
 * posts its notification and starts the tone, the tone loop stops on "BE", the volume bar previews
 * the tone, and SMS go to the SMS app (gmin.app.libsms) as intents, or warn once when it is missing.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * All three fields are assigned afresh in setUp before every test.
     */
    Application app;
    DatabaseHelper db;
    Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new SettingsStore(app).initializeDatabase(Locale.getDefault().getLanguage());
        db = new DatabaseHelper(app);
        // The seeded reminders lie between 07:00 and 08:00 today and would come first before then.
        db.getWritableDatabase().delete(app.getString(R.string.db_table_reminders), null, null);
        // A started Activity is kept for the DAO calls and the volume popup, which take an
        // Activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        db.close();
    }

    private long enterClient(String name, String phone) {
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.personal_name), name);
        cv.put(app.getString(R.string.personal_mobile_1), phone);
        return db.getWritableDatabase().insert(app.getString(R.string.perctn), null, cv);
    }

    /** An open appointment of one hour at the given start, with the two reminder modes. */
    private long enterAppointment(Calendar start, long clientId, int alarm1, int alarm2) {
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.C3_int_A2_year), start.get(Calendar.YEAR));
        cv.put(app.getString(R.string.C3_int_A3_month), start.get(Calendar.MONTH));
        cv.put(app.getString(R.string.C3_int_A4_day), start.get(Calendar.DAY_OF_MONTH));
        cv.put(app.getString(R.string.C3_int_A6_hour), start.get(Calendar.HOUR_OF_DAY));
        cv.put(app.getString(R.string.C3_int_A7_minute), start.get(Calendar.MINUTE));
        cv.put(app.getString(R.string.C3_int_A8_duration), start.get(Calendar.HOUR_OF_DAY) + 1);
        cv.put(app.getString(R.string.C3_int_A9_duration), start.get(Calendar.MINUTE));
        // alarm1 and alarm2 are mode codes the app interprets; the tests pass -1 for whichever
        // mode is not under test.
        cv.put(app.getString(R.string.C3_int_Alm1_M), alarm1);
        cv.put(app.getString(R.string.C3_int_Alm2_M), alarm2);
        cv.put(app.getString(R.string.C3_text_employees), "" + clientId);
        return ScheduleDao.insertEntry(cv, activity, db);
    }

    /** Makes the SMS app (gmin.app.libsms) present, holding the permissions it needs. */
    private void installSmsApp() {
        // Package and class of the SMS app's service both come from string resources.
        ComponentName service = new ComponentName(app.getString(R.string.smsLibClassPathA), app.getString(R.string.smsLibClassPathB));
        // Registering a ServiceInfo makes the component resolvable through the package manager;
        // the double-brace initializer fills in its package and class name.
        shadowOf(app.getPackageManager()).addOrUpdateService(new ServiceInfo() {{
            packageName = service.getPackageName();
            name = service.getClassName();
        }});
        PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(service.getPackageName());
        // SEND_SMS is recorded as requested and granted in the SMS app's package info, so a
        // permission lookup on that package finds it.
        pi.requestedPermissions = new String[] {Manifest.permission.SEND_SMS};
        pi.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
    }

    @Test
    public void appointmentReminderArmsItsAlarm() {
        Calendar start = Calendar.getInstance();
        // Three hours ahead keeps a one-hour-early reminder still in the future.
        start.add(Calendar.HOUR_OF_DAY, 3);
        // Mode 4 on alarm 1; the expected trigger below is one hour before the start.
        enterAppointment(start, enterClient("Ann", "5551234"), 4, -1);
        new AlarmScheduler().rescheduleAll(app, db);

        // The expected trigger is the start cut to the whole minute, less one hour: a start at
        // 13:15:42 gives 12:15:00.
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        start.add(Calendar.HOUR_OF_DAY, -1);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(start.getTimeInMillis(), next.getTriggerAtMs());
        Intent fired = shadowOf(next.operation).getSavedIntent();
        assertEquals(ReminderReceiver2.class.getName(), fired.getComponent().getClassName());
        // The alarm reaches ReminderReceiver2 with action AT.
        assertEquals("AT", fired.getAction());
    }

    @Test
    public void rearmingReplacesTheOldAlarms() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, 3);
        long id = enterAppointment(start, enterClient("Ann", "5551234"), 4, -1);
        new AlarmScheduler().rescheduleAll(app, db);
        ScheduleDao.deleteById(id, activity, db);
        // The appointment is deleted between two reschedules, so any AT alarm left would be one
        // armed by the first pass.
        new AlarmScheduler().rescheduleAll(app, db);

        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // No alarm may still carry AT, so rescheduleAll has to cancel its earlier alarms
            // rather than only add new ones.
            assertFalse("AT".equals(shadowOf(a.operation).getSavedIntent().getAction()));
        }
    }

    @Test
    public void dueReminderPostsNotificationAndStartsTone() throws Exception {
        ContentValues task = new ContentValues();
        task.put(app.getString(R.string._time_tx_), "Call back");
        task.put(app.getString(R.string._td_descr_), "Call back Ann");
        // Due 1500 ms from now; the 1600 ms sleep below makes it past due when the alarm fires.
        task.put(app.getString(R.string._time_), System.currentTimeMillis() + 1500);
        EventDao.insertEvent(task, app, db);
        new AlarmScheduler().rescheduleAll(app, db);
        ShadowAlarmManager.ScheduledAlarm armed = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        Thread.sleep(1600);

        // Sending the armed PendingIntent delivers the broadcast, idling runs the receiver, and
        // the receiver is expected to start ReminderService2.
        armed.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ReminderService2.class.getName(), service.getComponent().getClassName());
        ReminderService2 reminders = Robolectric.buildService(ReminderService2.class, service).create().get();
        // onHandleIntent is called directly, so the service's work runs synchronously on the test
        // thread.
        reminders.onHandleIntent(service);

        ArrayList<Notification> posted = new ArrayList<>(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications());
        Notification shown = null;
        for (Notification n : posted) {
            CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            // Titles are matched by suffix, so a title with text before the description still
            // counts; if several match, the last one is kept.
            if (title != null && title.toString().endsWith("Call back Ann")) shown = n;
        }
        assertNotNull(shown);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(CsAppStartActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("cxxxx", tap.getStringExtra("tt"));
        Intent tone = shadowOf(app).getNextStartedService();
        assertEquals(RmdAudioService.class.getName(), tone.getComponent().getClassName());
        // BB starts the tone; the tone tests below stop it with BE.
        assertEquals("BB", tone.getAction());
    }

    @Test
    public void smsRemindersWithoutSmsAppGiveOneWarning() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, 3);
        // Two SMS reminders (alarm 2) already due, as AlarmScheduler records them.
        for (String name : new String[] {"Ann", "Bob"}) {
            ContentValues due = new ContentValues();
            // REM_UID ties each reminder row to its freshly inserted appointment.
            due.put(app.getString(R.string.REM_UID), enterAppointment(start, enterClient(name, "5551234"), -1, 4));
            due.put(app.getString(R.string.REM_FLAG), 1);
            // An alarm time one second in the past makes both rows due for runDueAlarms.
            due.put(app.getString(R.string.REM_ALARM), System.currentTimeMillis() - 1000);
            due.put(app.getString(R.string.REM_SMS), 0L);
            RecordStore.add(due, app, db);
        }
        new AlarmScheduler().runDueAlarms(app);

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Two due SMS reminders yield exactly one notification, the missing-SMS warning.
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.Msg_SMSMissing), posted.get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // With the SMS app absent, no service was started at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void volumeBarPreviewsToneAtChosenVolume() {
        String tone = "content://media/internal/audio/media/7";
        // Registers a 500 ms duration with no preparation delay for the tone URI, so
        // ShadowMediaPlayer can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(tone)), new ShadowMediaPlayer.MediaInfo(500, 0));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The music stream starts at 3, so both the rise to 9 and the fall back to 3 can be
        // observed.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        int[] chosen = {-1};
        // The callback stores arg1 of the message it receives; returning true marks the message as
        // handled.
        VolumeDialog.showVolumePopup(activity, activity.getWindow().getDecorView(), db, 3, tone, m -> {
            chosen[0] = m.arg1;
            return true;
        });
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ((SeekBar) popup.getContentView().findViewById(R.id.seekBarVolume)).setProgress(9);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The preview plays to its end, then the earlier volume is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second of looper time outlasts the registered 500 ms duration.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        popup.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the popup reports the last bar position, 9, through the callback.
        assertEquals(9, chosen[0]);
    }

    @Test
    public void alertRepeatedDuringToneStillRestoresMusicVolume() throws Exception {
        String tone = "content://media/internal/audio/media/7";
        // A 5000 ms tone is still playing when the next alert arrives.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(tone)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The tone URI and volume 12 are inserted as raw settings rows; 12 is the level the alert
        // raises the music stream to.
        for (String[] setting : new String[][] {{app.getString(R.string.kv_key_alarm_tone), tone}, {app.getString(R.string.kv_key_alarm_volume), "12"}}) {
            ContentValues cv = new ContentValues();
            cv.put(app.getString(R.string.db_key), setting[0]);
            cv.put(app.getString(R.string.db_value), setting[1]);
            db.getWritableDatabase().insert(app.getString(R.string.db_table_settings), null, cv);
        }
        SettingsStore.updateSetting(app, app.getString(R.string.kv_key_alarm_frequency), "1000");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // WAKE_LOCK is granted for the service before it starts.
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        RmdAudioService service = Robolectric.buildService(RmdAudioService.class).create().get();
        service.onHandleIntent(new Intent("BB"));
        // Polls up to 100 times at 50 ms, about 5 s, until the player exists and is playing, since
        // playback starts on another thread.
        for (int i = 0; i < 100 && (service.player == null || !service.player.isPlaying()); i++) Thread.sleep(50);
        // While the tone plays, the music stream is at the configured 12.
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A second of the 5 s tone plays, then the next alert restarts it before it ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 100 && service.player.getCurrentPosition() >= 1000; i++) Thread.sleep(50);
        service.onHandleIntent(new Intent("BE"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Even though the alert restarted the tone mid-play, after BE and 10 s of looper time the
        // music volume is back at its earlier 3.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void toneVibratesInVibrateModeUntilStopped() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        RmdAudioService tone = Robolectric.buildService(RmdAudioService.class).create().get();
        tone.onHandleIntent(new Intent("BB"));
        // 300 ms gives the playback thread time to start the vibrator.
        Thread.sleep(300);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        tone.onHandleIntent(new Intent("BE"));
        // BE must have ended the playback thread by the time onHandleIntent returns.
        assertFalse(tone.playbackThread.isAlive());
        // The default here is true, so false proves alen was written as false.
        assertFalse(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean("alen", true));
    }

    @Test
    public void smsReminderSendsFilledTemplateToSmsApp() {
        installSmsApp();
        SettingsStore.updateSetting(app, app.getString(R.string.SS_SENDSMS_TEXT),
                "Hello " + app.getString(R.string.textpart_in_sms_text_for_client_name) + ", see you soon");
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        // The appointment is tomorrow, with SMS mode 7 on alarm 2 and no alarm 1.
        long id = enterAppointment(start, enterClient("Ann", "5551234"), -1, 7);

        new SmsReminderSender().sendReminders(app, db, id);

        Intent sms = shadowOf(app).getNextStartedService();
        assertEquals(app.getString(R.string.smsLibClassPathA), sms.getComponent().getPackageName());
        assertEquals("RUN", sms.getAction());
        // tn and ts are parallel lists: the first number gets the first text.
        assertEquals("5551234", sms.getStringArrayListExtra("tn").get(0));
        assertEquals("Hello Ann, see you soon", sms.getStringArrayListExtra("ts").get(0));
    }

    @Test
    public void reminderFromEveryEditorButtonLeavesNoToken() {
        installSmsApp();
        EditMessageTemplatesAct editor = Robolectric.buildActivity(EditMessageTemplatesAct.class,
                new Intent().putExtra("md", 2)).setup().get();
        EditText text = editor.findViewById(R.id.et_msg_template);
        text.setText("See you");
        ViewGroup rows = editor.findViewById(R.id.repeatLayout);
        // Each visible row's first child is its append button; the caret moves to the end before
        // each click so every token lands after the text.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).getVisibility() == View.VISIBLE) {
                text.setSelection(text.length());
                ((ViewGroup) rows.getChildAt(i)).getChildAt(0).performClick();
            }
        }
        editor.findViewById(R.id.ebtn_dln_done).performClick();
        ContentValues room = new ContentValues();
        room.put(app.getString(R.string.absence_fragment_name), "Room A");
        ContentValues van = new ContentValues();
        van.put(app.getString(R.string.field_room_name), "Van");
        ContentValues refs = new ContentValues();
        refs.put(app.getString(R.string.field_schedule_entry_dbRefStaff), AbsenceLoader.insert(room, app, db));
        // Room A is inserted through AbsenceLoader and referenced as staff, and Van is inserted
        // through DurationFormatter and referenced as room, so these tokens have values.
        refs.put(app.getString(R.string.field_schedule_entry_dbRefRoom), DurationFormatter.insert(van, activity, db));
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        long id = enterAppointment(start, enterClient("Ann", "5551234"), -1, 7);
        ScheduleDao.updateById(id, refs, app, db);

        new SmsReminderSender().sendReminders(app, db, id);

        String sent = shadowOf(app).getNextStartedService().getStringArrayListExtra("ts").get(0);
        // The first token in button order fills with Room A right after the typed text.
        assertTrue(sent, sent.startsWith("See you Room A"));
        // No '[' may remain, so every appended token was replaced.
        assertFalse(sent, sent.contains("["));
    }

    @Test
    public void bookingConfirmationGoesToSmsApp() {
        installSmsApp();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);
        // SMS reminders on, setReminder_send_at_bday_alert set to 1, and a template that names the
        // contact through the variable token.
        SettingsStore.updateSetting(app, app.getString(R.string.setGeneral_sms_reminders), "Y");
        SettingsStore.updateSetting(app, app.getString(R.string.setReminder_send_at_bday_alert), "1");
        SettingsStore.updateSetting(app, app.getString(R.string.setGeneral_bday_text_presubst),
                "Booked for " + app.getString(R.string.variable_sms_contact));
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 2);
        // Both alarm modes are -1, so the SMS can only come from the startSmsService call below.
        long id = enterAppointment(start, enterClient("Bob", "5550000"), -1, -1);

        // Mode 1 with the appointment id sends the confirmation; the contact variable becomes Bob.
        SmsNotifier.startSmsService(id, 1, app, db);

        Intent sms = shadowOf(app).getNextStartedService();
        assertNotNull(sms);
        assertEquals("RUN", sms.getAction());
        assertEquals("5550000", sms.getStringArrayListExtra("tn").get(0));
        assertEquals("Booked for Bob", sms.getStringArrayListExtra("ts").get(0));
    }
}
