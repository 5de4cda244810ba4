package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.reminder.AlarmScheduler;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Static database helpers for the reservations table. Insert and update also reschedule all
 * reminders and store the Gdg timestamp.
 */
public abstract class ReservationRepository{
    /*
     * Name		: insertReservation
     * Function	: add reservation to database and returns row index
     * */
    public static long insertReservation(Context context,DatabaseHelper dbHelper,ContentValues values){
        long result;
        String reservationsTableName = context.getResources().getString(R.string.table_name_reservations);
        SQLiteDatabase db = null;


        db = dbHelper.getWritableDatabase();
        // insertOrThrow throws on failure, so reminders and the timestamp are updated only after a
        // successful insert. The new row is already visible to the rescheduling.
        result = db.insertOrThrow(reservationsTableName, null, values);


        // update reminder
        new AlarmScheduler().rescheduleAll(context,dbHelper);


        // save last update timestamp
        new SyncStateStore().saveTimestamp(context,System.currentTimeMillis(),2);

        return result;
    }

    /*
     * Name			: findSlotRange
     * Function		: returns hours the first reservation and the last
     * 				: reservation takes place at a specific day of month
     * Return-Value	: int-array: [min,max] or [-1,-1] if no reservation exists
     * */
    private static int[] findSlotRange(Context context,DatabaseHelper dbHelper,int
            year, int month, int day, int unitCount){
        long beforeMs = System.currentTimeMillis();
        int[] borderValues = new int[]{-1,-1};
        String reservationsTableName = context.getResources().getString(R.string.table_name_reservations);
        String[] projection = {context.getString(R.string.column_name_reservationsStartHour),
                context.getString(R.string.column_name_reservationsStartMinute),
                context.getString(R.string.column_name_reservationsEndHour),
                context.getString(R.string.column_name_reservationsEndMinute),
                context.getString(R.string.column_name_reservations_state)};
        // Rows whose user id equals config_max_id_event are excluded, so they never widen the
        // range.
        String selection = context.getString(R.string.column_name_reservations_user_id) + " <> ? AND " +
                context.getString(R.string.column_name_reservations_year) + " = ? AND " +
                context.getString(R.string.column_name_reservations_month) + " = ? AND " +
                context.getString(R.string.column_name_reservations_day) + " = ?";
        String[] selectionArgs = {context.getResources()
                .getInteger(R.integer.config_max_id_event) + "",year+"",month+"",day+""};


        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        int startHour, totalMinutes, endHour;

        // search in database
        cursor = db.query(
                reservationsTableName,  // The table to query
                projection,                 // The columns to return
                selection,                // The columns for the WHERE clause
                selectionArgs,            // The values for the WHERE clause
                null,                     // don't group the rows
                null,                     // don't filter by row groups
                null,                 // The sort order
                null                  // no limit
        );

        // An empty result keeps {-1,-1}.
        if((cursor == null) || (!cursor.moveToFirst())){
            if(cursor != null)
                cursor.close();
            return borderValues;
        }

        do{
            startHour = cursor.getInt(cursor.getColumnIndex(context
                    .getString(R.string.column_name_reservationsStartHour)));


            totalMinutes = cursor.getInt(cursor.getColumnIndex(context
                    .getString(R.string.column_name_reservationsStartMinute)));
            // totalMinutes is the start minute plus the duration, so dividing by 60 gives whole
            // hours past the start hour.
            totalMinutes += TimeFormatter.durationMinutes(
                    cursor.getInt(cursor.getColumnIndex(context
                            .getString(R.string.column_name_reservationsStartHour))),
                    cursor.getInt(cursor.getColumnIndex(context
                            .getString(R.string.column_name_reservationsStartMinute))),
                    cursor.getInt(cursor.getColumnIndex(context
                            .getString(R.string.column_name_reservationsEndHour))),
                    cursor.getInt(cursor.getColumnIndex(context
                            .getString(R.string.column_name_reservationsEndMinute)))
            );

            // round up to the next full hour
            endHour = (totalMinutes / 60) + startHour;
            // Example: a start at 9:15 lasting 60 minutes gives 75, so endHour is 9 + 1 = 10, and
            // the remainder 15 rounds it up to 11. A start at 9:30 lasting 90 minutes gives 120
            // and ends exactly at 11.
            if((totalMinutes % 60) > 0)
                ++endHour;

            // save min value
            if((borderValues[0] == -1)||
                    (startHour < borderValues[0]))
                borderValues[0] = startHour;

            // save max value
            if((borderValues[1] == -1)||
                    (endHour > borderValues[1]))
                borderValues[1] = endHour;

        }while(cursor.moveToNext());

        cursor.close();

        return borderValues;
    }

