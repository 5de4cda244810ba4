package app.ui;

import gmin.app.reservations.ts.free.R;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import timeline.adapter.TimelineItem;

import java.util.ArrayList;

/**
 * Service-history entries, written when a task or an appointment is closed (TaskListAdapter):
 * times, title, date text, code and description, client names, services summary, resource name,
 * the two resource details and the appointment id (-1 for a task). ValueWriter and TagWriter keep
 * their service and client rows.
 */
public abstract class EntryStore {
    private static final int[] backupColumns = {
            R.string._updated_at_, R.string._title_, R.string._date_, R.string._date_tx_, R.string._h_code_,
            R.string._h_desc_, R.string._tagn_, R.string._sums_, R.string._aut_, R.string._detail_a_,
            R.string._detail_b_, R.string._aiu_, R.string._h_time_ };

    public static long saveEntry(ContentValues values, Context context, DatabaseHelper dbHelper) {
        return TableRows.insert(context, dbHelper, R.string.db_table_trips, values);
    }

    /**
     * Returns null when no entry has this id.
     */
    public static ContentValues getEntry(long id, Context context, DatabaseHelper dbHelper) {
        return TableRows.getRow(context, dbHelper, R.string.db_table_trips, id);
    }

    public static void updateEntry(long id, ContentValues values, Context context, DatabaseHelper dbHelper) {
        TableRows.update(context, dbHelper, R.string.db_table_trips, id, values);
    }

    /**
     * Entries whose time (the appointment date, or for a task the task time) lies from fromMs to
     * toMs, oldest first. An entry made from an appointment has details.
     */
    public static ArrayList<TimelineItem> listBetween(Context context, DatabaseHelper dbHelper, long fromMs, long toMs) {
        String date = context.getString(R.string._date_);
        String time = "(CASE WHEN " + date + " > 0 THEN " + date + " ELSE " + context.getString(R.string._h_time_) + " END)";
        ArrayList<TimelineItem> items = new ArrayList<TimelineItem>();
        for (RecordEntry row : TableRows.listRows(context, dbHelper, R.string.db_table_trips, time + " BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER)",
                new String[] { "" + fromMs, "" + toMs }, time)) {
            ContentValues cv = row.getValues();
            long ms = cv.getAsLong(date) > 0 ? cv.getAsLong(date) : cv.getAsLong(context.getString(R.string._h_time_));
            items.add(new TimelineItem(row.getRowId(), ms, cv.getAsLong(context.getString(R.string._aiu_)) != -1));
        }
        return items;
    }

    public static void clearAll(Activity activity, DatabaseHelper dbHelper) {
        TableRows.clear(activity, dbHelper, R.string.db_table_trips);
    }

    public static ArrayList<String> getEntryLines(Context context, DatabaseHelper dbHelper) {
        return TableRows.exportRows(context, dbHelper, R.string.db_table_trips, R.string.bcp_tbl_history, backupColumns);
    }

    public static void restoreEntries(Activity activity, DatabaseHelper dbHelper, long id, String[] parts) {
        TableRows.restoreRow(activity, dbHelper, R.string.db_table_trips, backupColumns, id, parts);
    }
}
