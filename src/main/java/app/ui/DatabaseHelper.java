package app.ui;

import gmin.app.reservations.ts.free.R;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's one database. The tables are created and upgraded by
 * SettingsStore.initializeDatabase, which the start screen calls; it opens a helper itself,
 * so onCreate and onUpgrade leave the schema alone.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    public DatabaseHelper(final Context _context)
    {
        super(_context, _context.getResources().getString(R.string.db_file_name), null,
                _context.getResources().getInteger(R.integer.dbVersion));
    }

    @Override
    public void onCreate(SQLiteDatabase _db)
    {
    }

    @Override
    public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion)
    {
    }
}