    /*
     * Name			: findSlotRangeForDays
     * Function		: looks for the smallest time range between the earliest and latest slot in
     * 				  a date range starting at a given date
     * Return-Value	: int array: {earliest slot start hours,latest slot end hours}
     * */
    public static int[] findSlotRangeForDays(Context context,DatabaseHelper
            dbHelper, int year, int month, int day, int dayRange){
        // {-1,-1} is returned when no day in the range has a reservation, and also when dayRange
        // is 0 or less.
        int[] result = new int[]{-1,-1};
        System.currentTimeMillis();
        System.currentTimeMillis();

        Calendar actDay = Calendar.getInstance();
        actDay.set(Calendar.YEAR,year);
        // month is a Calendar month (0-based) and is passed to findSlotRange the same way, so the
        // stored month column uses that numbering too.
        actDay.set(Calendar.MONTH,month);
        actDay.set(Calendar.DAY_OF_MONTH,day);
        actDay.set(Calendar.HOUR_OF_DAY,1);

        int[] dayRangeRes;
        for(int pos = 0; pos < dayRange; pos++, actDay.add(Calendar.DATE, 1)){
            dayRangeRes = ReservationRepository.findSlotRange(
                    context, dbHelper, actDay.get(Calendar.YEAR),
                    actDay.get(Calendar.MONTH), actDay.get(Calendar.DAY_OF_MONTH), dayRange);

            // Days without reservations report -1 and never lower the earliest start.
            if(result[0] != -1){
                if((dayRangeRes[0] != -1) && (dayRangeRes[0] < result[0]))
                    result[0] = dayRangeRes[0];
            }else{
                result[0] = dayRangeRes[0];
            }

            // Once an earliest start exists, end hours are taken only from days that have
            // reservations. Example: days {-1,-1}, {8,12} and {7,10} merge to {7,12}.
            if((result[0] != -1) && (dayRangeRes[0] != -1)){
                if(dayRangeRes[1] > result[1])
                    result[1] = dayRangeRes[1];
            }else if(result[0] == -1){
                result[1] = dayRangeRes[1];
            }
        }

        return result;
    }

