package app.ui;

import gmin.app.reservations.ts.free.R;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The colour categories appointments and clients are sorted into: one row per palette colour,
 * each with a name, a show flag and its place in the lists. Colour ids index the palette.
 */
public abstract class AppointmentColorMapper {
    /**
     * Background of each colour id.
     */
    private static final int[] palette = {
            android.R.color.holo_blue_dark, android.R.color.holo_green_dark,
            android.R.color.holo_orange_dark, android.R.color.holo_red_dark,
            android.R.color.holo_purple, android.R.color.holo_blue_light,
            android.R.color.holo_green_light, android.R.color.holo_orange_light,
            android.R.color.holo_red_light, android.R.color.holo_blue_bright,
            android.R.color.darker_gray, android.R.color.black };

    /**
     * Default list position of each colour id; the table holds one row per colour, so these are
     * distinct and below the row count.
     */
    public static final int[] positions = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };

    private static final int[] backupColumns = {
            R.string.category_table_color, R.string.category_table_description,
            R.string.category_table_show, R.string.BT_POSITION };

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
     * Creates the table and, while it is empty, fills it with one shown row per palette colour,
     * named by its number and placed at its default position. Repeat calls change nothing.
     */
    public static void createTable(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table = context.getString(R.string.tbl_appointments_name);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + context.getString(R.string.category_table_color) + " INTEGER DEFAULT 0,"
                + context.getString(R.string.category_table_description) + " TEXT DEFAULT '',"
                + context.getString(R.string.category_table_show) + " INTEGER DEFAULT 1,"
                + context.getString(R.string.BT_POSITION) + " INTEGER DEFAULT 0)");
        Cursor c = db.query(table, new String[]{ "_id" }, null, null, null, null, null, "1");
        boolean empty = c.getCount() == 0;
        c.close();
        if (empty) {
            ContentValues values = new ContentValues();
            for (int colorId = 0; colorId < palette.length; colorId++) {
                values.clear();
                values.put(context.getString(R.string.category_table_color), colorId);
                values.put(context.getString(R.string.category_table_description), "" + (colorId + 1));
                values.put(context.getString(R.string.category_table_show), 1);
                values.put(context.getString(R.string.BT_POSITION), positions[colorId]);
                db.insertOrThrow(table, null, values);
            }
        }
        dbHelper.close();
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
