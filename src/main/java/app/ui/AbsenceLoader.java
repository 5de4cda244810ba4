package app.ui;

import gmin.app.reservations.ts.free.R;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The bookable resources ("employees", "groups") table: a name, a phone number and notes. The
 * absences (EventRepository) and the weekly working blocks (BlockRepository) are keyed by its _id.
 */
public abstract class AbsenceLoader {
    private static final int[] backupColumns = {
            R.string.col_group_name, R.string.b_employee_phone, R.string.col_group_notes };

    /**
     * Automatic-SMS default of each seeded employee, indexed by the employee's sort order
     * (R.integer.dbEmployeeOrder0..14, which run up to 1031); -1 = not set, as the column default.
     */
    public static final int[] smsAutoSendDefaults = new int[1032];

    static {
        Arrays.fill(smsAutoSendDefaults, -1);
    }

    /**
     * Returns null when no row has this id.
     */
    public static ContentValues loadById(long id, Context context, DatabaseHelper dbHelper) {
        return TableRows.getRow(context, dbHelper, R.string.sql_table_groups, id);
    }

    /**
     * The resource's name, or "" when there is no such resource.
     */
    public static String getName(long id, Context context, DatabaseHelper dbHelper) {
        ContentValues cv = loadById(id, context, dbHelper);
        String name = cv == null ? null : cv.getAsString(context.getString(R.string.col_group_name));
        return name == null ? "" : name;
    }

    /**
     * Every resource, in the order they were created.
     */
    public static ArrayList<RecordEntry> loadAll(Context context, DatabaseHelper dbHelper) {
        return TableRows.listRows(context, dbHelper, R.string.sql_table_groups, null, null, null);
    }

    public static long insert(ContentValues values, Context context, DatabaseHelper dbHelper) {
        return TableRows.insert(context, dbHelper, R.string.sql_table_groups, values);
    }

    public static void update(long id, ContentValues values, Context context, DatabaseHelper dbHelper) {
        TableRows.update(context, dbHelper, R.string.sql_table_groups, id, values);
    }

    public static void delete(long id, Context context, DatabaseHelper dbHelper) {
        TableRows.delete(context, dbHelper, R.string.sql_table_groups, 0, id);
    }

    public static void clearAll(Activity activity, DatabaseHelper dbHelper) {
        TableRows.clear(activity, dbHelper, R.string.sql_table_groups);
    }

    public static ArrayList<String> getAbsenceLines(Context context, DatabaseHelper dbHelper) {
        return TableRows.exportRows(context, dbHelper, R.string.sql_table_groups, R.string.bcp_tbl_resources, backupColumns);
    }

    public static void restoreAbsences(Activity activity, DatabaseHelper dbHelper, long id, String[] parts, boolean restoreFiles) {
        TableRows.restoreRow(activity, dbHelper, R.string.sql_table_groups, backupColumns, id, parts);
    }
}
