/*
 * Builds reminder text messages for scheduled entries and hands them in one batch to an external
 * SMS app's service. Both methods pass the same gates in order: the phone can send SMS, the SMS
 * reminder setting is "Y", the SMS app is installed, and the per-frequency send setting is "1".
 * For each future entry, every valid contact gets a message made by filling placeholders in a
 * frequency-specific template. The messages are collected into three parallel lists and sent in
 * one intent.
 */
package app.reminder;

import gmin.app.reservations.ts.free.R;

import app.ui.AbsenceLoader;
import app.ui.ContactDao;
import app.ui.DatabaseHelper;
import app.ui.PhoneActions;
import app.ui.RecordEntry;
import app.ui.DurationFormatter;
import app.ui.ScheduleDao;
import app.ui.SettingsStore;
import app.ui.TimeFormatter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class SmsNotifier {
    /**
     * Sends reminders for a single schedule entry by id. Frequency 1 selects the bday template and
     * send setting, and frequency 2 the daybefore ones. The method returns quietly at any failed
     * gate, a missing entry, a past start time or an empty contact list.
     */
    public static void startSmsService(long entryId, int frequency,
                                       Context context, DatabaseHelper databaseHelper) {
        if (!PhoneActions.canSendSms(context)) {
            return;
        }
        // The setting must read exactly "Y" after trimming; any other value, such as "y" or "N",
        // disables SMS reminders.
        String sts_send_sms = SettingsStore.querySetting(context,
                        context.getString(R.string.setGeneral_sms_reminders))
                .trim();
        if (!sts_send_sms.equals("Y")) {
            return;
        }
        // The same sender is used again for the installed check just before the intent is started.
        SmsReminderSender smsReminderSender = new SmsReminderSender();
        if (smsReminderSender.isSmsAppInstalled(context)) {
            // SMS library app present
        } else {
            return;
        }
        // The dispatch call runs before the per-frequency setting is read, so it happens even when
        // the checks below then return.
        SmsDispatcher.dispatch(entryId, frequency, context, databaseHelper);
        // Only frequencies 1 and 2 are gated by a setting. Any other value passes here but returns
        // inside the contact loop before a message is queued, so nothing is sent.
        if (frequency==1) {
            String s_ = SettingsStore.querySetting(context,
                            context.getString(R.string.setReminder_send_at_bday_alert)).
                    trim();
            if (!s_.equals("1")) {
                return;
            }
        } else if (frequency==2) {
            String s_ = SettingsStore.querySetting(context,
                            context.getString(R.string.setReminder_send_before_alert)).
                    trim();
            if (!s_.equals("1")) {
                return;
            }
        }
        // A null or empty value set means the entry could not be loaded, and either one ends the
        // method.
        ContentValues cv_ = ScheduleDao.getEntryValues(entryId, context, databaseHelper);
        if (cv_==null) {
            return;
        }
        if (cv_.size()==0) {
            return;
        }
        ArrayList<String> contactIDs = new ArrayList<String>();
        ArrayList<String> toNumbers = new ArrayList<String>();
        ArrayList<String> toMessages = new ArrayList<String>();
        String sCtId_, sNumb_, text_;
        contactIDs.clear();
        toNumbers.clear();
        toMessages.clear();
        // The entry's year, month, day, start hour and start minute replace the current date and
        // time, with the seconds zeroed first. The month goes straight to Calendar, which counts
        // months from 0.
        Calendar calendarThis_ = Calendar.getInstance();
        calendarThis_.set(Calendar.SECOND, 0);
        calendarThis_.set(
                cv_.getAsInteger(context.getString(R.string.db_sch_c_year)),
                cv_.getAsInteger(context.getString(R.string.db_sch_c_month)),
                cv_.getAsInteger(context.getString(R.string.db_sch_c_day)),
                cv_.getAsInteger(context.getString(R.string.db_sch_c_hour_st)),
                cv_.getAsInteger(context.getString(R.string.db_sch_c_minute_st))
        );
        // An entry whose start has already passed sends nothing, so a reminder handled after its
        // time stays silent.
        if (calendarThis_.getTimeInMillis()<System.currentTimeMillis()) {
            return;
        }
        // else
        long nextTimeMs = calendarThis_.getTimeInMillis();

        // The entry stores its recipients as a contact id list string; an empty parse means there
        // is no one to message.
        ArrayList<Long> Ids = ScheduleDao.parseIdList(
                cv_.getAsString(context.getString(R.string.db_sch_c_contact_ids))
        );
        if (Ids.size()==0) {
            return;
        }

        ContentValues cv1_ = null;
        // i is the last filled index of the three parallel lists. It starts at -1, so after the
        // loop i+1 is the number of queued messages and i > -1 means at least one.
        int i = -1;
        for (long id_ : Ids) {
            cv1_ = ContactDao.getContact(
                    id_,
                    context, databaseHelper
            );
            // A contact that no longer loads is skipped without stopping the others.
            if (cv1_==null) {continue;}
            // The style 2 formatted name goes into the list sent as "cn", while the phone column
            // read below goes into "tn".
            sNumb_ = ContactDao.formatName(
                    context, databaseHelper,
                    id_,
                    2
            );
            sCtId_ = cv1_.getAsString(context.getString(R.string.db_con_c_phone));
            // Numbers shorter than four characters after trimming, such as "112", are skipped; a
            // kept number is queued untrimmed.
            if (sCtId_.trim().length()<4) {continue;}
            // Each contact starts from a fresh copy of the template, since the contact and company
            // placeholders differ per recipient.
            if (frequency==1) {
                text_ = ""+SettingsStore.querySetting(context,
                        context.getString(R.string.setGeneral_bday_text_presubst));
            } else if (frequency==2) {
                text_ = ""+SettingsStore.querySetting(context,
                        context.getString(R.string.setGeneral_daybefore_text_presubst));
            } else {return;}
            // String.replace swaps every literal occurrence, so a placeholder used twice in a
            // template is filled both times.
            text_ = text_.replace(
                    context.getString(R.string.variable_sms_date),
                    TimeFormatter.formatDate(context, calendarThis_)
                    );
            // The time placeholder gets a formatted duration computed from the start hour and
            // minute together with the entry's accuracy hour and minute.
            text_ = text_.replace(
                    context.getString(R.string.variable_sms_time),
                    TimeFormatter.formatDuration(context, TimeFormatter.durationMinutes(
                            cv_.getAsInteger(context.getString(R.string.db_sch_c_hour_st)),
                            cv_.getAsInteger(context.getString(R.string.db_sch_c_minute_st)),
                            cv_.getAsInteger(context.getString(R.string.db_sch_c_accuracy_hour)),
                            cv_.getAsInteger(context.getString(R.string.db_sch_c_accuracy_minute))
                    ))
                    );
            // Name styles 0 and 1 of the same contact fill the contact and company placeholders.
            text_ = text_.replace(
                    context.getString(R.string.variable_sms_contact),
                    ContactDao.formatName(
                            context, databaseHelper,
                            id_,
                            0
                    )
                    );
            text_ = text_.replace(
                    context.getString(R.string.variable_sms_company),
                    ContactDao.formatName(
                            context, databaseHelper,
                            id_,
                            1
                    )
                    );
            // The group placeholder takes the name that AbsenceLoader returns for the entry's
            // owner id.
            text_ = text_.replace(
                    context.getString(R.string.variable_sms_group),
                    AbsenceLoader.getName(
                            cv_.getAsLong(context.getString(R.string.db_sch_c_owner)),
                            context, databaseHelper
                    )
                    );
            // A record id below zero means no linked record, and the note title placeholder then
            // stays in the text as written. It also stays when the record's values are null or
            // empty.
            if (cv_.getAsLong(context.getString(R.string.db_sch_c_record))>=0) {
                ContentValues cv_notes = DurationFormatter.loadValues(
                        cv_.getAsLong(context.getString(R.string.db_sch_c_record)),
                        context, databaseHelper);
                if (cv_notes!=null) {
                    if (cv_notes.size()>0) {
                        text_ = text_.replace(
                                context.getString(R.string.variable_sms_note_title),
                                cv_notes.getAsString(context.getString(R.string.db_rec_c_title))
                        );
                    }
                }
            }
            // The age placeholder receives the stored setting text itself, not a computed age.
            text_ = text_.replace(
                    context.getString(R.string.variable_sms_age2),
                    SettingsStore.querySetting(context,
                            context.getString(R.string.setGeneral_age_at_day_of))
                    );
            // Adding at ++i keeps the three lists aligned, so the nth name, number and message all
            // sit at the same index.
            contactIDs.add(++i, sNumb_);
            toNumbers.add(i, sCtId_);
            toMessages.add(i, text_);
        }
        if (i>-1) {
            // The installed check is repeated here; if it fails now, the messages already built
            // are dropped.
            if (smsReminderSender.isSmsAppInstalled(context)) {
                Intent intent = new Intent();
                // The explicit component targets the external SMS app's service. The extras an,
                // cn, tn and ts carry the app name and the three lists, and the action RUN tells
                // the service to act.
                intent.setClassName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc");
                intent.putExtra("an",context.getString(R.string.gen_app_name));
                intent.putExtra("cn",contactIDs);
                intent.putExtra("tn",toNumbers);
                intent.putExtra("ts",toMessages);
                intent.setAction("RUN");
                // From API 26, services started from the background are restricted, so the
                // foreground start is used there.
                if (Build.VERSION.SDK_INT<26) {
                    context.startService(intent);
                } else {
                    ContextCompat.startForegroundService(context,intent);
                }
            }
        }

    }

    /**
     * Sends reminders for every entry returned for the given year, month, day and owner, and
     * batches all recipients of all entries into one intent. It repeats the gates of
     * startSmsService but calls no dispatch. Only the date, time, contact, company and age
     * placeholders are filled.
     */
    public static void startSmsServiceForRange(
            int Y,int M,int D,int frequency,
            Context context, DatabaseHelper databaseHelper,
            long ownerId) {
        if (!PhoneActions.canSendSms(context)) {
            return;
        }
        String sts_send_sms = SettingsStore.querySetting(context,
                        context.getString(R.string.setGeneral_sms_reminders))
                .trim();
        if (!sts_send_sms.equals("Y")) {
            return;
        }
        SmsReminderSender smsReminderSender = new SmsReminderSender();
        if (smsReminderSender.isSmsAppInstalled(context)) {
            // SMS library app present
        } else {
            return;
        }
        // Values other than 1 and 2 pass this gate but end the whole method at the first
        // qualifying contact, discarding any messages already queued.
        if (frequency==1) {
            String s_ = SettingsStore.querySetting(context,
                            context.getString(R.string.setReminder_send_at_bday_alert)).
                    trim();
            if (!s_.equals("1")) {
                return;
            }
        } else if (frequency==2) {
            String s_ = SettingsStore.querySetting(context,
                            context.getString(R.string.setReminder_send_before_alert)).
                    trim();
            if (!s_.equals("1")) {
                return;
            }
        }
        ArrayList<String> contactIDs = new ArrayList<String>();
        ArrayList<String> toNumbers = new ArrayList<String>();
        ArrayList<String> toMessages = new ArrayList<String>();
        String sCtId_, sNumb_, text_;
        contactIDs.clear();
        toNumbers.clear();
        toMessages.clear();

        // All entries for that day and owner are read at once; an empty list leaves i at -1, and
        // nothing is sent.
        ArrayList<RecordEntry> entriesList = ScheduleDao.getEntriesList(
                context, databaseHelper,
                Y,M,D,
                ownerId
        );

        // One Calendar is reused for every entry. Its seconds are reset each time, and the set
        // call overwrites the date and time fields, so no date or time carries over between
        // entries.
        Calendar calendarThis_ = Calendar.getInstance();
        long nextTimeMs;

        ArrayList<Long> Ids;

        ContentValues cv1_ = null;
        int i = -1;
        for (RecordEntry rEnt_ : entriesList) {
            calendarThis_.set(Calendar.SECOND, 0);
            calendarThis_.set(
                    rEnt_.getValues().getAsInteger(context.getString(R.string.db_sch_c_year)),
                    rEnt_.getValues().getAsInteger(context.getString(R.string.db_sch_c_month)),
                    rEnt_.getValues().getAsInteger(context.getString(R.string.db_sch_c_day)),
                    rEnt_.getValues().getAsInteger(context.getString(R.string.db_sch_c_hour_st)),
                    rEnt_.getValues().getAsInteger(context.getString(R.string.db_sch_c_minute_st))
            );
            // A past entry is skipped with continue rather than ending the method, so later
            // entries of the day are still sent.
            if (calendarThis_.getTimeInMillis()<System.currentTimeMillis()) {
                continue;
            }
            // else
            nextTimeMs = calendarThis_.getTimeInMillis();

            Ids = ScheduleDao.parseIdList(
                    rEnt_.getValues().getAsString(context.getString(R.string.db_sch_c_contact_ids))
            );
            if (Ids.size()==0) {
                continue;
            }

            for (long id_ : Ids) {
                cv1_ = ContactDao.getContact(
                        id_,
                        context, databaseHelper
                );
                if (cv1_==null) {continue;}
                sNumb_ = ContactDao.formatName(
                        context, databaseHelper,
                        id_,
                        2
                );
                sCtId_ = cv1_.getAsString(context.getString(R.string.db_con_c_phone));
                // Same four-character minimum as in startSmsService; shorter numbers are skipped.
                if (sCtId_.trim().length()<4) {continue;}
                if (frequency==1) {
                    text_ = ""+SettingsStore.querySetting(context,
                            context.getString(R.string.setGeneral_bday_text_presubst));
                } else if (frequency==2) {
                    text_ = ""+SettingsStore.querySetting(context,
                            context.getString(R.string.setGeneral_daybefore_text_presubst));
                } else {return;}
                text_ = text_.replace(
                        context.getString(R.string.variable_sms_date),
                        TimeFormatter.formatDate(context, calendarThis_)
                );
                text_ = text_.replace(
                        context.getString(R.string.variable_sms_time),
                        TimeFormatter.formatDuration(context, TimeFormatter.durationMinutes(
                                rEnt_.getValues().getAsInteger(context.getString(R.string.db_sch_c_hour_st)),
                                rEnt_.getValues().getAsInteger(context.getString(R.string.db_sch_c_minute_st)),
                                rEnt_.getValues().getAsInteger(context.getString(R.string.db_sch_c_accuracy_hour)),
                                rEnt_.getValues().getAsInteger(context.getString(R.string.db_sch_c_accuracy_minute))
                        ))
                );
                text_ = text_.replace(
                        context.getString(R.string.variable_sms_contact),
                        ContactDao.formatName(
                                context, databaseHelper,
                                id_,
                                0
                        )
                );
                text_ = text_.replace(
                        context.getString(R.string.variable_sms_company),
                        ContactDao.formatName(
                                context, databaseHelper,
                                id_,
                                1
                        )
                );
                // No group or note title placeholder is filled in this variant, so those
                // placeholders stay in the text as written.
                text_ = text_.replace(
                        context.getString(R.string.variable_sms_age2),
                        SettingsStore.querySetting(context,
                                context.getString(R.string.setGeneral_age_at_day_of))
                );
                // The counter i runs across all entries, so the messages from every entry share
                // one set of parallel lists.
                contactIDs.add(++i, sNumb_);
                toNumbers.add(i, sCtId_);
                toMessages.add(i, text_);
            }

        } // for RecordEntry
        // One intent carries every queued message of the day, started the same way as in
        // startSmsService.
        if (i>-1) {
            if (smsReminderSender.isSmsAppInstalled(context)) {
                Intent intent = new Intent();
                intent.setClassName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc");
                intent.putExtra("an",context.getString(R.string.gen_app_name));
                intent.putExtra("cn",contactIDs);
                intent.putExtra("tn",toNumbers);
                intent.putExtra("ts",toMessages);
                intent.setAction("RUN");
                if (Build.VERSION.SDK_INT<26) {
                    context.startService(intent);
                } else {
                    ContextCompat.startForegroundService(context,intent);
                }
            }
        }
    }

}
