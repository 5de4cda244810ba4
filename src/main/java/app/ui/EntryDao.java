/*
 * Stores and reads client timeline notes in the notes table through TableRows, which runs the SQL.
 * Column names come from string resources at run time. Only queryEntries builds its own selection:
 * client, time window and an optional text pattern. Export and restore share backupColumns.
 */
package app.ui;

import gmin.app.reservations.ts.free.R;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * Client timeline notes: the client id (field_group_id), the time in ms, a title and a text.
 */
public abstract class EntryDao {
    /**
     * Field order of each backup line. getEntryRowLines and restoreEntryRows both use it, so
     * changing it moves restored values into other columns.
     */
    private static final int[] backupColumns = {
            R.string.field_group_id, R.string.field_time, R.string.field_title, R.string.field_note };

    /**
     * Returns null when no note has this id.
     */
    public static ContentValues getEntry(long id, Context context, DatabaseHelper dbHelper) {
        return TableRows.getRow(context, dbHelper, R.string.db_table_notes, id);
    }

    public static long insertEntry(ContentValues values, Context context, DatabaseHelper dbHelper) {
        return TableRows.insert(context, dbHelper, R.string.db_table_notes, values);
    }

    public static void updateEntry(long id, ContentValues values, Context context, DatabaseHelper dbHelper) {
        TableRows.update(context, dbHelper, R.string.db_table_notes, id, values);
    }

    public static void deleteEntry(long id, Context context, DatabaseHelper dbHelper) {
        TableRows.delete(context, dbHelper, R.string.db_table_notes, 0, id);
    }

    /**
     * The client's notes timed from fromMs to toMs, oldest first. A non-empty pattern (with LIKE
     * wildcards escaped by a backslash) must occur in the title or the text.
     */
    public static ArrayList<RecordEntry> queryEntries(Context context, DatabaseHelper dbHelper, long clientId, long fromMs, long toMs, String pattern) {
        String time = context.getString(R.string.field_time);
        // BETWEEN includes both ends, so a note timed exactly at fromMs or toMs is returned.
        String selection = context.getString(R.string.field_group_id) + " = ? AND " + time + " BETWEEN ? AND ?";
        String[] args = { "" + clientId, "" + fromMs, "" + toMs };
        // A null pattern and an empty pattern both skip the text filter.
        if (pattern != null && !pattern.isEmpty()) {
            // The backslash escape lets an escaped % or _ in the pattern match itself. The pattern
            // is only wrapped in % below, never escaped here.
            selection += " AND (" + context.getString(R.string.field_title) + " LIKE ? ESCAPE '\\' OR "
                    + context.getString(R.string.field_note) + " LIKE ? ESCAPE '\\')";
            // Each LIKE needs its own argument, so args grows from three to five in placeholder
            // order. For pattern ab, both get %ab%.
            args = new String[] { args[0], args[1], args[2], "%" + pattern + "%", "%" + pattern + "%" };
        }
        return TableRows.listRows(context, dbHelper, R.string.db_table_notes, selection, args, time);
    }

    public static void clearAll(Activity activity, DatabaseHelper dbHelper) {
        TableRows.clear(activity, dbHelper, R.string.db_table_notes);
    }

    public static ArrayList<String> getEntryRowLines(Context context, DatabaseHelper dbHelper) {
        return TableRows.exportRows(context, dbHelper, R.string.db_table_notes, R.string.bcp_tbl_notes, backupColumns);
    }

    public static void restoreEntryRows(Activity activity, DatabaseHelper dbHelper, long id, String[] parts) {
        TableRows.restoreRow(activity, dbHelper, R.string.db_table_notes, backupColumns, id, parts);
    }
}
