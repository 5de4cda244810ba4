/*
 * Keeps reminder alarms for schedule slots and events armed through AlarmManager, and acts on them
 * when they fire. runDueAlarms walks the record rows, shows notifications, starts the alarm sound
 * at most once per run or hands slot reminders to SmsReminderSender, and stamps each handled row
 * with the time it ran. It then calls rescheduleAll, which rebuilds the record table from
 * ScheduleDao and EventDao and calls scheduleNextAlarms. scheduleNextAlarms cancels every alarm
 * listed under the preference key "armdrc", arms the soonest records again, and arms a refresh
 * just after the next midnight. The "armdrc" list and the notification counter kept in the package
 * preferences are the state carried from one run to the next.
 */
package app.reminder;

import app.ui.ContactDao;
import app.ui.DatabaseHelper;
import app.ui.AbsenceLoader;
import app.ui.EventDao;
import app.ui.NotificationHelper;
import app.ui.RecordEntry;
import app.ui.RecordStore;
import app.ui.DurationFormatter;
import app.ui.ChangeTriggers;
import app.ui.ScheduleDao;
import app.ui.SettingsStore;
import app.ui.TimeFormatter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.AlarmManagerCompat;

import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.rmd.RmdAudioService;
import gmin.app.reservations.ts.free.rmd.BgWorkerAudio;
import gmin.app.reservations.ts.free.rmd.BootCompleteReceiver;
import gmin.app.reservations.ts.free.rmd.ReminderReceiver2;

import java.util.ArrayList;
import java.util.Calendar;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

public class AlarmScheduler {
    /**
     * One candidate alarm: the record row id, the slot or event id, the fire time in milliseconds
     * and the alarm type. Ordering uses the fire time alone, so sorting a list of these puts the
     * soonest alarm first.
     */
    class ScheduledAlarm implements Comparable{
        long dbId;
        long eventId;
        long timeMillis;
        int alarmType;//0 slot notification, 1 SMS, 2 slot sound only, 3 event notification
        /**
         * Compares the two longs instead of subtracting them, so the result stays right for times
         * far apart, where a long difference cast to int could flip sign.
         */
        public int compareTimes(ScheduledAlarm sa){
            if(timeMillis<sa.timeMillis)return -1;
            if(timeMillis>sa.timeMillis)return 1;
            return 0;
        }
        public ScheduledAlarm(long dbId,long eventId,long timeMillis,int alarmType){
            this.dbId=dbId;
            this.eventId = eventId;
            this.timeMillis=timeMillis;
            this.alarmType=alarmType;
        }

        public long getTimeMillis() {
            return timeMillis;
        }

        public int getAlarmType() {
            return alarmType;
        }


        /**
         * The argument is cast to ScheduledAlarm, so comparing against any other type throws
         * ClassCastException.
         */
        @Override
        public int compareTo(Object o) {
            return compareTimes((ScheduledAlarm)o);
        }

        @Override
        public String toString() {
            return "rmd_ts: "+this.timeMillis+" rtcAlarmType: "+this.alarmType+"  dbID: "+this.dbId;
        }
    }

    /**
     * Static helper used by the sort lambda in scheduleNextAlarms; it gives the same result as
     * e1.compareTimes(e2).
     */
    private static int compareAlarmEntries(ScheduledAlarm e1, ScheduledAlarm e2){
        int res=0;
        res=e1.compareTimes(e2);
        return res;
    }

