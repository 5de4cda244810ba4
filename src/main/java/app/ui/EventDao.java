package app.ui;

import gmin.app.reservations.ts.free.R;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * To-do tasks: time (ms and text), description, remarks, the linked appointment (-1 = none) with
 * the task's own time (-1 = the appointment's), the done flag, the completion time (-1 =
 * pending) and a repeat reference. The remarks are also the task's tag (col_task_tag).
 */
public abstract class EventDao {
    private static final int[] backupColumns = {
            R.string._time_, R.string._time_tx_, R.string._td_descr_, R.string._td_remarks_, R.string._td_aiu_,
            R.string._td_aiu_till_, R.string._yn_, R.string._yi_, R.string._ri_ };

    /**
     * Returns null when no task has this id.
     */
    public static ContentValues getEvent(long id, Context context, DatabaseHelper dbHelper) {
        return TableRows.getRow(context, dbHelper, R.string.db_table_reminders, id);
    }

    /**
     * Every task, in the order they were created.
     */
    public static ArrayList<RecordEntry> loadTasks(Context context, DatabaseHelper dbHelper) {
        return TableRows.listRows(context, dbHelper, R.string.db_table_reminders, null, null, null);
    }

    /**
     * Reminder records (type 3, as RecordStore.add takes them) for the pending tasks whose time
     * is still ahead.
     */
    public static ArrayList<ContentValues> getAllEvents(Context context, DatabaseHelper dbHelper) {
        ArrayList<ContentValues> records = new ArrayList<ContentValues>();
        for (RecordEntry task : TableRows.listRows(context, dbHelper, R.string.db_table_reminders,
                context.getString(R.string._yi_) + " = -1 AND " + context.getString(R.string._time_) + " > ?",
                new String[] { "" + System.currentTimeMillis() }, null)) {
            ContentValues cv = new ContentValues();
            cv.put(context.getString(R.string.REM_UID), task.getRowId());
            cv.put(context.getString(R.string.REM_FLAG), 3);
            cv.put(context.getString(R.string.REM_ALARM), task.getValues().getAsLong(context.getString(R.string._time_)));
            cv.put(context.getString(R.string.REM_SMS), 0L);
            records.add(cv);
        }
        return records;
    }

    public static long insertEvent(ContentValues values, Context context, DatabaseHelper dbHelper) {
        return TableRows.insert(context, dbHelper, R.string.db_table_reminders, values);
    }

    public static void updateEvent(long id, ContentValues values, Context context, DatabaseHelper dbHelper) {
        TableRows.update(context, dbHelper, R.string.db_table_reminders, id, values);
    }

    public static void deleteEvent(long id, Context context, DatabaseHelper dbHelper) {
        TableRows.delete(context, dbHelper, R.string.db_table_reminders, 0, id);
    }

    public static void clearAll(Activity activity, DatabaseHelper dbHelper) {
        TableRows.clear(activity, dbHelper, R.string.db_table_reminders);
    }

    public static ArrayList<String> getEventLines(Context context, DatabaseHelper dbHelper) {
        return TableRows.exportRows(context, dbHelper, R.string.db_table_reminders, R.string.bcp_tbl_events, backupColumns);
    }

    public static void restoreEvents(Activity activity, DatabaseHelper dbHelper, long id, String[] parts, boolean restoreFiles) {
        TableRows.restoreRow(activity, dbHelper, R.string.db_table_reminders, backupColumns, id, parts);
    }
}
