package app.ui;

import gmin.app.reservations.ts.free.R;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * Client descriptions and attachments: each row belongs to a client (key_fkey) and holds a title
 * and a text, or the file name of an attachment kept under the storage directory.
 */
public abstract class DescriptionDao {
    private static final int[] backupColumns = {
            R.string.key_fkey, R.string.descr_col_title, R.string.descr_col_text, R.string.key_attachfile };

    /**
     * Number of text descriptions every new client gets; ContactDao.getDescriptionText reads
     * them by position.
     */
    private static final int defaultDescriptions = 2;

    /**
     * Returns null when no row has this id.
     */
    public static ContentValues findById(long id, Context context, DatabaseHelper dbHelper) {
        return TableRows.getRow(context, dbHelper, R.string.descr_table, id);
    }

    /**
     * The client's rows in the order they were created.
     */
    public static ArrayList<RecordEntry> findAllById(long clientId, Context context, DatabaseHelper dbHelper) {
        return TableRows.listRows(context, dbHelper, R.string.descr_table,
                context.getString(R.string.key_fkey) + " = ?", new String[] { "" + clientId }, null);
    }

    public static long insert(ContentValues values, Context context, DatabaseHelper dbHelper) {
        return TableRows.insert(context, dbHelper, R.string.descr_table, values);
    }

    public static void update(long id, ContentValues values, Context context, DatabaseHelper dbHelper) {
        TableRows.update(context, dbHelper, R.string.descr_table, id, values);
    }

    public static void deleteById(long id, Context context, DatabaseHelper dbHelper) {
        TableRows.delete(context, dbHelper, R.string.descr_table, 0, id);
    }

    /**
     * Adds the empty text descriptions of a new client.
     */
    public static void createDescriptions(long clientId, Context context, DatabaseHelper dbHelper) {
        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.key_fkey), clientId);
        values.put(context.getString(R.string.descr_col_title), "");
        values.put(context.getString(R.string.descr_col_text), "");
        for (int i = 0; i < defaultDescriptions; i++) {
            insert(values, context, dbHelper);
        }
    }

    public static void deleteDescriptions(long clientId, Context context, DatabaseHelper dbHelper) {
        TableRows.delete(context, dbHelper, R.string.descr_table, R.string.key_fkey, clientId);
    }

    public static void clearAll(Activity activity, DatabaseHelper dbHelper) {
        TableRows.clear(activity, dbHelper, R.string.descr_table);
    }

    public static ArrayList<String> getDescriptionLines(Context context, DatabaseHelper dbHelper) {
        return TableRows.exportRows(context, dbHelper, R.string.descr_table, R.string.bcp_tbl_descriptions, backupColumns);
    }

    public static void restoreDescriptions(Activity activity, DatabaseHelper dbHelper, long id, String[] parts, boolean restoreFiles) {
        TableRows.restoreRow(activity, dbHelper, R.string.descr_table, backupColumns, id, parts);
    }
}
