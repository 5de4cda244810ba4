package app.ui;

import gmin.app.reservations.ts.free.R;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Row access shared by the table classes: every table has an _id column, and its name and column
 * names come from string resources. The caller's helper is used and left open.
 */
abstract class TableRows {
    static final String idColumn = "_id";

    /**
     * Copies the cursor's current row, keeping integers as Long and reals as Double.
     */
    static ContentValues readRow(Cursor c) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < c.getColumnCount(); i++) {
            switch (c.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(c.getColumnName(i), c.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(c.getColumnName(i), c.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    values.putNull(c.getColumnName(i));
                    break;
                default:
                    values.put(c.getColumnName(i), c.getString(i));
            }
        }
        return values;
    }

    /**
     * Returns null when no row has this id.
     */
    static ContentValues getRow(Context context, DatabaseHelper dbHelper, int tableRes, long id) {
        ArrayList<RecordEntry> rows = listRows(context, dbHelper, tableRes, idColumn + " = ?", new String[] { "" + id }, null);
        return rows.isEmpty() ? null : rows.get(0).getValues();
    }

    static ArrayList<RecordEntry> listRows(Context context, DatabaseHelper dbHelper, int tableRes, String selection, String[] args, String orderBy) {
        ArrayList<RecordEntry> rows = new ArrayList<RecordEntry>();
        Cursor c = dbHelper.getWritableDatabase().query(context.getString(tableRes), null, selection, args, null, null,
                orderBy == null ? idColumn : orderBy);
        while (c.moveToNext()) {
            rows.add(new RecordEntry(c.getLong(c.getColumnIndex(idColumn)), readRow(c)));
        }
        c.close();
        return rows;
    }

    static long insert(Context context, DatabaseHelper dbHelper, int tableRes, ContentValues values) {
        return dbHelper.getWritableDatabase().insertOrThrow(context.getString(tableRes), null, values);
    }

    static void update(Context context, DatabaseHelper dbHelper, int tableRes, long id, ContentValues values) {
        dbHelper.getWritableDatabase().update(context.getString(tableRes), values, idColumn + " = ?", new String[] { "" + id });
    }

    /**
     * Deletes the rows whose column (a string resource, or 0 for _id) equals value.
     */
    static void delete(Context context, DatabaseHelper dbHelper, int tableRes, int columnRes, long value) {
        String column = columnRes == 0 ? idColumn : context.getString(columnRes);
        dbHelper.getWritableDatabase().delete(context.getString(tableRes), column + " = ?", new String[] { "" + value });
    }

    static void clear(Context context, DatabaseHelper dbHelper, int tableRes) {
        dbHelper.getWritableDatabase().delete(context.getString(tableRes), null, null);
    }

    /**
     * Backup lines in the format of EventRepository.getAllEntries: the first row starts with the
     * table token, each row is "<dr=id>" followed by "<fN>Base64(value)</fN>" for the columns in
     * the given order and "</dr>". Returns null for an empty table.
     */
    static ArrayList<String> exportRows(Context context, DatabaseHelper dbHelper, int tableRes, int tokenRes, int[] columnRes) {
        return exportRows(context, listRows(context, dbHelper, tableRes, null, null, null), tokenRes, columnRes);
    }

    static ArrayList<String> exportRows(Context context, ArrayList<RecordEntry> rows, int tokenRes, int[] columnRes) {
        if (rows.isEmpty()) {
            return null;
        }
        ArrayList<String> lines = new ArrayList<String>();
        String tableStart = context.getString(R.string.key_Object) + context.getString(tokenRes) + context.getString(R.string.FILE_XML_Header);
        for (RecordEntry row : rows) {
            StringBuilder line = new StringBuilder(tableStart);
            line.append(context.getString(R.string.FILE_XML_C3_Delimiter)).append(row.getRowId()).append(context.getString(R.string.FILE_XML_Tag_param_sep));
            for (int i = 0; i < columnRes.length; i++) {
                line.append(context.getString(R.string.FILE_XML_Tag_open)).append(i).append(context.getString(R.string.FILE_XML_Tag_param_sep));
                line.append(BackupUtils.encodeBase64(row.getValues().getAsString(context.getString(columnRes[i])) + ""));
                line.append(context.getString(R.string.FILE_XML_Tag_close)).append(i).append(context.getString(R.string.FILE_XML_Tag_param_sep));
            }
            line.append(context.getString(R.string.FILE_XML_C3s_Delimiter));
            lines.add(line.toString());
            // only the first row carries the table token
            tableStart = "";
        }
        return lines;
    }

    /**
     * Inserts one row read back from exportRows parts ("<fN>Base64"), keeping its id. The text
     * "null" restores an SQL null; SQLite's column affinity turns numeric text back into numbers.
     */
    static void restoreRow(Context context, DatabaseHelper dbHelper, int tableRes, int[] columnRes, long id, String[] parts) {
        ContentValues values = parseRow(context, columnRes, parts);
        values.put(idColumn, id);
        insert(context, dbHelper, tableRes, values);
    }

    static ContentValues parseRow(Context context, int[] columnRes, String[] parts) {
        ContentValues values = new ContentValues();
        String open = context.getString(R.string.FILE_XML_Tag_open);
        String end = context.getString(R.string.FILE_XML_Tag_param_sep);
        for (String part : parts) {
            for (int i = 0; i < columnRes.length; i++) {
                if (part.startsWith(open + i + end)) {
                    String value = BackupUtils.decodeBase64(part.substring(part.indexOf(end) + end.length()));
                    if (value.equals("null")) {
                        values.putNull(context.getString(columnRes[i]));
                    } else {
                        values.put(context.getString(columnRes[i]), value);
                    }
                }
            }
        }
        return values;
    }
}
