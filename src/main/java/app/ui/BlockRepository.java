/*
 * Stores and reads the weekly working blocks through TableRows, picking rows by resource and
 * weekday. updateBlock only changes rows that already exist, so a block must be inserted before it
 * can be updated. Backup export and restore share one column list.
 */
package app.ui;

import gmin.app.reservations.ts.free.R;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * Weekly working blocks: one row per resource (AbsenceLoader id) and weekday (Calendar.SUNDAY = 1
 * .. SATURDAY = 7), with an active flag and start and end hour and minute.
 */
public abstract class BlockRepository {
    /**
     * exportRows and restoreRow both get this array, so changing its members or order changes both
     * the backup lines and how they are read back.
     */
    private static final int[] backupColumns = {
            R.string.day_segment_event_id, R.string.day_segment_weekday, R.string.day_segment_active,
            R.string.day_segment_start, R.string.day_segment_start_minute, R.string.day_segment_end,
            R.string.day_segment_end_minute };

    /**
     * Two placeholders; the arguments must be given as owner id first, then weekday, e.g. owner 5
     * on Monday gives { "5", "2" }.
     */
    private static String ownerAndDay(Context context) {
        return context.getString(R.string.day_segment_event_id) + " = ? AND " + context.getString(R.string.day_segment_weekday) + " = ?";
    }

    public static long insert(ContentValues values, Context context, DatabaseHelper dbHelper) {
        return TableRows.insert(context, dbHelper, R.string.db_table_working_hours, values);
    }

    /**
     * The block of one resource on one weekday, or null when there is none.
     */
    public static ContentValues getBlockValues(long ownerId, int weekday, Context context, DatabaseHelper dbHelper) {
        // No sort order is passed, so if several rows match, which one comes first is up to the
        // database; only that one is returned.
        ArrayList<RecordEntry> rows = TableRows.listRows(context, dbHelper, R.string.db_table_working_hours,
                ownerAndDay(context), new String[] { "" + ownerId, "" + weekday }, null);
        return rows.isEmpty() ? null : rows.get(0).getValues();
    }

    public static void updateBlock(long ownerId, int weekday, ContentValues values, Context context, DatabaseHelper dbHelper) {
        // Updates the table directly rather than through TableRows, changing every row that
        // matches the owner and weekday; when none matches, nothing is written and no row is
        // created.
        dbHelper.getWritableDatabase().update(context.getString(R.string.db_table_working_hours), values,
                ownerAndDay(context), new String[] { "" + ownerId, "" + weekday });
    }

    public static void deleteByEventId(long ownerId, Context context, DatabaseHelper dbHelper) {
        // Deletes every weekday block of this resource by matching the owner column rather than
        // the row id.
        TableRows.delete(context, dbHelper, R.string.db_table_working_hours, R.string.day_segment_event_id, ownerId);
    }

    /**
     * Every block of one resource, or of all resources for ownerId -9999. Each element keeps the
     * owner column, so callers can filter the list by resource.
     */
    public static ArrayList<ContentValues> loadTimes(long ownerId, Context context, DatabaseHelper dbHelper) {
        // -9999 is the marker for no owner filter; any other value selects only that resource's
        // rows.
        ArrayList<RecordEntry> rows = ownerId == -9999L
                ? TableRows.listRows(context, dbHelper, R.string.db_table_working_hours, null, null, null)
                : TableRows.listRows(context, dbHelper, R.string.db_table_working_hours,
                        context.getString(R.string.day_segment_event_id) + " = ?", new String[] { "" + ownerId }, null);
        ArrayList<ContentValues> times = new ArrayList<ContentValues>();
        for (RecordEntry row : rows) {
            times.add(row.getValues());
        }
        return times;
    }

    public static void clearAll(Activity activity, DatabaseHelper dbHelper) {
        TableRows.clear(activity, dbHelper, R.string.db_table_working_hours);
    }

    public static ArrayList<String> getBlockLines(Context context, DatabaseHelper dbHelper) {
        return TableRows.exportRows(context, dbHelper, R.string.db_table_working_hours, R.string.bcp_tbl_working_hours, backupColumns);
    }

    /**
     * restoreFiles is not used; the row is restored from parts alone.
     */
    public static void restoreBlocks(Activity activity, DatabaseHelper dbHelper, long id, String[] parts, boolean restoreFiles) {
        TableRows.restoreRow(activity, dbHelper, R.string.db_table_working_hours, backupColumns, id, parts);
    }
}