    /**
     * PendingIntent matching compares action, data, component and request code, not extras. The
     * request codes armed by scheduleAlarm are kept in the package preferences (key "armdrc"), so
     * each armed intent is rebuilt with its own data URI and request code and cancelled.
     */
    private void cancelAlarms(Context paramContext){
        AlarmManager localAlarmManager=(AlarmManager)paramContext.getSystemService("alarm");
        SharedPreferences  sharedPreferences = paramContext.getSharedPreferences(
                paramContext.getPackageName(), Context.MODE_PRIVATE);
        // split drops trailing empty strings, so a stored "12,34," yields "12" and "34", while an
        // empty stored value yields one empty string that the next line skips.
        for(String rc : sharedPreferences.getString("armdrc", "").split(",")) {
            if(rc.isEmpty()) continue;
            Intent localIntent1=new Intent(paramContext,ReminderReceiver2.class);
            localIntent1.setAction("AT");
            localIntent1.setData(Uri.parse("myalarms://" + rc));
            PendingIntent localPendingIntent1=PendingIntent.getBroadcast(paramContext,
                    Integer.parseInt(rc),
                    localIntent1,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE );
            if(localPendingIntent1!=null)try{
                localAlarmManager.cancel(localPendingIntent1);
            }catch (Exception localException1){
            }
        }
        // The list is emptied after cancelling so it only ever names alarms armed since this call;
        // commit writes it at once, so the appends made by scheduleAlarm right after start from an
        // empty value.
        sharedPreferences.edit().putString("armdrc", "").commit();

        // Rebuilds the refresh intent with the same action, data URI and request code 2 that
        // scheduleNextAlarms passes to scheduleMidnightRefresh, so the pending midnight refresh is
        // cancelled as well.
        Intent localIntent2 =
                new Intent(paramContext,
                        BootCompleteReceiver.class);
        localIntent2.setAction("tsf938uk9fd5");
        localIntent2.setData(Uri.parse("myalarms://" + 2));
        PendingIntent localPendingIntent2=PendingIntent.getBroadcast(
                paramContext,
                2,
                localIntent2,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        if(localPendingIntent2!=null)try{
            localAlarmManager.cancel(localPendingIntent2);
        }catch(Exception localException2){
        }
    }

    /**
     * Builds the label for a slot according to the view type setting. Room view gives the room
     * text; client view gives the slot's own room field if it is not blank, otherwise the joined
     * client names; lesson view gives the joined client names; any other view gives the employee
     * name. A blank result falls back to the employee name, then to " ...". A negative id or null
     * context returns "", and so does a missing slot.
     */
    private String describeAlarm(long dbIdEvent, Context paramContext, DatabaseHelper mDb) {
        String desc="";
        if(dbIdEvent>=0 && paramContext!=null) {
            ContentValues cVStore = ScheduleDao.getEntryValues(dbIdEvent, paramContext, mDb);
            if(cVStore==null)return "";
            ContentValues cVWorker =
                    AbsenceLoader.loadById(
                    cVStore.getAsLong(paramContext.
                                    getResources().
                                    getString(R.string.field_schedule_entry_dbRefEmpl)),
                    paramContext, mDb);

            String room = DurationFormatter.loadText(
                    cVStore.getAsLong(paramContext.getString(R.string.field_schedule_entry_dbRefRoom)),
                    paramContext, mDb);

            // The setting is parsed with Integer.parseInt, so a stored value that is not a number
            // throws NumberFormatException out of this method.
            int vt = Integer.parseInt(SettingsStore.querySetting(
                    paramContext,paramContext.getResources().getString(R.string.SS_VIEWTYPE)));
            if (vt == paramContext.getResources().getInteger(R.integer._b_vt_room)) {
                // vt by rooms
                desc = room;
            }
            else  if (vt == paramContext.getResources().getInteger(R.integer._b_vt_sv)) {
                // vt by clients
                room = cVStore.getAsString(paramContext.getString(R.string.field_schedule_entry_room));
                // In client view, a blank slot text means the slot names no place, so the label is
                // built from its clients instead.
                if (room.trim().length() == 0) {
                    // client name
                    ArrayList<Long> altp = ScheduleDao.parseIdList(
                            cVStore.getAsString(paramContext.getString(R.string.field_schedule_entry_dbentries)));
                    if (altp.size() > 0) {
                        // get client name
                        for (Long cl : altp) {

                            ContentValues cVClient = ContactDao.getContact(cl.longValue(), paramContext, mDb);
                            if (cVClient == null) continue;
                            if (desc.length() > 0) {
                                desc = desc + ", ";
                            }
                            if (cVClient.getAsString(
                                    paramContext.
                                            getString(R.string.field_client_name))
                                    .length() > 0) {

                                desc = desc + cVClient.getAsString(
                                        paramContext.
                                                getString(R.string.field_client_name));
                                if (!cVClient.getAsString(paramContext.
                                                getString(R.string.field_client_surname))
                                        .isEmpty()
                                ) {
                                    desc = desc + " ";
                                }
                            }
                            desc = desc + cVClient.getAsString(
                                    paramContext.
                                            getString(R.string.field_client_surname));


                        }
                    }

                } else {
                    // room name
                    desc = room;
                }
            } else if (vt == paramContext.getResources().getInteger(R.integer._b_vt_lesson)){
                // Same client joining as the client view, without first looking at the slot's own
                // text.
                ArrayList<Long> altp = ScheduleDao.parseIdList(
                        cVStore.getAsString(paramContext.getString(R.string.field_schedule_entry_dbentries)));
                if (altp.size() > 0) {
                    // get client name
                    for (Long cl : altp) {

                        ContentValues cVClient = ContactDao.getContact(cl.longValue(), paramContext, mDb);
                        if (cVClient == null) continue;
                        if (desc.length() > 0) {
                            desc = desc + ", ";
                        }
                        if (cVClient.getAsString(
                                paramContext.
                                        getString(R.string.field_client_name))
                                .length() > 0) {

                            desc= desc + cVClient.getAsString(
                                    paramContext.
                                            getString(R.string.field_client_name));
                            if (!cVClient.getAsString(paramContext.
                                            getString(R.string.field_client_surname))
                                    .isEmpty()
                            ) {
                                desc= desc + " ";
                            }
                        }
                        desc = desc + cVClient.getAsString(
                                paramContext.
                                        getString(R.string.field_client_surname));


                    }
                }

            } else {
                //vt instr
                if(cVWorker!=null)desc = cVWorker.getAsString(
                        paramContext.getResources().
                                getString(R.string.field_employee_name));


            }
            // Any view that produced only blanks, including a client list with no stored contacts,
            // falls back to the employee name.
            if(desc.trim().length()==0){
                if(cVWorker!=null)desc = cVWorker.getAsString(
                        paramContext.getResources().
                                getString(R.string.field_employee_name));
            }
            if(desc.trim().length()==0){
                desc=" ...";
            }
        }
        return desc;
    }
    /**
     * Arms an exact RTC_WAKEUP broadcast to BootCompleteReceiver for 00:00:12 local time on the
     * next day. The data URI and request code both come from uRefNo, and FLAG_UPDATE_CURRENT with
     * the same code means a new call replaces the earlier refresh instead of adding one.
     */
    private void scheduleMidnightRefresh(Context paramContext,int uRefNo){
        AlarmManager localAlarmManager =
                (AlarmManager)paramContext.getSystemService("alarm");

        Intent localIntent = new Intent(paramContext, BootCompleteReceiver.class);
        localIntent.setAction("tsf938uk9fd5");
        Uri data = Uri.parse("myalarms://" + uRefNo);
        localIntent.setData(data);
        PendingIntent sender = PendingIntent.getBroadcast(
                paramContext, uRefNo,
                localIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
        Calendar calMidnt= Calendar.getInstance();
        calMidnt.set(Calendar.MILLISECOND,0);
        calMidnt.set(Calendar.SECOND,12);
        calMidnt.set(Calendar.MINUTE,0);
        calMidnt.set(Calendar.HOUR_OF_DAY,0);
        // Adding a day after setting 00:00:12 of today moves to tomorrow; Calendar rolls month and
        // year over by itself, so a call at 15:40 on the last day of a month fires 12 seconds
        // after the first day of the next month begins.
        calMidnt.add(Calendar.DATE,1);

        AlarmManagerCompat.setExact(localAlarmManager,
                AlarmManager.RTC_WAKEUP, calMidnt.getTimeInMillis(), sender);

    }
    /**
     * Arms one exact wake-up alarm, allowed to fire while the device idles, to ReminderReceiver2
     * with action "AT", a data URI built from uRefNo and the alarm type in the extra "at". Types 0
     * to 3 all build the same intent. The request code is then appended to the "armdrc" list that
     * cancelAlarms reads.
     */
    private void scheduleAlarm(Context paramContext, ScheduledAlarm scheduledAlarm, int uRefNo, boolean isAudioPending){
        AlarmManager localAlarmManager =
                (AlarmManager)paramContext.
                        getSystemService("alarm");
        Intent localIntent= null;

        int txttp = scheduledAlarm.getAlarmType();

        if (txttp == 0 || txttp == 1)
        {
            localIntent = new Intent(paramContext, ReminderReceiver2.class);
            localIntent.setAction("AT");
        }
        else
        if (txttp == 2   || txttp == 3)
        {
            localIntent = new Intent(paramContext, ReminderReceiver2.class);
            localIntent.setAction("AT");
        }
        Uri data = Uri.parse("myalarms://" + uRefNo);
        localIntent.setData(data);
        localIntent.putExtra("at", scheduledAlarm.getAlarmType());
        // Two alarms given the same uRefNo yield the same PendingIntent, so with
        // FLAG_UPDATE_CURRENT the later call updates the "at" extra and AlarmManager replaces the
        // earlier alarm with the later time.
        PendingIntent sender = PendingIntent.getBroadcast(
                paramContext, uRefNo,
                localIntent, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE );

        int ttp = scheduledAlarm.getAlarmType();

        AlarmManagerCompat.setExactAndAllowWhileIdle(
                localAlarmManager, AlarmManager.RTC_WAKEUP,
                scheduledAlarm.getTimeMillis(), sender);

        // Remembered so the next cancelAlarms can find this alarm again.
        SharedPreferences  sharedPreferences = paramContext.getSharedPreferences(
                paramContext.getPackageName(), Context.MODE_PRIVATE);
        // Read, append, commit: an empty list becomes "5," after code 5 and "5,7," after code 7; a
        // code armed twice is listed twice, which cancelAlarms handles by cancelling it twice.
        sharedPreferences.edit().putString("armdrc",
                sharedPreferences.getString("armdrc", "") + uRefNo + ",").commit();
    }


    /**
     * Loads the slot for types 0 to 2 or the event for type 3 and returns without showing anything
     * if the row is missing or empty. Only type 0 and type 3 post a notification: type 0 shows the
     * time and describeAlarm's label, type 3 the time and the event notes. sms_uRefNo is passed on
     * to NotificationHelper unchanged.
     */
    private void showNotification(Context paramContext, DatabaseHelper mDb, long dbIdEvent, String rmd_tm, int alarmType, int sms_uRefNo)
    {
        String desc = "";
        String notification_descr = "";
        ContentValues cVStoreEvent=null;
        ContentValues cVStore=null;

        if (alarmType == 0 || alarmType == 1 || alarmType == 2) {
            cVStore = ScheduleDao.getEntryValues(dbIdEvent, paramContext, mDb);
            if (cVStore==null) return;
            if (cVStore.size() == 0) return;
        }
        if (alarmType == 3) {
            cVStoreEvent = EventDao.getEvent(dbIdEvent, paramContext, mDb);
            if (cVStoreEvent==null) return;
            if (cVStoreEvent.size() == 0) return;
        }

        switch (alarmType) {
            case 0:
                desc = describeAlarm(dbIdEvent, paramContext, mDb);
                if (desc.trim().length() == 0) {
                    desc=" ...";
                }
                notification_descr = rmd_tm + "  " + desc;
                NotificationHelper.showReminderNotification(paramContext,
                        paramContext.getString(R.string.rmd_Message_header1),
                        paramContext.getString(R.string.ScheduleRecord_A),
                        sms_uRefNo,
                        notification_descr,
                        R.drawable.rmd_notification_slot);
                break;
            case 3:
                if (cVStoreEvent != null && cVStoreEvent.size() != 0) {
                    // The event notes are read with the schedule entry notes key; blank notes
                    // become " ...".
                    desc = cVStoreEvent.getAsString(
                            paramContext.getString(R.string.field_schedule_entry_notes));
                    if (desc.trim().length() == 0) {
                        desc=" ...";
                    }
                    notification_descr = rmd_tm + "  " + desc;
                    NotificationHelper.showReminderNotification(paramContext,
                            paramContext.getString(R.string.rmd_Message_header1),
                            paramContext.getString(R.string.ScheduleRecord_A),
                            sms_uRefNo,
                            notification_descr,
                            R.drawable.rmd_notification_event);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes "alen" as true with a synchronous commit, prepares RmdAudioService and starts it with
     * action "BB". If startService throws, as Android can do for a background start, the same
     * action is handed to a one-time BgWorkerAudio request through WorkManager. The early return
     * means only one of the two paths runs.
     */
    private void startAudioAlarm(Context ctx){
        SharedPreferences prefs2 = ctx.getSharedPreferences(
                ctx.getPackageName(), android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs2.edit();
            editor.putBoolean("alen", true);
            editor.commit();
        RmdAudioService.prepare(ctx);
        Intent localIntent2 = new Intent(ctx, RmdAudioService.class);
        localIntent2.setAction("BB");


        boolean isAApnding=false;
        try{
            ctx.startService(localIntent2);
            return;
        }catch (Exception e)
        {
            isAApnding=true;
        }
        if(isAApnding) {
            // Service start not allowed, run the audio through a background worker
            Data.Builder dB;
            WorkRequest oB;
            dB = new Data.Builder();

            dB.putString("act", "BB");

            oB = new OneTimeWorkRequest.Builder(BgWorkerAudio.class).
                    setInputData(dB.build()).
                    build();
            WorkManager.getInstance(ctx)
                    .enqueue(oB);
        }

    }
    /**
     * Handles the records returned by RecordStore.getRecords with argument 0. ChangeTriggers is
     * set to 0 at the start and back to 1 only at the end, after rescheduling, and the database
     * helper opened here is closed last. Each record is checked against its slot or event, acted
     * on by type and stamped if it ran; SMS problems seen along the way are reported once after
     * the loop.
     */
    public void runDueAlarms(Context paramContext) {

        long l1 = System.currentTimeMillis();

        Calendar localCalendar = Calendar.getInstance();

        DatabaseHelper  mDb=new DatabaseHelper(paramContext);

        ChangeTriggers.setEnabledFlag(paramContext,mDb,0);

        SharedPreferences  sharedPreferences = paramContext.getSharedPreferences(
                paramContext.getPackageName(), Context.MODE_PRIVATE);
        // A counter handed to each notification, read from preferences with 10 as default and
        // saved again after the loop. It grows by one per notification and a value above 200 wraps
        // to 10, so 200 is used and the next one is 10.
        int sms_uRefNo = sharedPreferences.getInt(
                paramContext.getString(R.string.field_rmd_sms_uRefNo), 10
        );
        int uRefCount = sms_uRefNo;
        ContentValues cV= new ContentValues();
        RecordStore.refresh(paramContext, mDb);

        boolean lockAleertPlayed = false;
        boolean SMSPM=false;
        boolean SMSLib=true;
        ArrayList<RecordEntry> cStores = RecordStore.getRecords(paramContext, mDb, 0);
        for (RecordEntry cS : cStores) {
            String contentText = "";
            long rmd_ts = 0;
            long dbIdEvent = cS.getValues().getAsLong(paramContext.getString(R.string.field_record_dbentries));
            int alarmType = cS.getValues().getAsInteger(paramContext.getString(R.string.field_record_alarm));
            if (alarmType == 0 || alarmType == 1 || alarmType == 2) {
                ContentValues cVStore = ScheduleDao.getEntryValues(dbIdEvent, paramContext, mDb);
                if (cVStore==null) continue;
                if (cVStore.size() == 0) continue;
                // Slots whose status is not the active value are skipped without a notification or
                // a stamp.
                if (cVStore.
                        getAsInteger(paramContext.getString(R.string.field_schedule_entry_status))
                        != paramContext.getResources().getInteger(R.integer._a_scheduler_slots_active)) {
                    continue;
                }
                // Seconds and milliseconds are cleared so the time is the exact minute of the
                // slot; the stored month is used as Calendar's zero-based month.
                localCalendar.set(Calendar.MILLISECOND,0);
                localCalendar.set(Calendar.SECOND,0);
                localCalendar.set(cVStore.getAsInteger(paramContext.getString(R.string.field_schedule_entry_year)),
                        cVStore.getAsInteger(paramContext.getString(R.string.field_schedule_entry_month)),
                        cVStore.getAsInteger(paramContext.getString(R.string.field_schedule_entry_day)),
                        cVStore.getAsInteger(paramContext.getString(R.string.field_schedule_entry_hour)),
                        cVStore.getAsInteger(paramContext.getString(R.string.field_schedule_entry_minute))
                );
                rmd_ts=localCalendar.getTimeInMillis();
                contentText = TimeFormatter.formatDateTime(paramContext, localCalendar);
            }
            if (alarmType == 3) {
                ContentValues cVStoreEvent =
                        EventDao.getEvent(dbIdEvent, paramContext, mDb);
                if (cVStoreEvent==null) continue;
                if (cVStoreEvent.size() == 0) continue;
                int recStatus = cVStoreEvent.
                        getAsInteger(paramContext.getString(R.string.field_event_active));
                // Only events whose active field holds -1 are handled; any other value skips the
                // record.
                if (recStatus != -1) {
                    continue;
                }

                localCalendar.setTimeInMillis(cVStoreEvent.getAsLong(paramContext.getString(R.string.field_event_msecs)));
                rmd_ts=localCalendar.getTimeInMillis();
                contentText = TimeFormatter.formatDateTime(paramContext, localCalendar);
            }

            boolean k_prc=true;
            // For example, a slot at 10:00:00 seen by a run that started at 09:59:30 is 30000 ms
            // ahead, below 60000, so no SMS is sent and the row is not stamped.
            if (alarmType == 1 && (rmd_ts-l1)<60000) {
                k_prc=false;//SMS reminder is less than a minute ahead or already past
            }
            if (k_prc) {
                SmsReminderSender smsRS=new SmsReminderSender();
                boolean runAlrm=false;
                switch (alarmType) {
                    case 0:
                        showNotification(paramContext, mDb, dbIdEvent, contentText, alarmType, uRefCount);
                        uRefCount++;

                        if(uRefCount > 200)uRefCount = 10;

                        //Start audio session if not running
                        if (! lockAleertPlayed) {
                            lockAleertPlayed = true;
                            startAudioAlarm(paramContext);
                        }
                        runAlrm=true;

                        break;
                    // Type 3 falls through into type 2. Both take a counter value and start the
                    // sound, but showNotification shows nothing for type 2, so type 2 is sound
                    // only.
                    case 3:

                    case 2:

                        showNotification(paramContext, mDb, dbIdEvent, contentText, alarmType, uRefCount);
                        uRefCount++;

                        if(uRefCount > 200)uRefCount = 10;

                        //Start audio session if not running
                        if (! lockAleertPlayed) {
                            lockAleertPlayed = true;
                            startAudioAlarm(paramContext);
                        }
                        runAlrm=true;

                        break;
                    // A missing SMS app or missing permissions only sets a flag and leaves runAlrm
                    // false, so the row is not stamped; the problem is reported after the loop.
                    case 1:
                        if(!smsRS.isSmsAppInstalled(paramContext)){
                            SMSLib=false;
                            break;
                        }
                        if(!smsRS.hasRequiredPermissions(paramContext)){
                            SMSPM=true;
                            break;
                        }
                        runAlrm=true;
                        smsRS.sendReminders(paramContext, mDb, dbIdEvent);

                        break;
                    default:
                        break;
                }
                // cV is shared by all records, so it is cleared before the last-alarm time is put
                // in and written to this row.
                if(runAlrm) {
                    cV.clear();
                    cV.put(paramContext.
                                    getString(R.string.field_rmd_last_alarm),
                            Long.valueOf(System.currentTimeMillis()));
                    RecordStore.update(cS.getRowId(), cV, paramContext, mDb);
                }

            }
        }
        // One notification covers all SMS problems of the run; when both occur, the permission
        // message replaces the missing-app message and isPM becomes true. It uses the current
        // counter value without advancing it.
        if(( ! SMSLib) || (SMSPM)){
            String notification_descr="";
            if( ! SMSLib) notification_descr=paramContext.getString(R.string.Msg_SMSMissing);
            boolean isPM=false;
            if(SMSPM){
                notification_descr=paramContext.getString(R.string.Msg_SMSPermMissing);
                isPM=true;
            }
            NotificationHelper.showScheduledNotification(paramContext,
                    paramContext.getString(R.string.rmd_Message_header1),
                    paramContext.getString(R.string.ScheduleRecord_A),
                    uRefCount,
                    notification_descr,
                    R.drawable.rmd_notification_sms,
                    isPM );
        }
        // Saved so the next run continues numbering notifications where this one stopped.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(paramContext.getString(R.string.field_rmd_sms_uRefNo) , uRefCount);
        editor.commit();

        rescheduleAll(paramContext,mDb);
        ChangeTriggers.setEnabledFlag(paramContext,mDb,1);
        mDb.close();

    }


    /**
     * Empties the record table, adds one record per value set from ScheduleDao.buildReminderValues
     * and one per event from EventDao.getAllEvents, then arms alarms from the fresh table.
     */
    public void rescheduleAll(Context ctx, DatabaseHelper mDb){
        RecordStore.clear(ctx, mDb);
        ArrayList<ContentValues> cVS=ScheduleDao.buildReminderValues(ctx, mDb);
        for(ContentValues cV:cVS){
            //Add to records table
            RecordStore.add(cV,ctx,mDb);
        }
        cVS=EventDao.getAllEvents(ctx, mDb);
        for(ContentValues cV:cVS){
            //Add to records table
            RecordStore.add(cV,ctx,mDb);
        }
        scheduleNextAlarms(ctx, mDb);
    }

    /**
     * Cancels the alarms listed in "armdrc", builds a ScheduledAlarm for each record whose slot or
     * event still exists, sorts them by fire time and arms the soonest, then arms the midnight
     * refresh.
     */
    public void scheduleNextAlarms(Context ctx, DatabaseHelper mDb){

        long l1 = System.currentTimeMillis();

        Calendar localCalendar = Calendar.getInstance();

        int day_of_week=localCalendar.get(Calendar.DAY_OF_WEEK);

        ArrayList<ScheduledAlarm> values = new ArrayList<>();



        SharedPreferences  sharedPreferences = ctx.getSharedPreferences(
                ctx.getPackageName(), Context.MODE_PRIVATE);
        ContentValues cVStore=null;
        ContentValues cVStoreEvent=null;

        ScheduledAlarm se=null;

        // Cancelling first keeps "armdrc" limited to the alarms armed by this call.
        cancelAlarms(ctx);
        int uRefNo =  10;

        long baseTime = 1672531201000L;     // 2023-01-01 00:00:01 UTC, in milliseconds

        ArrayList<RecordEntry> cStores=RecordStore.getRecords(ctx, mDb, 1);
        for(RecordEntry cS:cStores){

            long dbIdEvent= cS.getValues().getAsLong(
                    ctx.getString(R.string.field_record_dbentries)) ;

            int alarmType = cS.getValues().getAsInteger(
                    ctx.getString(R.string.field_record_alarm));

            if (alarmType == 0 || alarmType == 1 || alarmType == 2) {
                cVStore = ScheduleDao.getEntryValues(dbIdEvent, ctx, mDb);
                if (cVStore==null) continue;
                if (cVStore.size() == 0) continue;

                localCalendar.setTimeInMillis(
                        cS.getValues().getAsLong(ctx.getString(R.string.field_record_next_alarm)));
            }
            if (alarmType == 3){
                cVStoreEvent =
                        EventDao.getEvent(dbIdEvent, ctx, mDb);
                if (cVStoreEvent==null) continue;
                if (cVStoreEvent.size() == 0) continue;
            }

            // The fire time comes from the record's next-alarm field for every type, including
            // events.
            se = new ScheduledAlarm(
                    cS.getRowId(),//record id
                    dbIdEvent,//slot or event id
                    cS.getValues().getAsLong(ctx.getString(R.string.field_record_next_alarm)),// alarm time in milliseconds
                    alarmType
            );
            values.add(se);
        }

        if(values.size()>0){
            values.sort((e1, e2)-> compareAlarmEntries(e1,e2));
                for (int i=0; i<values.size(); i++) {
                    // request code: minutes since the base time
                    uRefNo = (int) ((( ((ScheduledAlarm)values.get(i)).getTimeMillis() - baseTime) / (60 * 1000)) % (Integer.MAX_VALUE) );
                    scheduleAlarm(ctx, (ScheduledAlarm) values.get(i), uRefNo, false);
                    // The break comes after arming, so indexes 0 to 10 are armed: at most 11
                    // alarms. The rest are armed by a later run, since runDueAlarms reschedules
                    // every time it runs.
                    if(i >= 10)break;
                }
        }


        // Code 2 is the one cancelAlarms rebuilds, so the refresh is replaced on every call, not
        // stacked.
        scheduleMidnightRefresh(ctx, 2);

    }



}
