package app.ui;

import gmin.app.reservations.ts.free.R;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The colour categories appointments and clients are sorted into (the table SettingsStore creates
 * and seeds): each row has a name, a colour id, a show flag and its place in the lists. Colour ids
 * index the palette.
 */
public abstract class AppointmentColorMapper {
    /**
     * Background of each colour id; ids 1 to 15 have the colours the HTML reports chart them in.
     */
    private static final int[] palette = {
            android.R.color.darker_gray,
            R.color.reporta1, R.color.reporta2, R.color.reporta3, R.color.reporta4, R.color.reporta5,
            R.color.reporta6, R.color.reporta7, R.color.reporta8, R.color.reporta9,
            R.color.reportb1, R.color.reportb2, R.color.reportb3, R.color.reportb4, R.color.reportb5,
            R.color.reportb6 };

    /**
     * Default list position of each colour id; the table holds one row per colour, so these are
     * distinct and below the row count.
     */
    public static final int[] positions = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };

    private static final int[] backupColumns = {
            R.string.category_table_color, R.string.category_table_description,
            R.string.category_table_show, R.string.BT_POSITION, R.string.col_resource_remark,
            R.string.BT_STARTUP_VISIBILITY };

    /**
     * The background drawn for a colour id, or -1 for an id outside the palette.
     */
    public static int getColorResource(Context context, int colorId) {
        if (colorId < 0 || colorId >= palette.length) {
            return -1;
        }
        return palette[colorId];
    }

    /**
     * Returns null when no row has this id.
     */
    public static ContentValues getAppointmentValues(long id, Context context, DatabaseHelper dbHelper) {
        return TableRows.getRow(context, dbHelper, R.string.tbl_appointments_name, id);
    }

    /**
     * Every category in list order.
     */
    public static ArrayList<RecordEntry> loadEntries(Context context, DatabaseHelper dbHelper) {
        return TableRows.listRows(context, dbHelper, R.string.tbl_appointments_name, null, null,
                context.getString(R.string.BT_POSITION) + "," + TableRows.idColumn);
    }

    /**
     * The first category in list order, or null when there is none.
     */
    public static ContentValues getFirstRecord(Context context, DatabaseHelper dbHelper) {
        ArrayList<RecordEntry> entries = loadEntries(context, dbHelper);
        return entries.isEmpty() ? null : entries.get(0).getValues();
    }

    /**
     * Category id -> its background (see getColorResource).
     */
    public static HashMap<Long, Integer> getColorMap(Context context, DatabaseHelper dbHelper) {
        HashMap<Long, Integer> map = new HashMap<Long, Integer>();
        for (RecordEntry entry : loadEntries(context, dbHelper)) {
            map.put(entry.getRowId(), getColorResource(context,
                    entry.getValues().getAsInteger(context.getString(R.string.category_table_color))));
        }
        return map;
    }

    /**
     * Category id -> its name.
     */
    public static HashMap<Long, String> loadNames(Context context, DatabaseHelper dbHelper) {
        HashMap<Long, String> map = new HashMap<Long, String>();
        for (RecordEntry entry : loadEntries(context, dbHelper)) {
            map.put(entry.getRowId(), entry.getValues().getAsString(context.getString(R.string.category_table_description)));
        }
        return map;
    }

    public static void updatePosition(long id, ContentValues values, Context context, DatabaseHelper dbHelper) {
        TableRows.update(context, dbHelper, R.string.tbl_appointments_name, id, values);
    }

    public static void clearAll(Context context, DatabaseHelper dbHelper) {
        TableRows.clear(context, dbHelper, R.string.tbl_appointments_name);
    }

    public static ArrayList<String> getColorLines(Context context, DatabaseHelper dbHelper) {
        return TableRows.exportRows(context, dbHelper, R.string.tbl_appointments_name, R.string.bcp_tbl_colors, backupColumns);
    }

    public static void restoreColors(Context context, DatabaseHelper dbHelper, long id, String[] parts, boolean restoreFiles) {
        TableRows.restoreRow(context, dbHelper, R.string.tbl_appointments_name, backupColumns, id, parts);
    }
}
