/*
 * Reads, writes and backs up the rows of one SQLite table, taking the table name and each column
 * name from string resources. Each method gets the database from the helper's getWritableDatabase,
 * runs one query or change, and closes any cursor it opened. Reads turn rows into ContentValues,
 * either alone or wrapped with the row id in a RecordEntry. exportAll writes each row as a text
 * block of base64-encoded values in tags numbered 0 to 8, and importLines reads such lines back
 * into a row and inserts it. Both methods must therefore keep the same number for each column.
 */
package app.ui;

import gmin.app.reservations.ts.free.R;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Every method is static and takes the helper as an argument, so no instance of this abstract
 * class is needed to use them.
 */
public abstract class DurationFormatter {
    public static int version = 1;
    public static int counter = 0;

    /**
     * Returns one RecordEntry per row holding only the id, time, from and month columns, sorted
     * ascending by the until column, which is not itself selected. A null cursor or an empty table
     * gives an empty list.
     */
    public static ArrayList listRows(Activity activity, DatabaseHelper dbHelper) {
        ArrayList result = new ArrayList();
        int i = 0;
        String table = activity.getResources().getString(R.string.table_name);
        String[] columns = { activity.getString(R.string.column_name_id), activity.getString(R.string.column_name_time), activity.getString(R.string.column_name_from), activity.getString(R.string.column_name_month) };
        String orderBy = activity.getResources().getString(R.string.column_name_until) + " ASC";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor2 = db.query(table, columns, null, null, null, null, orderBy, null);
        if (cursor2 != null && cursor2.moveToFirst()) {
            while (true) {
                Long l;
                RecordEntry entry;
                // getColumnIndex gives -1 for a name that is not among the selected columns, and
                // reading index -1 fails, so any column read here has to stay in the columns array
                // above.
                l = new Long(cursor2.getLong(cursor2.getColumnIndex(activity.getResources().getString(R.string.column_name_id))));
                ContentValues values = new ContentValues();
                values.put(activity.getResources().getString(R.string.column_name_month), Long.valueOf(cursor2.getLong(cursor2.getColumnIndex(activity.getResources().getString(R.string.column_name_month)))));
                values.put(activity.getResources().getString(R.string.column_name_time), Integer.valueOf(cursor2.getInt(cursor2.getColumnIndex(activity.getResources().getString(R.string.column_name_time)))));
                values.put(activity.getResources().getString(R.string.column_name_from), cursor2.getString(cursor2.getColumnIndex(activity.getResources().getString(R.string.column_name_from))));
                entry = new RecordEntry(l, values);
                // i always equals the list size, so add(i, entry) appends in cursor order and
                // never shifts earlier entries.
                result.add(i, entry);
                i++;
                if (!cursor2.moveToNext()) {
                    break;
                }
            }
        }
        if (cursor2 != null) {
            cursor2.close();
        }
        return result;
    }