    /*
     * Name			: hasConflict
     * Function		: checks if there is a reservation that might produce a conflict with a new one
     * Arguments	:
     * 	eventId 	: id of event the reservation shall take place at
     * 	year		: year of reservation ( 4 Digits )
     * 	month		: month of reservation ( Calendar month )
     * 	day			: day of month ( 1-31 )
     * 	hour		: hour of day ( 0-24 )
     * 	minute		: hour of minute ( 0-59 )
     * 	unitCount	: duration of reservation in minutes
     * Return-Value	:	true if a reservation was found that could produce a conflict,false otherwise
     * */
    public static boolean hasConflict(Context context,DatabaseHelper
            dbHelper, long eventId, int year, int month, int day, int hour, int
                                              minute, int unitCount,
                                      long countdownTargetMsTimeOffset,
                                      long absoluteTime, ContentValues
                                              srvcEntry){
        boolean result = false;
        long pointDbResvStartTime, pointDbResvEndTime;

        // convert to milliseconds
        Calendar targetTime = Calendar.getInstance();

        // set start time
        targetTime.set(Calendar.SECOND, 0);
        targetTime.set(Calendar.MINUTE, minute);
        targetTime.set(Calendar.HOUR_OF_DAY, hour);
        targetTime.set(Calendar.DAY_OF_MONTH, day);
        targetTime.set(Calendar.MONTH, month);
        targetTime.set(Calendar.YEAR, year);

        long targetStartTimeMs = targetTime.getTimeInMillis();

        // set end time
        targetTime.add(Calendar.MINUTE, unitCount);
        long targetEndTimeMs = targetTime.getTimeInMillis();

        ArrayList<ContentValues> res = (ArrayList<ContentValues>) EventRepository.getEntriesByEvent(eventId, context, dbHelper);

        for(ContentValues actEntry : res){
            pointDbResvStartTime = actEntry.getAsLong(context.getResources()
                    .getString(R.string.column_reservations_start_millistime));
            pointDbResvEndTime = actEntry.getAsLong(context.getResources()
                    .getString(R.string.column_reservations_end_millistime));

            // start or end (moved inwards by three minutes) lies within an existing
            // reservation or the new reservation covers it completely
            long shiftedStartMs = targetStartTimeMs + 3000*60;
            // Both ends of the new slot are moved 3 minutes inward (3000*60 = 180,000 ms) before
            // testing, so overlaps of up to 3 minutes are tolerated. Example: new 10:00–11:00
            // against existing 10:58–12:00. The shifted end 10:57 is before 10:58, the shifted
            // start 10:03 is outside, and the new slot does not cover the existing one, so there
            // is no conflict.
            if(shiftedStartMs <= pointDbResvStartTime || shiftedStartMs >= pointDbResvEndTime){
                long shiftedEndMs = targetEndTimeMs - 3000*60;
                // Covering means the new slot starts at or before the existing one and ends at or
                // after it. That case is a conflict even when both shifted ends lie outside.
                if((shiftedEndMs <= pointDbResvStartTime || shiftedEndMs >= pointDbResvEndTime) &&
                        (targetStartTimeMs > pointDbResvStartTime || targetEndTimeMs < pointDbResvEndTime))
                    continue;
            }

            // The first conflicting entry stops the search.
            result = true;
            break;
        }
        return result;
    }

    /*
     * Name		: deleteOldReservations
     * Function	: deletes all reservations dated at least gracePeriodDays days ago
     * */
    public static void deleteOldReservations(Context context,DatabaseHelper dbHelper,
                                             int gracePeriodDays){

        // Zero or negative grace periods delete nothing.
        if(gracePeriodDays <= 0)
            return;

        String table = context.getResources().getString(R.string.table_name_reservations);
        String sql;
        Resources res = context.getResources();
        Calendar calNow = Calendar.getInstance();

        // The stored month is 0-based, hence the +1. Month and day are zero-padded to two digits,
        // so month 2, day 5 becomes "03-05". The year is not padded and must have four digits;
        // otherwise strftime yields NULL and the row is kept. DATE('now') in SQLite is UTC.
        sql = "AND ( strftime('%Y-%m-%d', " +
                res.getString(R.string.column_name_reservations_year) +
                "||'-'||substr('0' || (" + res.getString(R.string.column_name_reservations_month) + "+1), -2) ||'-'||substr('0' || (" +
                res.getString(R.string.column_name_reservations_day) +
                "), -2),  '-0 day' ) <=  DATE('now', '-" +
                gracePeriodDays + " day')  )";

        // Rows with user id config_max_id_event are never deleted here.
        sql = res.getString(R.string.column_name_reservations_user_id) + " <> ?  " + sql;

        String[] whereArgs = new String[1];
        whereArgs[0] = "" + res.getInteger(R.integer.config_max_id_event);

        dbHelper.getWritableDatabase().delete(table, sql, whereArgs);
        // Closes the helper's database after the delete. Later callers reopen it through
        // getWritableDatabase.
        dbHelper.close();
    }

