/*
 * Reads rows from the repeat table through DatabaseHelper, taking the table and column names from
 * string resources. getActiveRowId finds the first row whose active column equals "1".
 * loadRowValues then loads a single row by its _id into a ContentValues. Each call opens its own
 * helper and closes both cursor and helper before returning, so nothing stays open between calls.
 */
package app.ui;

import gmin.app.reservations.ts.free.R;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class RowQueries
{
    /**
     * Returns -1 when no row is active. When several rows are active, the first one the query
     * yields wins, since no order is given.
     */
    public static long getActiveRowId(final Context _context)
    {
        SQLiteOpenHelper databaseHelper = new DatabaseHelper(_context);
        String tableName = _context.getResources().getString(R.string.repeattbl);
        String activeRowCol = _context.getResources().getString(R.string.isActiveWord);
        String rowId = "_id";

        String[] cols = new String[]
            {
                rowId,
                _context.getResources().getString(R.string.isActiveWord),
                _context.getResources().getString(R.string.repeatdesc)
            };

        String whereColumn = _context.getResources().getString(R.string.isActiveWord) + " = ?";
        // Despite its name, this array holds the argument bound to the ? placeholder, not column
        // names.
        String[] whereCols = new String[] { "1" };

        long rowIndex = -1;

        SQLiteDatabase dataBase = databaseHelper.getReadableDatabase();

        Cursor likesCursor = dataBase.query(tableName, cols, whereColumn, whereCols, null, null,
                null,null);

        if (likesCursor != null)
        {
            if (likesCursor.moveToFirst())
            {
                // getInt narrows the _id to an int before it is widened back to long.
                rowIndex = likesCursor.getInt(likesCursor.getColumnIndex(rowId));
            }
        }

        if (likesCursor != null)
        {
            likesCursor.close();
        }

        databaseHelper.close();

        return rowIndex;
    }

    /**
     * Returns an empty ContentValues when no row has this id, so callers must check for keys
     * rather than for null. Example: _rowId 7 becomes the string argument "7" for "_id = ?".
     */
    public static ContentValues loadRowValues(final Context _context, final long _rowId)
    {
        ContentValues  rowValues = new ContentValues();
        String tableName = _context.getResources().getString(R.string.repeattbl);
        String rowId = "_id";
        String timeDescription = _context.getResources().getString(R.string.repeatdesc);
        String isActiveFlag = _context.getResources().getString(R.string.isActiveWord);
        String repeatTimeFlag = _context.getResources().getString(R.string.repeatRowtimeWord);
        String repeatRefFlag = _context.getResources().getString(R.string.repeatRefWord);

        String[] whereCols = { "" + _rowId };

        String[] cols = new String[]
            {
                rowId,
                timeDescription,
                repeatTimeFlag,
                isActiveFlag,
                repeatRefFlag
            };

        DatabaseHelper databaseHelper = new DatabaseHelper(_context);

        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        Cursor rowCursor = db.query(tableName, cols, rowId + " = ?", whereCols, null, null, null, null);

        if (rowCursor != null && rowCursor.moveToFirst())
        {
            // The id is stored as an Integer; every other column is read and stored as a string,
            // whatever its SQL type.
            rowValues.put(rowId, rowCursor.getInt(rowCursor.getColumnIndex(rowId)));
            rowValues.put(timeDescription, rowCursor.getString(rowCursor.getColumnIndex(timeDescription)));
            rowValues.put(repeatTimeFlag, rowCursor.getString(rowCursor.getColumnIndex(repeatTimeFlag)));
            rowValues.put(isActiveFlag, rowCursor.getString(rowCursor.getColumnIndex(isActiveFlag)));
            rowValues.put(repeatRefFlag, rowCursor.getString(rowCursor.getColumnIndex(repeatRefFlag)));
        }

        if (rowCursor != null)
        {
            rowCursor.close();
        }

        databaseHelper.close();

        return rowValues;
    }
}