    /**
     * Returns every column of the rows whose month column equals id, as RecordEntry objects
     * ordered by the from column. The id column becomes the entry key and is left out of the
     * values. No match gives an empty list.
     */
    public static ArrayList listRowsFor(Activity activity, DatabaseHelper dbHelper, long id) {
        ArrayList result = new ArrayList();
        int i = 0;
        String table = activity.getResources().getString(R.string.table_name);
        String[] columns = { "*" };
        String selection = activity.getString(R.string.column_name_month) + " = ?";
        // The id is passed as a bound string argument, so 42 becomes "42" and is never spliced
        // into the SQL text.
        String[] selectionArgs = { "" + id };
        String orderBy = activity.getResources().getString(R.string.column_name_from);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor2 = db.query(table, columns, selection, selectionArgs, null, null, orderBy, null);
        if (cursor2 != null && cursor2.moveToFirst()) {
            while (true) {
                Long l;
                RecordEntry entry;
                l = new Long(cursor2.getLong(cursor2.getColumnIndex(activity.getResources().getString(R.string.column_name_id))));
                ContentValues values = new ContentValues();
                values.put(activity.getResources().getString(R.string.column_name_month), Long.valueOf(cursor2.getLong(cursor2.getColumnIndex(activity.getResources().getString(R.string.column_name_month)))));
                values.put(activity.getResources().getString(R.string.column_name_time), Integer.valueOf(cursor2.getInt(cursor2.getColumnIndex(activity.getResources().getString(R.string.column_name_time)))));
                values.put(activity.getResources().getString(R.string.column_name_from), cursor2.getString(cursor2.getColumnIndex(activity.getResources().getString(R.string.column_name_from))));
                values.put(activity.getResources().getString(R.string.column_name_duration), Integer.valueOf(cursor2.getInt(cursor2.getColumnIndex(activity.getResources().getString(R.string.column_name_duration)))));
                values.put(activity.getResources().getString(R.string.column_name_until), Long.valueOf(cursor2.getLong(cursor2.getColumnIndex(activity.getResources().getString(R.string.column_name_until)))));
                values.put(activity.getResources().getString(R.string.column_name_end), Long.valueOf(cursor2.getLong(cursor2.getColumnIndex(activity.getResources().getString(R.string.column_name_end)))));
                values.put(activity.getResources().getString(R.string.column_name_myid), Integer.valueOf(cursor2.getInt(cursor2.getColumnIndex(activity.getResources().getString(R.string.column_name_myid)))));
                values.put(activity.getResources().getString(R.string.column_name_description), cursor2.getString(cursor2.getColumnIndex(activity.getResources().getString(R.string.column_name_description))));
                values.put(activity.getResources().getString(R.string.column_name_notice), cursor2.getString(cursor2.getColumnIndex(activity.getResources().getString(R.string.column_name_notice))));
                entry = new RecordEntry(l, values);
                result.add(i, entry);
                i++;
                if (!cursor2.moveToNext()) {
                    break;
                }
            }
        }
        if (cursor2 != null) {
            cursor2.close();
        }
        return result;
    }

    /**
     * Returns the from column of the row whose id equals id, or an empty string when no row
     * matches. A matching row whose from column is NULL gives null instead.
     */
    public static String loadText(long id, Context context, DatabaseHelper dbHelper) {
        String table = context.getResources().getString(R.string.table_name);
        String[] columns = { context.getResources().getString(R.string.column_name_from) };
        String selection = context.getResources().getString(R.string.column_name_id) + " = ?";
        String[] selectionArgs = { "" + id };
        String out = "";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor2 = db.query(table, columns, selection, selectionArgs, null, null, null, null);
        if (cursor2 != null && cursor2.moveToFirst()) {
            out = cursor2.getString(cursor2.getColumnIndex(context.getResources().getString(R.string.column_name_from)));
        }
        if (cursor2 != null) {
            cursor2.close();
        }
        return out;
    }

    /**
     * Returns the nine non-id columns of the row with the given id, or null when no row matches,
     * so callers must check for null before reading keys.
     */
    public static ContentValues loadValues(long id, Context context, DatabaseHelper dbHelper) {
        ContentValues values = new ContentValues();
        String table = context.getResources().getString(R.string.table_name);
        String[] columns = { "*" };
        String selection = context.getResources().getString(R.string.column_name_id) + " = ?";
        String[] selectionArgs = { "" + id };
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor2 = db.query(table, columns, selection, selectionArgs, null, null, null, null);
        // A null cursor and an empty result are handled the same way, both giving null.
        if (cursor2 == null || !cursor2.moveToFirst()) {
            values = null;
        } else {
            values.put(context.getResources().getString(R.string.column_name_month), Long.valueOf(cursor2.getLong(cursor2.getColumnIndex(context.getResources().getString(R.string.column_name_month)))));
            values.put(context.getResources().getString(R.string.column_name_time), Integer.valueOf(cursor2.getInt(cursor2.getColumnIndex(context.getResources().getString(R.string.column_name_time)))));
            values.put(context.getResources().getString(R.string.column_name_from), cursor2.getString(cursor2.getColumnIndex(context.getResources().getString(R.string.column_name_from))));
            values.put(context.getResources().getString(R.string.column_name_duration), Integer.valueOf(cursor2.getInt(cursor2.getColumnIndex(context.getResources().getString(R.string.column_name_duration)))));
            values.put(context.getResources().getString(R.string.column_name_until), Long.valueOf(cursor2.getLong(cursor2.getColumnIndex(context.getResources().getString(R.string.column_name_until)))));
            values.put(context.getResources().getString(R.string.column_name_end), Long.valueOf(cursor2.getLong(cursor2.getColumnIndex(context.getResources().getString(R.string.column_name_end)))));
            values.put(context.getResources().getString(R.string.column_name_myid), Integer.valueOf(cursor2.getInt(cursor2.getColumnIndex(context.getResources().getString(R.string.column_name_myid)))));
            values.put(context.getResources().getString(R.string.column_name_description), cursor2.getString(cursor2.getColumnIndex(context.getResources().getString(R.string.column_name_description))));
            values.put(context.getResources().getString(R.string.column_name_notice), cursor2.getString(cursor2.getColumnIndex(context.getResources().getString(R.string.column_name_notice))));
        }
        if (cursor2 != null) {
            cursor2.close();
        }
        return values;
    }