    /*
     * Name			: updateReservation
     * Function		: updates reservation with new data
     * Arguments	:
     * 	reservationId	: index of reservation
     * 	userId			: id of user, reservation is done by
     * 	0 < year <= int maximum	: updated date : year
     * 	0 <= month < 12			: updated date : month
     * 	0 < day <= 31			: updated date : day
     * 	0 <= hour < 25			: updated time : hour
     * 	0 <= minute < 60		: updated time : minute
     * Return-Value	:
     * 	true 		: success
     * 	false		: failure
     * */
    public static boolean updateReservation(Context context,DatabaseHelper
            dbHelper, long reservationId, Integer userId, long creationTime, int year, int month, int day, int hour, int minute){
        String table = context.getResources().getString(R.string.table_name_reservations);
        String where = "_id = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = "" + reservationId;
        ContentValues values = new ContentValues();

        // Without an existing entry nothing is written and false is returned.
        ContentValues entry = ScheduleDao.getEntryValues(reservationId, context, dbHelper);

        if(entry == null)
            return false;

        // change own reservation : change end time according to start time
        if(userId != context.getResources().getInteger(R.integer.config_max_id_event)){
            int duration = TimeFormatter.durationMinutes(
                    entry.getAsInteger(context
                            .getString(R.string.column_name_reservationsStartHour)),
                    entry.getAsInteger(context
                            .getString(R.string.column_name_reservationsStartMinute)),
                    entry.getAsInteger(context
                            .getString(R.string.column_name_reservationsEndHour)),
                    entry.getAsInteger(context
                            .getString(R.string.column_name_reservationsEndMinute)));

            Calendar calStart = Calendar.getInstance();
            calStart.set(Calendar.SECOND,0);
            // The date comes from the stored entry, not from the year, month and day arguments;
            // only hour and minute are new. Example: an entry stored as 9:00–10:30 (90 minutes)
            // and moved to 14:15 ends at 15:45.
            calStart.set(entry.getAsInteger(context.getString(R.string.column_name_reservations_year)),
                    entry.getAsInteger(context.getString(R.string.column_name_reservations_month)),
                    entry.getAsInteger(context.getString(R.string.column_name_reservations_day)), hour, minute);
            // calulate end time
            calStart.add(Calendar.MINUTE, duration);

            // Only the hour and minute of the end are stored. An end after midnight, such as 23:30
            // plus 90 minutes, is saved as 1:00.
            values.put(context.getString(R.string.column_name_reservationsEndHour), calStart.get(Calendar.HOUR_OF_DAY));
            values.put(context.getString(R.string.column_name_reservationsEndMinute), calStart.get(Calendar.MINUTE));
        }

        values.put(context.getResources().getString(R.string.column_name_reservations_user_id), userId);
        values.put(context.getResources().getString(R.string.column_name_creation_time), creationTime);
        // Values outside these ranges leave the stored field unchanged. An hour of 24 is accepted.
        if(year > 0)
            values.put(context.getResources().getString(R.string.column_name_reservations_year), year);
        if(month >= 0)
            values.put(context.getResources().getString(R.string.column_name_reservations_month), month);
        if(day > 0)
            values.put(context.getResources().getString(R.string.column_name_reservations_day), day);
        if((hour >= 0) && (hour < 25))
            values.put(context.getResources().getString(R.string.column_name_reservationsStartHour), hour);
        if((minute >= 0) && (minute < 60))
            values.put(context.getResources().getString(R.string.column_name_reservationsStartMinute), minute);

        // The method returns true once the entry exists; the number of updated rows is not
        // checked.
        dbHelper.getWritableDatabase().update(table, values, where, whereArgs);

        // update reminder
        new AlarmScheduler().rescheduleAll(context,dbHelper);

        new SyncStateStore().saveTimestamp(context,System.currentTimeMillis(),2);

        return true;
    }
}
