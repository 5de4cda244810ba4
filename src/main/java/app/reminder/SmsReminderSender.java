/*
 * Sends SMS reminders for one schedule slot by handing them to a separate SMS app, and checks that
 * this app is installed and holds the permissions it needs. sendReminders loads the slot, and for
 * each of its clients with a usable phone number fills the SMS template setting, collecting three
 * parallel lists of names, numbers and texts. The lists go to the SMS app's service in one intent.
 * AlarmScheduler runs isSmsAppInstalled and hasRequiredPermissions before sendReminders, and
 * sendReminders repeats the install check itself.
 */
package app.reminder;

import app.ui.AbsenceLoader;
import app.ui.ContactDao;
import app.ui.DatabaseHelper;
import app.ui.DurationFormatter;
import app.ui.ScheduleDao;
import app.ui.SettingsStore;
import app.ui.TimeFormatter;

import app.common.BrowserLauncher;
import app.common.LicenseChecker;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SmsReminderSender {


    /**
     * Builds an explicit intent from two string resources naming a package and a service class;
     * the app counts as installed when the package manager resolves at least one service for it.
     */
    public static boolean isSmsAppInstalled(Context ctx){
        Intent intent = new Intent();
        intent.setClassName(ctx.getString(R.string.smsLibClassPathA), ctx.getString(R.string.smsLibClassPathB));
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> smsServices = pm.queryIntentServices(intent, 0);
        boolean rV= (smsServices.size() > 0);
        for(ResolveInfo rI:smsServices){
        }
        return rV;

    }
    /**
     * Reads the SMS app's package info with its permissions. Of the permissions it requests,
     * READ_PHONE_STATE, SEND_SMS and WAKE_LOCK must be granted; any one not granted gives false.
     * Permissions it does not request are not checked, and a null request list gives true. Any
     * exception, such as NameNotFoundException when the package is absent, gives false.
     */
    public static boolean hasRequiredPermissions(Context ctx){
        boolean isPm = true;

        PackageManager pm = ctx.getPackageManager();
        PackageInfo packageInfo=null;
        try{
            packageInfo =
                    pm.getPackageInfo(ctx.getString(R.string.smsLibClassPathA), PackageManager.GET_PERMISSIONS);
            if(packageInfo.requestedPermissions == null){
                isPm = true;
            }else {
                for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                    //Required permissions+ PERMISSION_GRANTED
                    if(packageInfo.requestedPermissions[i]!=null){
                        if(!packageInfo.requestedPermissions[i].isEmpty())
                            if (packageInfo.requestedPermissions[i].equals("android.permission.READ_PHONE_STATE")
                                    || packageInfo.requestedPermissions[i].equals("android.permission.SEND_SMS")
                                    || packageInfo.requestedPermissions[i].equals("android.permission.WAKE_LOCK")
                            ) {
                                if ((packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED)
                                        == 0) {
                                    isPm = false;
                                }
                            }
                    }
                }
            }
        }catch(Exception txtEx){
            isPm=false;
        }
        return isPm;
    }
    public static void openSmsLibraryPage(Activity act){
        BrowserLauncher.open(act,"!",
                act.getString(R.string.sms_lib_web_address),
                "http://www.developer.example/apps/SMSlib");
    }

    /**
     * Loads the slot and returns if it is missing or empty. Each client listed in the slot's
     * entries gets a personalised text; clients with no stored contact or a short phone number are
     * left out. Nothing is sent when no client qualifies or the SMS app is missing.
     */
    public void sendReminders(Context cont, DatabaseHelper mDb, long idEvent){
        int i_sms_no = 0;

        //We found an entry to send reminders
        ContentValues cVEvent= ScheduleDao.getEntryValues(idEvent, cont, mDb);
        if(cVEvent==null)return;
        else if(cVEvent.size()==0)return;

        ArrayList<String> sms_Names = new ArrayList<>();
        ArrayList<String> sms_Numbers = new ArrayList<>();
        ArrayList<String> sms_Texts = new ArrayList<>();

        sms_Names.clear();
        sms_Numbers.clear();
        sms_Texts.clear();

        //Event's clients

        ArrayList<Long> clientIds=
                ScheduleDao.parseIdList(cVEvent.getAsString(cont.getString(R.string.field_schedule_entry_dbentries)));

        //Create text, using event's time data

        Calendar localCalendar = Calendar.getInstance();

        for(long idClient: clientIds) {
            ContentValues cVClient = ContactDao.getContact(idClient, cont, mDb);
            if(cVClient==null)continue;
            else if(cVClient.size()==0)continue;

            String clName = ContactDao.formatName(cont, mDb, idClient, 2);
            String clNumber = cVClient.getAsString(cont.getString(R.string.field_client_phone1));
            // A phone number shorter than 4 characters after trimming is treated as unusable and
            // that client gets no SMS.
            if(clNumber.trim().length()<4)continue;



            //Event's data
            localCalendar.set(Calendar.YEAR, cVEvent.getAsInteger(cont.getString(R.string.field_schedule_entry_year)));
            // Rebuilt for each client from the same slot fields, so every client's text shows the
            // same date and time.
            localCalendar.set(Calendar.MONTH, cVEvent.getAsInteger(cont.getString(R.string.field_schedule_entry_month)));
            localCalendar.set(Calendar.DATE, cVEvent.getAsInteger(cont.getString(R.string.field_schedule_entry_day)));
            localCalendar.set(Calendar.HOUR_OF_DAY, cVEvent.getAsInteger(cont.getString(R.string.field_schedule_entry_hour)));
            localCalendar.set(Calendar.MINUTE, cVEvent.getAsInteger(cont.getString(R.string.field_schedule_entry_minute)));
            localCalendar.set(Calendar.SECOND, 0);

            //Text
            String clText = SettingsStore.
                    querySetting(cont, cont.getString( R.string.SS_SENDSMS_TEXT));
            // String.replace swaps every occurrence of each placeholder; a placeholder the
            // template does not contain leaves the text unchanged.
            clText = clText.replace(
                    cont.getString( R.string.textpart_in_sms_text_for_client_time_event),
                    TimeFormatter.formatDateTime(cont, localCalendar)
            );

            // The duration placeholder takes the minutes from TimeFormatter.durationMinutes over
            // the slot's hour, minute, duration and ms fields, formatted by
            // TimeFormatter.formatDuration.
            clText = clText.replace(
                    cont.getString( R.string.textpart_in_sms_text_for_client_length_event),
                    TimeFormatter.formatDuration(cont,
                            TimeFormatter.durationMinutes(
                                    cVEvent.getAsInteger(cont.getString(R.string.field_schedule_entry_hour)),
                                    cVEvent.getAsInteger(cont.getString(R.string.field_schedule_entry_minute)),
                                    cVEvent.getAsInteger(cont.getString(R.string.field_schedule_entry_duration)),
                                    cVEvent.getAsInteger(cont.getString(R.string.field_schedule_entry_ms))
                            )
                    )
            );
            clText = clText.replace(
                    cont.getString( R.string.textpart_in_sms_text_for_client_name),
                    ContactDao.formatName(cont, mDb, idClient, 0));

            clText = clText.replace(
                    cont.getString( R.string.textpart_in_sms_text_for_client_surname),
                    ContactDao.formatName(cont, mDb, idClient, 1));
            // The email placeholder is filled from AbsenceLoader.getName for the slot's staff
            // reference.
            clText = clText.replace(
                    cont.getString( R.string.textpart_in_sms_text_for_client_email),
                    AbsenceLoader.getName(
                            cVEvent.getAsLong(cont.getString(R.string.field_schedule_entry_dbRefStaff)),
                            cont, mDb));
            // The room placeholder is filled only when the slot has a room reference of 0 or more
            // and that room is found; otherwise it stays in the text as written.
            if(cVEvent.getAsLong(
                    cont.getString(R.string.field_schedule_entry_dbRefRoom)) >=0) {
                ContentValues cVRoom = DurationFormatter.loadValues(
                        cVEvent.getAsLong(
                                cont.getString(R.string.field_schedule_entry_dbRefRoom)
                        ), cont, mDb
                );

                if(cVRoom!=null)  if(cVRoom.size()>0){
                    clText = clText.replace(cont.getString(R.string.textpart_in_sms_text_for_client_room),
                            cVRoom.getAsString(cont.getString(R.string.field_room_name)));
                }
            }
            // The salon placeholder comes from the SS_SALON_NAME setting.
            clText = clText.replace(cont.getString(R.string.textpart_in_sms_text_for_client_salon),
                    SettingsStore.querySetting(cont,cont.getString(R.string.SS_SALON_NAME)));

            // Inserting at index i_sms_no - 1 appends to each list, so index k of all three lists
            // always belongs to the same client.
            i_sms_no++;
            sms_Names.add(i_sms_no - 1, clName);
            sms_Numbers.add(i_sms_no - 1, clNumber);
            sms_Texts.add(i_sms_no - 1, clText);

        }
        if(i_sms_no>0){
            SmsReminderSender sR= new SmsReminderSender();
            if(SmsReminderSender.isSmsAppInstalled(cont)) {

                // The analytics event is logged only when LicenseChecker.check passes, and any
                // exception from logging is caught so sending still goes ahead.
                if(LicenseChecker.check(cont)) {
                    //Log send_content
                    try {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(cont);
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-R-hr2-free");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_r_hr2_free");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_r_cnt");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    } catch (Exception e) {
                    }
                }

                //Run SMS service
                Intent intSMS = new Intent();
                // The service class comes from a third resource in the same package as the install
                // check; the lists travel as the extras "cn", "tn" and "ts", with the app name in
                // "an".
                intSMS.setClassName(cont.getString(R.string.smsLibClassPathA), cont.getString(R.string.smsLibClassPathC));
                intSMS.putExtra("an",
                        cont.getString(R.string.app_name));
                intSMS.putExtra("cn", sms_Names);
                intSMS.putExtra("tn", sms_Numbers);
                intSMS.putExtra("ts", sms_Texts);

                intSMS.setAction("RUN");

                // From Android 8.0 on, startForegroundService is used, which requires the started
                // service to call startForeground shortly after it starts.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    cont.startService(intSMS);
                } else {
                    ContextCompat.startForegroundService(cont, intSMS);
                }
            }
        }
    }


}