    /**
     * Builds one string per row, in the order the query returns ids. Each string is wrapped in the
     * date and dateClose strings, with the id after the opening one, and holds that row's values
     * as numbered, base64-encoded elements. A null cursor or an empty table gives null, not an
     * empty list.
     */
    public static ArrayList exportAll(Context context, DatabaseHelper dbHelper) {
        ArrayList arrayList = null;
        String tag = context.getResources().getString(R.string.xml_export_entries);
        String table = context.getResources().getString(R.string.table_name);
        String[] columns = { context.getResources().getString(R.string.column_name_id) };
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor2 = db.query(table, columns, null, null, null, null, null, null);
        String tab = context.getResources().getString(R.string.tagOpen);
        String tabClose = context.getResources().getString(R.string.tabClose);
        String closeTag = context.getResources().getString(R.string.tagClose);
        String openDate = context.getResources().getString(R.string.date);
        String closeDate = context.getResources().getString(R.string.dateClose);
        int i = 0;
        // The header only precedes the first exported entry
        String open = context.getResources().getString(R.string.tagsOpen) + tag + context.getResources().getString(R.string.tagsClose);
        if (cursor2 != null && cursor2.moveToFirst()) {
            ArrayList arrayList2 = new ArrayList();
            while (true) {
                Long l = new Long(cursor2.getLong(cursor2.getColumnIndex(context.getResources().getString(R.string.column_name_id))));
                String open2 = open + openDate + l + closeTag;
                // The outer query selects only ids, so each row is read again with loadValues.
                // That costs one extra query per row but gives all nine columns.
                ContentValues values = loadValues(l.longValue(), context, dbHelper);
                RecordEntry entry = new RecordEntry(l, values);
                // Each column is written as an encoded value wrapped in a numbered tag
                open = (open2 + tab + "0" + closeTag) + BackupUtils.encodeBase64("" + entry.getValues().getAsLong(context.getResources().getString(R.string.column_name_month))) + tabClose + "0" + closeTag;
                open = (open + tab + "1" + closeTag) + BackupUtils.encodeBase64("" + entry.getValues().getAsString(context.getResources().getString(R.string.column_name_time))) + tabClose + "1" + closeTag;
                open = (open + tab + "2" + closeTag) + BackupUtils.encodeBase64("" + entry.getValues().getAsString(context.getResources().getString(R.string.column_name_from))) + tabClose + "2" + closeTag;
                // A NULL or missing value is encoded as the four letters null, since "" + null
                // gives "null". Text columns later import that text as is, while number columns
                // fail as noted in importLines.
                open = (open + tab + "3" + closeTag) + BackupUtils.encodeBase64("" + entry.getValues().getAsInteger(context.getResources().getString(R.string.column_name_duration))) + tabClose + "3" + closeTag;
                open = (open + tab + "4" + closeTag) + BackupUtils.encodeBase64("" + entry.getValues().getAsLong(context.getResources().getString(R.string.column_name_until))) + tabClose + "4" + closeTag;
                open = (open + tab + "5" + closeTag) + BackupUtils.encodeBase64("" + entry.getValues().getAsLong(context.getResources().getString(R.string.column_name_end))) + tabClose + "5" + closeTag;
                open = (open + tab + "6" + closeTag) + BackupUtils.encodeBase64("" + entry.getValues().getAsInteger(context.getResources().getString(R.string.column_name_myid))) + tabClose + "6" + closeTag;
                open = (open + tab + "7" + closeTag) + BackupUtils.encodeBase64("" + entry.getValues().getAsString(context.getResources().getString(R.string.column_name_description))) + tabClose + "7" + closeTag;
                open = (open + tab + "8" + closeTag) + BackupUtils.encodeBase64("" + entry.getValues().getAsString(context.getResources().getString(R.string.column_name_notice))) + tabClose + "8" + closeTag;
                // closeDate ends the block, so each list item is one complete entry.
                String open3 = open + closeDate;
                int i2 = i + 1;
                // i counts the entries added so far, so add(i, open3) appends in cursor order.
                arrayList2.add(i, open3);
                if (!cursor2.moveToNext()) {
                    // The list is assigned only after the last row, which is why a table with rows
                    // never returns null and an empty one does.
                    arrayList = arrayList2;
                    break;
                }
                // Resetting open drops the header, so later entries start directly with the date
                // string. For ids 3 and 5, the first item begins with header, date and 3, and the
                // second with date and 5.
                open = "";
                i = i2;
            }
        }
        if (cursor2 != null) {
            cursor2.close();
        }
        return arrayList;
    }

