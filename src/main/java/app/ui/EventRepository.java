/*
 * Reads and writes rows of one SQLite table, taking the table and column names from string
 * resources; each static helper opens the writable database from the passed DatabaseHelper. A row
 * holds an owner id, a start and end time stored as longs, a comment and a marker column.
 * getAllEntries turns every row into a delimited text record, passing each field through
 * BackupUtils.encodeBase64. saveFromStrings reads those fields back by their tag prefixes and
 * inserts one row, so both methods must agree on field indices 0 to 3. getOccurrencesInRange
 * expands each overlapping row into one entry per calendar day, and containsDate searches that
 * list. clearSelections and deleteUnselected share the marker value -1.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.ts.free.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public abstract class EventRepository {
    /**
     * Primary key column used by every id lookup, update and delete here. It is static but not
     * final, so assigning it changes all of those queries.
     */
    static String idColumn = "_id";

    /**
     * After this call every row carries -1, so a following deleteUnselected removes all rows
     * unless their marker was set to another value in between.
     */
    public static void clearSelections(Activity activity, DatabaseHelper dbHelper) {
        // set the marker column of every row to -1
        String table = activity.getResources().getString(R.string.abs_table);
        ContentValues values = new ContentValues();
        values.put(activity.getResources().getString(R.string.abs_col_mark), -1);
        dbHelper.getWritableDatabase().update(table, values, null, null);
    }

    /**
     * Passes a null where clause, so every row of the table is deleted.
     */
    public static boolean deleteAll(Activity activity, DatabaseHelper dbHelper) {
        String table = activity.getResources().getString(R.string.abs_table);
        int affectedRows = dbHelper.getWritableDatabase().delete(table, null, null);
        return (affectedRows == 1) ? true : false;
    }

    public static boolean deleteByEventId(long eventId, Context context, DatabaseHelper dbHelper) {
        // delete all entries for the given eventId
        String table = context.getResources().getString(R.string.abs_table);
        String whereClause = context.getResources().getString(R.string.abs_col_owner_id) + " = ?";
        String[] args = new String[] { eventId + "" };
        // The count of deleted rows is ignored, so the method returns true even when no row had
        // this owner id.
        dbHelper.getWritableDatabase().delete(table, whereClause, args);
        return true;
    }

    public static boolean deleteById(long id, Context context, DatabaseHelper dbHelper) {
        // delete the entry with given 'id'
        String table = context.getResources().getString(R.string.abs_table);
        String whereClause = idColumn + " = ?";
        String[] args = new String[] { id + "" };
        // As in deleteByEventId, true is returned whether or not a row with this id existed.
        dbHelper.getWritableDatabase().delete(table, whereClause, args);
        return true;
    }

    /**
     * Returns one string per row, in the order the query yields them. It returns null, not an
     * empty list, when the table is empty or no cursor is given, so callers must handle null,
     * unlike the other readers here.
     */
    public static ArrayList getAllEntries(Context context, DatabaseHelper dbHelper) {
        ArrayList entries = new ArrayList();
        String table = context.getResources().getString(R.string.abs_table);
        String comma = context.getResources().getString(R.string.bcp_tbl_absences);
        String[] columns = new String[] { idColumn };
        // Only the ids are read here; each row's field values are fetched again through
        // getValuesById.
        Cursor c = dbHelper.getWritableDatabase().query(table, columns, null, null, null, null, null, null);

        String open = context.getResources().getString(R.string.FILE_XML_Tag_open);
        String closeTerminator = context.getResources().getString(R.string.FILE_XML_Tag_close);
        String elementEnd = context.getResources().getString(R.string.FILE_XML_Tag_param_sep);
        String elementStart = context.getResources().getString(R.string.FILE_XML_C3_Delimiter);
        String tableEnd = context.getResources().getString(R.string.FILE_XML_C3s_Delimiter);
        // tableStart joins three resource strings and is only prefixed to the first record,
        // because it is cleared at the end of each loop pass.
        String tableStart = context.getResources().getString(R.string.key_Object) + comma + context.getResources().getString(R.string.FILE_XML_Header);
        if (c != null && c.moveToFirst()) {
            int i = 0;
            do {
                Long id = new Long(c.getLong(c.getColumnIndex(idColumn)));
                String value = tableStart;

                // Record layout: elementStart, the row id, elementEnd, then four fields, then
                // tableEnd.
                value += elementStart;
                value += id;
                value += elementEnd;

                ContentValues values = getValuesById(id, context, dbHelper);
                RecordEntry r = new RecordEntry(id, values);

                // Each field is written as open, its index, elementEnd, the encoded value,
                // closeTerminator, the index again and elementEnd. For index 1 that is open + 1 +
                // elementEnd + encoded start + closeTerminator + 1 + elementEnd. saveFromStrings
                // finds fields by the open + index + separator prefix, so indices 0 to 3 must stay
                // paired with owner id, start, end and comment.
                value += open;
                value += 0;
                value += elementEnd;
                value += BackupUtils.encodeBase64(r.getValues().getAsLong(context.getResources().getString(R.string.abs_col_owner_id)) + "");
                value += closeTerminator;
                value += 0;
                value += elementEnd;

                value += open;
                value += 1;
                value += elementEnd;
                value += BackupUtils.encodeBase64(r.getValues().getAsLong(context.getResources().getString(R.string.abs_col_start)) + "");
                value += closeTerminator;
                value += 1;
                value += elementEnd;

                value += open;
                value += 2;
                value += elementEnd;
                value += BackupUtils.encodeBase64(r.getValues().getAsLong(context.getResources().getString(R.string.abs_col_end)) + "");
                value += closeTerminator;
                value += 2;
                value += elementEnd;

                value += open;
                value += 3;
                value += elementEnd;
                value += BackupUtils.encodeBase64(r.getValues().getAsString(context.getResources().getString(R.string.abs_col_comment)) + "");
                value += closeTerminator;
                value += 3;
                value += elementEnd;

                value += tableEnd;

                // i always equals the list size here, so add(i, value) appends.
                entries.add(i, value);
                i++;
                // only the first entry carries the header
                tableStart = "";
            } while (c.moveToNext());
        } else {
            entries = null;
        }
        if (c != null) {
            c.close();
        }
        return entries;
    }

    /**
     * Returns the owner id, start, end and comment of the row with the given id, without the id
     * itself, or null when no such row exists.
     */
    public static ContentValues getValuesById(long id, Context context, DatabaseHelper dbHelper) {
        ContentValues values = new ContentValues();
        String table = context.getResources().getString(R.string.abs_table);
        String[] columns = new String[] { "*" };
        String whereClause = idColumn + " = ?";
        String args[] = new String[] { id + "" };
        Cursor c = dbHelper.getWritableDatabase().query(table, columns, whereClause, args, null, null, null, null);
        if (c != null && c.moveToFirst()) {

            values.put(context.getResources().getString(R.string.abs_col_owner_id), c.getLong(c.getColumnIndex(context.getResources().getString(R.string.abs_col_owner_id))));
            values.put(context.getResources().getString(R.string.abs_col_start), c.getLong(c.getColumnIndex(context.getResources().getString(R.string.abs_col_start))));
            values.put(context.getResources().getString(R.string.abs_col_end), c.getLong(c.getColumnIndex(context.getResources().getString(R.string.abs_col_end))));
            values.put(context.getResources().getString(R.string.abs_col_comment), c.getString(c.getColumnIndex(context.getResources().getString(R.string.abs_col_comment))));
        } else {
            values = null;
        }
        if (c != null) {
            c.close();
        }
        return values;
    }

    /**
     * Lists every row of one owner id, sorted by start ascending, as ContentValues without the row
     * id. The result is an empty list, never null, when nothing matches.
     */
    public static ArrayList getEntriesByEvent(long eventId, Context context, DatabaseHelper dbHelper) {
        ArrayList entries = new ArrayList();
        String table = context.getResources().getString(R.string.abs_table);
        String[] columns = new String[] { "*" };
        String whereClause = context.getResources().getString(R.string.abs_col_owner_id) + " = ?";
        String args[] = new String[] { eventId + "" };
        String orderBy = context.getResources().getString(R.string.abs_col_start);
        Cursor c = dbHelper.getWritableDatabase().query(table, columns, whereClause, args, null, null, orderBy, null);
        if (c != null && c.moveToFirst()) {
            int i = 0;
            do {
                Long id = new Long(c.getLong(c.getColumnIndex(idColumn)));
                ContentValues value = new ContentValues();
                value.put(context.getResources().getString(R.string.abs_col_owner_id), c.getLong(c.getColumnIndex(context.getResources().getString(R.string.abs_col_owner_id))));
                value.put(context.getResources().getString(R.string.abs_col_start), c.getLong(c.getColumnIndex(context.getResources().getString(R.string.abs_col_start))));
                value.put(context.getResources().getString(R.string.abs_col_end), c.getLong(c.getColumnIndex(context.getResources().getString(R.string.abs_col_end))));
                value.put(context.getResources().getString(R.string.abs_col_comment), c.getString(c.getColumnIndex(context.getResources().getString(R.string.abs_col_comment))));
                entries.add(i, value);
                i++;
            } while (c.moveToNext());
        } else {
            entries = new ArrayList();
        }
        if (c != null) {
            c.close();
        }
        return entries;
    }

    /**
     * Returns one entry per calendar day covered by each row that overlaps the range, with keys
     * for the row id, owner id and y, m, d. Passing -9999 as eventId drops the owner filter.
     */
    public static ArrayList getOccurrencesInRange(long eventId, long fromTimeInMillisUTC, long toTimeInMillisUTC, Context context, DatabaseHelper dbHelper) {
        ArrayList occurances = new ArrayList();
        String table = context.getResources().getString(R.string.abs_table);
        String[] columns = new String[] { idColumn, context.getResources().getString(R.string.abs_col_owner_id), context.getResources().getString(R.string.abs_col_start), context.getResources().getString(R.string.abs_col_end) };
        String whereClause = "";

        // -9999 stands for all owners. The where clause and the args array below must agree, since
        // the owner placeholder is present only when the sentinel is not used.
        if (eventId != -9999L)
            whereClause += context.getResources().getString(R.string.abs_col_owner_id) + " = ? AND ";

        // A row matches when its start lies inside [from, to], its end lies inside [from, to], or
        // it begins before from and ends after to. With from 100 and to 200, rows 50–120, 150–300
        // and 50–300 match, while 10–90 does not.
        whereClause += " (("
                + " " + context.getResources().getString(R.string.abs_col_start) + " >= ? "
                + " AND " + context.getResources().getString(R.string.abs_col_start) + " <= ? "
                + " ) OR ("
                + " " + context.getResources().getString(R.string.abs_col_end) + " >= ? "
                + " AND " + context.getResources().getString(R.string.abs_col_end) + " <= ? "
                + " ) OR ("
                + " " + context.getResources().getString(R.string.abs_col_start) + " < ? "
                + " AND " + context.getResources().getString(R.string.abs_col_end) + " > ? "
                + " ))";
        String args[];
        String orderBy;

        if (eventId == -9999L) {
            args = new String[] { fromTimeInMillisUTC + "", toTimeInMillisUTC + "",
                    fromTimeInMillisUTC + "", toTimeInMillisUTC + "",
                    fromTimeInMillisUTC + "", toTimeInMillisUTC + "" };
            // Across all owners, rows come sorted by owner, then by start.
            orderBy = context.getResources().getString(R.string.abs_col_owner_id) + "," + context.getResources().getString(R.string.abs_col_start);
        } else {
            args = new String[] { eventId + "", fromTimeInMillisUTC + "", toTimeInMillisUTC + "",
                    fromTimeInMillisUTC + "", toTimeInMillisUTC + "",
                    fromTimeInMillisUTC + "", toTimeInMillisUTC + "" };
            orderBy = context.getResources().getString(R.string.abs_col_start);
        }

        Cursor c = dbHelper.getWritableDatabase().query(table, columns, whereClause, args, null, null, orderBy, null);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 1);
        if (c != null && c.moveToFirst()) {
            int i = 0;
            do {
                long to = c.getLong(c.getColumnIndex(context.getResources().getString(R.string.abs_col_end)));
                // The day walk starts at the row's own start instant and adds one calendar day per
                // step while the instant is not after the row's end. A row from day 1 10:00 to day
                // 3 12:00 yields days 1, 2 and 3. Days outside the queried range are still
                // produced when a row extends past it.
                cal.setTimeInMillis(c.getLong(c.getColumnIndex(context.getResources().getString(R.string.abs_col_start))));
                while (cal.getTimeInMillis() <= to) {
                    Long id = new Long(c.getLong(c.getColumnIndex(idColumn)));
                    ContentValues value = new ContentValues();
                    value.put(idColumn, new Long(id));
                    value.put(context.getResources().getString(R.string.abs_col_owner_id), c.getLong(c.getColumnIndex(context.getResources().getString(R.string.abs_col_owner_id))));
                    // Fields come from Calendar.getInstance in the default time zone. MONTH counts
                    // from 0, so callers of containsDate must pass m in that zero-based form.
                    value.put("y", cal.get(Calendar.YEAR));
                    value.put("m", cal.get(Calendar.MONTH));
                    value.put("d", cal.get(Calendar.DAY_OF_MONTH));
                    occurances.add(i, value);
                    cal.add(Calendar.DATE, 1);
                    i++;
                }
            } while (c.moveToNext());
        } else {
            occurances = new ArrayList();
        }
        if (c != null) {
            c.close();
        }
        return occurances;
    }

    /**
     * Uses the same overlap test as getOccurrencesInRange but for one owner only. It gives one
     * entry per row, sorted by start, holding the id, start, end and comment but not the owner id.
     */
    public static ArrayList getEntriesInRange(long eventId, long fromTimeInMillisUTC, long toTimeInMillisUTC, Context context, DatabaseHelper dbHelper) {
        ArrayList entries = new ArrayList();
        String table = context.getResources().getString(R.string.abs_table);
        String[] columns = new String[] { idColumn, context.getResources().getString(R.string.abs_col_owner_id), context.getResources().getString(R.string.abs_col_start), context.getResources().getString(R.string.abs_col_end), context.getResources().getString(R.string.abs_col_comment) };

        String whereClause = context.getResources().getString(R.string.abs_col_owner_id) + " = ? AND "
                + " (("
                + " " + context.getResources().getString(R.string.abs_col_start) + " >= ? "
                + " AND " + context.getResources().getString(R.string.abs_col_start) + " <= ? "
                + " ) OR ("
                + " " + context.getResources().getString(R.string.abs_col_end) + " >= ? "
                + " AND " + context.getResources().getString(R.string.abs_col_end) + " <= ? "
                + " ) OR ("
                + " " + context.getResources().getString(R.string.abs_col_start) + " < ? "
                + " AND " + context.getResources().getString(R.string.abs_col_end) + " > ? "
                + " ))";

        // Seven arguments fill the seven placeholders in order: the owner id, then from and to for
        // each of the three overlap tests.
        String args[] = new String[] { eventId + "", fromTimeInMillisUTC + "", toTimeInMillisUTC + "", fromTimeInMillisUTC + "", toTimeInMillisUTC + "", fromTimeInMillisUTC + "", toTimeInMillisUTC + "" };
        String orderBy = context.getResources().getString(R.string.abs_col_start);
        Cursor c = dbHelper.getWritableDatabase().query(table, columns, whereClause, args, null, null, orderBy, null);

        if (c != null && c.moveToFirst()) {
            int i = 0;
            do {
                Long id = new Long(c.getLong(c.getColumnIndex(idColumn)));
                ContentValues value = new ContentValues();
                value.put(idColumn, new Long(id));
                value.put(context.getResources().getString(R.string.abs_col_start), c.getLong(c.getColumnIndex(context.getResources().getString(R.string.abs_col_start))));
                value.put(context.getResources().getString(R.string.abs_col_end), c.getLong(c.getColumnIndex(context.getResources().getString(R.string.abs_col_end))));
                value.put(context.getResources().getString(R.string.abs_col_comment), c.getString(c.getColumnIndex(context.getResources().getString(R.string.abs_col_comment))));
                entries.add(i, value);
                i++;
            } while (c.moveToNext());
        } else {
            entries = new ArrayList();
        }
        if (c != null) {
            c.close();
        }
        return entries;
    }

    /**
     * insertOrThrow raises an SQLException on failure instead of returning -1. On success the new
     * row id is returned.
     */
    public static long insertEntry(ContentValues values, Context context, DatabaseHelper dbHelper) {
        String table = context.getResources().getString(R.string.abs_table);
        long newId = dbHelper.getWritableDatabase().insertOrThrow(table, null, values);
        return newId;
    }

    /**
     * Builds one row from record fields written by getAllEntries and inserts it. Fields matching
     * none of the four prefixes are ignored, and a field absent from args leaves its column out of
     * the insert.
     */
    public static void saveFromStrings(Activity activity, DatabaseHelper dbHelper, long eventId, String[] args, boolean clearFirst) {

        ContentValues values = new ContentValues();

        String openStart = activity.getResources().getString(R.string.FILE_XML_Tag_open);
        String openTerminator = activity.getResources().getString(R.string.FILE_XML_Tag_param_sep);

        try {
            // the restored row keeps the given id
            long id = eventId;
            values.put(idColumn, new Long(id));
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                // The value is the text after the first '>' in the field, decoded. For indices 0
                // to 2 it is then parsed with new Long(String), which throws on non-numeric text.
                if (arg.startsWith(openStart + 0 + openTerminator)) {
                    values.put(activity.getResources().getString(R.string.abs_col_owner_id),
                            new Long(BackupUtils.decodeBase64(arg.substring(arg.indexOf(">") + 1, arg.length()))));
                } else if (arg.startsWith(openStart + 1 + openTerminator)) {
                    values.put(activity.getResources().getString(R.string.abs_col_start),
                            new Long(BackupUtils.decodeBase64(arg.substring(arg.indexOf(">") + 1, arg.length()))));
                } else if (arg.startsWith(openStart + 2 + openTerminator)) {
                    values.put(activity.getResources().getString(R.string.abs_col_end),
                            new Long(BackupUtils.decodeBase64(arg.substring(arg.indexOf(">") + 1, arg.length()))));
                } else if (arg.startsWith(openStart + 3 + openTerminator)) {
                    values.put(activity.getResources().getString(R.string.abs_col_comment),
                            BackupUtils.decodeBase64(arg.substring(arg.indexOf(">") + 1, arg.length())));
                }
            }
        } catch (Exception e) {
            // A failure while parsing any field discards the whole row, so nothing is inserted.
            values = null;
        }
        if (values != null) {
            // insertEntry runs outside the try, so an insert failure propagates to the caller.
            insertEntry(values, activity, dbHelper);
        }
    }

    /**
     * Scans the list linearly for an occurrence with the given owner id and the same year,
     * zero-based month and day. It returns false for a null or empty list.
     */
    public static boolean containsDate(Context context, ArrayList occurances, long eventId, int y, int m, int d) {
        if (occurances == null || occurances.size() == 0) {
            return false;
        }
        Iterator iterator = occurances.iterator();
        while (iterator.hasNext()) {
            ContentValues value = (ContentValues) iterator.next();
            // Each entry must carry the owner id and the y, m and d keys, as getOccurrencesInRange
            // writes them. A missing key makes getAs* return null, and the unboxing then throws.
            if (eventId == value.getAsLong(context.getResources().getString(R.string.abs_col_owner_id)).longValue()
                    && value.getAsInteger("y").intValue() == y && value.getAsInteger("m").intValue() == m && value.getAsInteger("d").intValue() == d) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rows with a null marker are kept, because "= ?" never matches a SQL null.
     */
    public static void deleteUnselected(Activity activity, DatabaseHelper dbHelper) {
        // delete the rows whose marker column is -1
        String table = activity.getResources().getString(R.string.abs_table);
        String whereClause = activity.getResources().getString(R.string.abs_col_mark) + " = ?";
        String[] args = new String[] { -1 + "" };
        dbHelper.getWritableDatabase().delete(table, whereClause, args);
    }

    /**
     * Writes only the columns present in values to the row with rowId. It always returns true,
     * whether or not a row matched.
     */
    public static boolean updateEntry(long rowId, ContentValues values, Context context, DatabaseHelper dbHelper) {
        String table = context.getResources().getString(R.string.abs_table);
        String whereClause = idColumn + " = ?";
        String[] args = new String[] { rowId + "" };
        dbHelper.getWritableDatabase().update(table, values, whereClause, args);
        return true;
    }
}
