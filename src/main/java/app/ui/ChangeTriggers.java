/*
 * Keeps one bookkeeping row, _id 0, in the table named by R.string.dbnamedb as a record of when
 * data last changed. createTable builds that table and seeds the row. createTriggers then installs
 * insert, update and delete triggers on each listed table; these stamp the row while its
 * R.string.syncdeltasenabled1 flag equals 1. The other static helpers read or write the same row
 * through a caller's DatabaseHelper: they stamp times directly, read the last change in epoch
 * milliseconds, compare it with a stored mark, and switch the flag.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.ts.free.R;

public abstract class ChangeTriggers {
    /**
     * One watched table: nameRes is the string resource holding its name, code becomes the suffix
     * of its three trigger names, and alsoStamps makes those triggers set dbnamedb5 as well.
     */
    static class TableSpec {
        int nameRes;
        int code;
        boolean alsoStamps;

        public TableSpec(int nameRes, int code, boolean alsoStamps) {
            this.nameRes = nameRes;
            this.code = code;
            this.alsoStamps = alsoStamps;
        }
    }

    /**
     * Fourteen tables, so 42 triggers. Codes must stay distinct because they form trigger names; a
     * repeated code would make the later CREATE TRIGGER IF NOT EXISTS a silent no-op, leaving that
     * table unwatched.
     */
    private static TableSpec[] tableSpecs =
            new TableSpec[]{
                    new TableSpec(R.string.dbname2, 301, true),
                    new TableSpec(R.string.dbname3, 302, false),
                    new TableSpec(R.string.dbname4, 303, false),
                    new TableSpec(R.string.dbname5, 304, false),
                    new TableSpec(R.string.dbname6, 305,true),
                    new TableSpec(R.string.dbname7, 307, false),
                    new TableSpec(R.string.dbname8, 308, false),
                    new TableSpec(R.string.dbname9, 309,false),
                    new TableSpec(R.string.dbname10, 310,false),
                    new TableSpec(R.string.dbname11, 311,true),
                    new TableSpec(R.string.dbname13, 313,false),
                    new TableSpec(R.string.dbname14, 315,false),
                    new TableSpec(R.string.dbname15, 316,false),
                    new TableSpec(R.string.dbname16, 317,false)
            };

    /**
     * Each table gets agt_, agt2_ and agt3_ triggers plus its code, for delete, update and insert.
     * They fire only while the flag is 1 and set dbnamedb4 on row _id 0 to the current time in
     * whole seconds; alsoStamps tables also get dbnamedb5 with fractional seconds via %f. Because
     * of IF NOT EXISTS, an edited trigger body never replaces one already installed.
     */
    public static void createTriggers(Context ctx) {
        DatabaseHelper databaseHelper = new app.ui.DatabaseHelper(ctx);
        String trigger1 = "";
        for (TableSpec tableSpec : tableSpecs) {
            trigger1 = "CREATE TRIGGER IF NOT EXISTS " + "agt_" + tableSpec.code +
                    " AFTER DELETE ON " + ctx.getString(tableSpec.nameRes) +
                    " " +
                    "WHEN (SELECT " + ctx.getString(R.string.syncdeltasenabled1) + " FROM " + ctx.getString(R.string.dbnamedb) + ") = 1 " +
                    " BEGIN " +
                    "  UPDATE " + ctx.getString(R.string.dbnamedb) +
                    "     SET " + ctx.getString(R.string.dbnamedb4) + "=datetime('now')";
            if (tableSpec.alsoStamps) {
                trigger1 += "," + ctx.getString(R.string.dbnamedb5) + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
            }
            trigger1 +=
                    "     WHERE _id = 0; " +
                            " END";

            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.execSQL(trigger1);

            trigger1 = "CREATE TRIGGER IF NOT EXISTS " + "agt2_" + tableSpec.code +
                    " AFTER UPDATE ON " + ctx.getString(tableSpec.nameRes) +
                    " " +
                    "WHEN (SELECT " + ctx.getString(R.string.syncdeltasenabled1) + " FROM " + ctx.getString(R.string.dbnamedb) + ") = 1 " +
                    " BEGIN " +
                    "  UPDATE " + ctx.getString(R.string.dbnamedb) +
                    "     SET " + ctx.getString(R.string.dbnamedb4) + "=datetime('now')";
            if (tableSpec.alsoStamps) {
                trigger1 += "," + ctx.getString(R.string.dbnamedb5) + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
            }
            trigger1 +=
                    "     WHERE _id = 0; " +
                            " END";

            db = databaseHelper.getWritableDatabase();
            db.execSQL(trigger1);

            trigger1 = "CREATE TRIGGER IF NOT EXISTS " + "agt3_" + tableSpec.code +
                    " AFTER INSERT ON " + ctx.getString(tableSpec.nameRes) +
                    " " +
                    "WHEN (SELECT " + ctx.getString(R.string.syncdeltasenabled1) + " FROM " + ctx.getString(R.string.dbnamedb) + ") = 1 " +
                    " BEGIN " +
                    "  UPDATE " + ctx.getString(R.string.dbnamedb) +
                    "     SET " + ctx.getString(R.string.dbnamedb4) + "=datetime('now')";
            if (tableSpec.alsoStamps) {
                trigger1 += "," + ctx.getString(R.string.dbnamedb5) + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
            }
            trigger1 +=
                    "     WHERE _id = 0; " +
                            " END";

            db = databaseHelper.getWritableDatabase();
            db.execSQL(trigger1);
        }
        databaseHelper.close();
    }

    /**
     * Creates the table with the flag defaulting to 1 and four DATETIME columns defaulting to 0.
     * It then inserts row _id 0 only when getLastUpdated returns -1, that is when its query throws
     * or finds no such row, so reruns never try a second _id 0.
     */
    public static void createTable(Context ctx) {
        DatabaseHelper databaseHelper = new app.ui.DatabaseHelper(ctx);
        String trigger1 = "CREATE TABLE IF NOT EXISTS " + ctx.getString(R.string.dbnamedb) +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                ctx.getString(R.string.syncdeltasenabled1) + " INTEGER DEFAULT 1," +
                ctx.getString(R.string.dbnamedb4) + " DATETIME DEFAULT 0," +
                ctx.getString(R.string.dbnamedb3) + " DATETIME DEFAULT 0," +
                ctx.getString(R.string.dbnamedb5) + " DATETIME DEFAULT 0," +
                ctx.getString(R.string.dbnamedb9) + " DATETIME DEFAULT 0" +
                ")";
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.execSQL(trigger1);

        if (-1 == getLastUpdated(ctx, databaseHelper)) {
            String s = "INSERT INTO " + ctx.getString(R.string.dbnamedb) + " VALUES " +
                    "(  0, 1, 0, 0, 0, 0)";
            db = databaseHelper.getWritableDatabase();
            db.execSQL(s);
        }
        databaseHelper.close();
    }

    /**
     * Stamps dbnamedb4 on row _id 0 as the triggers do, but regardless of the flag. Exceptions,
     * including a missing table, are swallowed, so callers get no sign of failure.
     */
    public static void touchUpdatedAt(Context ctx, DatabaseHelper db) {
        String sql = "UPDATE " + ctx.getString(R.string.dbnamedb) +
                " SET " + ctx.getString(R.string.dbnamedb4) + "=datetime('now')" +
                " WHERE _id = 0;";

        try {
            SQLiteDatabase sqldb = db.getWritableDatabase();
            sqldb.execSQL(sql);
        } catch (Exception e) {
        }

    }


    /**
     * Writes dbnamedb5 in whole seconds, unlike alsoStamps triggers, which add fractional seconds.
     * Exceptions are swallowed.
     */
    public static void touchSyncedAt(Context ctx, DatabaseHelper db) {

        String sql = "UPDATE " + ctx.getString(R.string.dbnamedb) +
                " SET " + ctx.getString(R.string.dbnamedb5) + "=datetime('now')" +
                " WHERE _id = 0;";
        try {
            SQLiteDatabase sqldb = db.getWritableDatabase();
            sqldb.execSQL(sql);
        } catch (Exception ex) {
        }
    }

    /**
     * STRFTIME('%s', ...) turns the stored datetime into whole epoch seconds, which the query
     * multiplies by 1000, so a stamp 90 seconds after the epoch yields 90000. Returns -1 when the
     * query throws or row _id 0 is absent.
     */
    public static long getLastUpdated(Context ctx, DatabaseHelper db) { // returns millis since epoch, or -1
        long ret = -1;
        String sql = "SELECT _id, 1000*STRFTIME('%s', " + ctx.getString(R.string.dbnamedb4) + ") AS ts1 FROM " +
                ctx.getString(R.string.dbnamedb) + " WHERE _id = 0;";
        Cursor cursor;
        try {
            SQLiteDatabase sqldb = db.getWritableDatabase();
            cursor = sqldb.rawQuery(sql, null);
        } catch (Exception e) {
            return ret;
        }

        if (cursor != null && cursor.moveToFirst()) {
            int iId = cursor.getColumnIndex("_id");
            cursor.getLong(iId);
            int iTS = cursor.getColumnIndex("ts1");
            ret = cursor.getLong(iTS);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Subtracts the dbnamedb3 mark from the last-change stamp in milliseconds, computed as in
     * getLastUpdated, and reports true only for a positive difference. Stamp 90000 with mark 85000
     * gives 5000, so true; mark 90000 gives 0, so false. The mark must use the same millisecond
     * scale, and a failed query or missing row gives false.
     */
    public static boolean hasPendingChange(Context ctx, DatabaseHelper db) { // true when the last change is newer than the stored sync mark
        boolean ret = false;
        String sql = "SELECT ( 1000*STRFTIME('%s', " + ctx.getString(R.string.dbnamedb4) + ") " +
                " - " + ctx.getString(R.string.dbnamedb3) +
                ") AS ts1 FROM " +
                ctx.getString(R.string.dbnamedb) + " WHERE _id = 0;";
        Cursor cursor;
        try {
            SQLiteDatabase sqldb = db.getWritableDatabase();
            cursor = sqldb.rawQuery(sql, null);
        } catch (Exception e) {
            return ret;
        }

        if (cursor != null && cursor.moveToFirst()) {
            int iTS = cursor.getColumnIndex("ts1");
            long ts1 = cursor.getLong(iTS);
            if (ts1 > 0) {
                ret = true;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return ret;
    }

    /**
     * The triggers' WHEN clause tests for exactly 1, so 0 or any other value stops them stamping.
     * Exceptions are swallowed.
     */
    public static void setEnabledFlag(Context ctx, DatabaseHelper db, int isEnabled) {
        // isEnabled - 1 for true, 0 for false
        String sql = "UPDATE " + ctx.getString(R.string.dbnamedb) +
                " SET " + ctx.getString(R.string.syncdeltasenabled1) + "=" + isEnabled +
                " WHERE _id = 0;";

        try {
            SQLiteDatabase sqldb = db.getWritableDatabase();
            sqldb.execSQL(sql);
        } catch (Exception ex) {
        }

    }

    /**
     * Stores mark in dbnamedb3, the value hasPendingChange subtracts from the last-change stamp.
     * If row _id 0 is missing the update matches nothing; exceptions are swallowed.
     */
    public static void setSyncMark(Context ctx, DatabaseHelper databaseHelper, long mark) {

        String table = ctx.getResources().getString(R.string.dbnamedb);
        String whereClause = "_id = ?";
        String[] whereArgs = {"0"};

        ContentValues cv = new ContentValues();
        cv.put(ctx.getString(R.string.dbnamedb3), Long.valueOf(mark));

        try {
            SQLiteDatabase sqldb = databaseHelper.getWritableDatabase();
            sqldb.update(table, cv, whereClause, whereArgs);
        } catch (Exception ex) {
        }


    }
}
