/*
 * Binds the trip_values table and its five backup columns to the shared TableRows helpers: inserts
 * go through insertOrThrow, clearAll deletes every row, and export and restore both read
 * backupColumns.
 */
package app.ui;

import gmin.app.reservations.ts.free.R;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * The service rows of a history entry (EntryStore): entry id, service id, service name, amount
 * and price.
 */
public abstract class ValueWriter {
    /**
     * Each column's position here is the N of its <fN> tag, so changing the order stops existing
     * backup lines from restoring into the right columns.
     */
    private static final int[] backupColumns = {
            R.string._aci_, R.string._agi_, R.string._agc_, R.string._agq_, R.string._agp_ };

    public static long writeValues(ContentValues values, Context context, DatabaseHelper dbHelper) {
        return TableRows.insert(context, dbHelper, R.string.db_table_trip_values, values);
    }

    public static void clearAll(Activity activity, DatabaseHelper dbHelper) {
        TableRows.clear(activity, dbHelper, R.string.db_table_trip_values);
    }

    public static ArrayList<String> getValueLines(Context context, DatabaseHelper dbHelper) {
        // Null when the table has no rows.
        return TableRows.exportRows(context, dbHelper, R.string.db_table_trip_values, R.string.bcp_tbl_history_values, backupColumns);
    }

    public static void restoreValues(Activity activity, DatabaseHelper dbHelper, long id, String[] parts) {
        TableRows.restoreRow(activity, dbHelper, R.string.db_table_trip_values, backupColumns, id, parts);
    }
}