    /**
     * Writes values into the row whose _id equals id, using the literal column name _id rather
     * than the id resource. It returns true whenever update returns, whether or not a row matched.
     * A failure surfaces as an exception, not as false.
     */
    public static boolean updateById(long id, ContentValues values, Activity activity, DatabaseHelper dbHelper) {
        String table = activity.getResources().getString(R.string.table_name);
        String[] whereArgs = { "" + id };
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(table, values, "_id = ?", whereArgs);
        return true;
    }

    /**
     * Sets month to newId on every row whose month column equals id, in one statement. Rows with
     * other month values are untouched, and no match changes nothing.
     */
    public static void updateKey(long id, long newId, Activity activity, DatabaseHelper dbHelper) {
        String table = activity.getResources().getString(R.string.table_name);
        String whereClause = activity.getResources().getString(R.string.column_name_month) + " = ?";
        String[] whereArgs = { "" + id };
        ContentValues values = new ContentValues();
        values.clear();
        values.put(activity.getResources().getString(R.string.column_name_month), Long.valueOf(newId));
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(table, values, whereClause, whereArgs);
    }

    /**
     * Deletes every row whose month column equals id, which are the same rows listRowsFor returns
     * for that id.
     */
    public static void deleteByKey(long id, Activity activity, DatabaseHelper dbHelper) {
        String table = activity.getResources().getString(R.string.table_name);
        String whereClause = activity.getString(R.string.column_name_month) + " = ?";
        String[] whereArgs = { "" + id };
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(table, whereClause, whereArgs);
    }

    /**
     * Deletes the single row whose _id equals id. Like updateById, it returns true even when
     * nothing matched.
     */
    public static boolean deleteById(long id, Activity activity, DatabaseHelper dbHelper) {
        String table = activity.getResources().getString(R.string.table_name);
        String[] whereArgs = { "" + id };
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(table, "_id = ?", whereArgs);
        return true;
    }

    /**
     * Returns the new row id from insertOrThrow, which throws SQLException instead of returning -1
     * when the insert fails.
     */
    public static long insert(ContentValues values, Activity activity, DatabaseHelper dbHelper) {
        String table = activity.getResources().getString(R.string.table_name);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.insertOrThrow(table, null, values);
    }

    public static boolean deleteAll(Activity activity, DatabaseHelper dbHelper) {
        String table = activity.getResources().getString(R.string.table_name);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // delete with a null where clause removes every row and returns how many it removed. That
        // count is never below zero, so this returns true whenever the call completes.
        return db.delete(table, null, null) >= 0;
    }

