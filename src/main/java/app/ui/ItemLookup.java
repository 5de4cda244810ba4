/*
 * Wraps the services catalogue table through TableRows, passing the table's resource id on each
 * call. HistoryLoader reads single services through getItemValues to price and time an
 * appointment's services. Export and restore share backupColumns, so both use the same five
 * columns in the same order.
 */
package app.ui;

import gmin.app.reservations.ts.free.R;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * The services catalogue: name, duration in minutes, price, and whether the service can be
 * chosen (0 = hidden).
 */
public abstract class ItemLookup {
    /**
     * Field order of each backup line of a service. restoreItems maps parts back by this same
     * order, so reordering moves restored values between columns.
     */
    private static final int[] backupColumns = {
            R.string.C7_text_descr, R.string.C7_int_cape_min, R.string.C7_fl_siteprice, R.string.res_ser6,
            R.string.col_note };

    /**
     * Returns null when no service has this id.
     */
    public static ContentValues getItemValues(long id, Context context, DatabaseHelper dbHelper) {
        return TableRows.getRow(context, dbHelper, R.string.sql_table_tarrifs, id);
    }

    /**
     * Every service, hidden ones included, by name.
     */
    public static ArrayList<RecordEntry> getServices(Context context, DatabaseHelper dbHelper) {
        // COLLATE NOCASE sorts names without regard to letter case, so apple comes before Banana.
        return TableRows.listRows(context, dbHelper, R.string.sql_table_tarrifs, null, null,
                context.getString(R.string.C7_text_descr) + " COLLATE NOCASE");
    }

    public static long insert(ContentValues values, Context context, DatabaseHelper dbHelper) {
        return TableRows.insert(context, dbHelper, R.string.sql_table_tarrifs, values);
    }

    public static void update(long id, ContentValues values, Context context, DatabaseHelper dbHelper) {
        TableRows.update(context, dbHelper, R.string.sql_table_tarrifs, id, values);
    }

    public static void clearAll(Activity activity, DatabaseHelper dbHelper) {
        TableRows.clear(activity, dbHelper, R.string.sql_table_tarrifs);
    }

    public static ArrayList<String> getItemLines(Context context, DatabaseHelper dbHelper) {
        return TableRows.exportRows(context, dbHelper, R.string.sql_table_tarrifs, R.string.bcp_tbl_services, backupColumns);
    }

    public static void restoreItems(Activity activity, DatabaseHelper dbHelper, long id, String[] parts, boolean restoreFiles) {
        TableRows.restoreRow(activity, dbHelper, R.string.sql_table_tarrifs, backupColumns, id, parts);
    }
}
