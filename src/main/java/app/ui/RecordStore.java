package app.ui;

import gmin.app.reservations.ts.free.R;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * Reminder records that AlarmScheduler arms and fires: the appointment or task id, the alarm type
 * (0/1 = appointment alarm 1/2, 2 = SMS, 3 = task), the next alarm time and the time it last ran
 * (0 = not yet).
 */
public abstract class RecordStore {
    public static void clear(Context context, DatabaseHelper dbHelper) {
        TableRows.clear(context, dbHelper, R.string.rmd_table);
    }

    public static long add(ContentValues values, Context context, DatabaseHelper dbHelper) {
        return TableRows.insert(context, dbHelper, R.string.rmd_table, values);
    }

    /**
     * Drops the records that have already run for their alarm time.
     */
    public static void refresh(Context context, DatabaseHelper dbHelper) {
        dbHelper.getWritableDatabase().delete(context.getString(R.string.rmd_table),
                context.getString(R.string.field_rmd_last_alarm) + " >= " + context.getString(R.string.field_record_next_alarm), null);
    }

    /**
     * mode 0: the due records (alarm time reached, not yet run); mode 1: the pending records
     * (alarm time still ahead). Both sorted by alarm time.
     */
    public static ArrayList<RecordEntry> getRecords(Context context, DatabaseHelper dbHelper, int mode) {
        String next = context.getString(R.string.field_record_next_alarm);
        String selection = mode == 0
                ? next + " <= ? AND " + context.getString(R.string.field_rmd_last_alarm) + " < " + next
                : next + " > ?";
        return TableRows.listRows(context, dbHelper, R.string.rmd_table, selection,
                new String[] { "" + System.currentTimeMillis() }, next);
    }

    public static void update(long id, ContentValues values, Context context, DatabaseHelper dbHelper) {
        TableRows.update(context, dbHelper, R.string.rmd_table, id, values);
    }
}