    /**
     * Rebuilds one row from the lines of an exported entry and inserts it under the given id.
     * Lines that match no tag are skipped. When a tag appears twice, the later line wins. Any
     * exception, including one from insertOrThrow, is passed on to the caller, so restoreBackup
     * reports a bad entry as a failed restore.
     */
    public static void importLines(Activity activity, DatabaseHelper dbHelper, long id, String[] lines) {
        ContentValues values = new ContentValues();
        String prefix = activity.getResources().getString(R.string.tagOpen);
        // tabClose holds tagClose here, so each prefix is tagOpen, then the column number, then
        // tagClose. That is the same text exportAll writes before each value.
        String tabClose = activity.getResources().getString(R.string.tagClose);
        try {
            values.put(activity.getResources().getString(R.string.column_name_id), Long.valueOf(id));
            int i = 0;
            while (true) {
                int i2 = i;
                // Each line is tested against all nine prefixes, and a line that matches none adds
                // nothing to values.
                if (i2 < lines.length) {
                    if (lines[i2].startsWith(prefix + "0" + tabClose)) {
                        // The value is everything from just after the first '>' to the end of the
                        // line, so lines must hold nothing after the encoded value or it is
                        // decoded along with it.
                        String substring = lines[i2].substring(lines[i2].indexOf(">") + 1, lines[i2].length());
                        // Number columns must decode to plain digits. Text such as "null" throws
                        // NumberFormatException and the restore fails.
                        values.put(activity.getResources().getString(R.string.column_name_month), new Long(BackupUtils.decodeBase64(substring)));
                    }
                    if (lines[i2].startsWith(prefix + "1" + tabClose)) {
                        String substring2 = lines[i2].substring(lines[i2].indexOf(">") + 1, lines[i2].length());
                        values.put(activity.getResources().getString(R.string.column_name_time), new Integer(BackupUtils.decodeBase64(substring2)));
                    }
                    if (lines[i2].startsWith(prefix + "2" + tabClose)) {
                        String substring3 = lines[i2].substring(lines[i2].indexOf(">") + 1, lines[i2].length());
                        // Text columns take the decoded string as is, including the text null for
                        // values that were missing at export.
                        values.put(activity.getResources().getString(R.string.column_name_from), BackupUtils.decodeBase64(substring3));
                    }
                    if (lines[i2].startsWith(prefix + "3" + tabClose)) {
                        String substring4 = lines[i2].substring(lines[i2].indexOf(">") + 1, lines[i2].length());
                        values.put(activity.getResources().getString(R.string.column_name_duration), new Integer(BackupUtils.decodeBase64(substring4)));
                    }
                    if (lines[i2].startsWith(prefix + "4" + tabClose)) {
                        String substring5 = lines[i2].substring(lines[i2].indexOf(">") + 1, lines[i2].length());
                        values.put(activity.getResources().getString(R.string.column_name_until), new Long(BackupUtils.decodeBase64(substring5)));
                    }
                    if (lines[i2].startsWith(prefix + "5" + tabClose)) {
                        String substring6 = lines[i2].substring(lines[i2].indexOf(">") + 1, lines[i2].length());
                        values.put(activity.getResources().getString(R.string.column_name_end), new Long(BackupUtils.decodeBase64(substring6)));
                    }
                    if (lines[i2].startsWith(prefix + "6" + tabClose)) {
                        String substring7 = lines[i2].substring(lines[i2].indexOf(">") + 1, lines[i2].length());
                        values.put(activity.getResources().getString(R.string.column_name_myid), new Integer(BackupUtils.decodeBase64(substring7)));
                    }
                    if (lines[i2].startsWith(prefix + "7" + tabClose)) {
                        String substring8 = lines[i2].substring(lines[i2].indexOf(">") + 1, lines[i2].length());
                        values.put(activity.getResources().getString(R.string.column_name_description), BackupUtils.decodeBase64(substring8));
                    }
                    if (lines[i2].startsWith(prefix + "8" + tabClose)) {
                        String substring9 = lines[i2].substring(lines[i2].indexOf(">") + 1, lines[i2].length());
                        values.put(activity.getResources().getString(R.string.column_name_notice), BackupUtils.decodeBase64(substring9));
                    }
                    i = i2 + 1;
                } else {
                    break;
                }
            }
            // The insert happens only after every line is parsed, so an entry with a bad number
            // inserts nothing.
            insert(values, activity, dbHelper);
        } catch (Exception e) {
            // Checked and unchecked failures alike are wrapped in RuntimeException, so callers
            // catch one type and find the original as its cause.
            throw new RuntimeException(e);
        }
    }
}
