/*
 * Binds the trip_employees table and its backup column list to the shared TableRows helpers:
 * inserts go through insertOrThrow, clearAll deletes every row, and export and restore both use
 * backupColumns.
 */
package app.ui;

import gmin.app.reservations.ts.free.R;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * The client rows of a history entry (EntryStore): entry id, client id and the client's name.
 */
public abstract class TagWriter {
    /**
     * The index N in each <fN> tag is this array's position, so export and restore depend on one
     * shared order.
     */
    private static final int[] backupColumns = { R.string._tai_, R.string._ati_, R.string._atn_ };

    public static long writeValues(ContentValues values, Context context, DatabaseHelper dbHelper) {
        return TableRows.insert(context, dbHelper, R.string.db_table_trip_employees, values);
    }

    public static void clearAll(Activity activity, DatabaseHelper dbHelper) {
        TableRows.clear(activity, dbHelper, R.string.db_table_trip_employees);
    }

    public static ArrayList<String> getTagLines(Context context, DatabaseHelper dbHelper) {
        // Null when the table has no rows.
        return TableRows.exportRows(context, dbHelper, R.string.db_table_trip_employees, R.string.bcp_tbl_history_tags, backupColumns);
    }

    public static void restoreTags(Activity activity, DatabaseHelper dbHelper, long id, String[] parts) {
        TableRows.restoreRow(activity, dbHelper, R.string.db_table_trip_employees, backupColumns, id, parts);
    }
}
