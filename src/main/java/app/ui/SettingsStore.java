/*
 * Stores the app's settings as key/value text rows in one SQLite table and, on first start,
 * creates the app's other tables and fills them with sample rows. The static helpers each open a
 * DatabaseHelper, read or update rows selected by the key column, and close it again;
 * relocateStorageUsing, getSettingsLines and restoreSettings instead work on a helper the caller
 * passes in and leave it open. initializeDatabase probes each table with a one-row query, creates
 * the ones that cannot be read, and seeds them in a fixed order. The order matters because later
 * rows store ids returned by earlier inserts: employees, entry value types, clients, vehicles and
 * projects feed entries, holidays, working hours and notes. relocateStorage moves files from the
 * stored storage directory to a folder under the first external files directory and then rewrites
 * that setting.
 */
package app.ui;

import gmin.app.reservations.ts.free.R;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.icu.util.LocaleData;
import android.icu.util.ULocale;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.defaults.DefaultsProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

public class SettingsStore
{
    /**
     * Set once by the constructor and used by the instance methods getSetting, initializeDatabase
     * and setSetting; the static methods ignore it and take a Context argument instead.
     */
    private Context        context                              = null;
    /**
     * Column order for the settings backup, key first and value second. getSettingsLines exports
     * rows with this array and restoreSettings parses them back with it, so export and import stay
     * in step only while both use this same array.
     */
    private static final int[] backupColumns                    = { R.string.db_key, R.string.db_value };
    private final boolean  initialized                          = false;
    
    /**
     * Only keeps the given context; no database is opened here, because each instance method opens
     * and closes its own DatabaseHelper.
     */
    public SettingsStore( Context contextIn )
    {
        context = contextIn;
    }
    
    /**
     * Decides whether the settings table can be read and already holds a row. A missing table
     * makes query throw, and the empty catch turns that into false. An existing but empty table
     * also gives false, so callers treat it as not yet set up. The helper passed in is not closed
     * here; the caller keeps ownership of it.
     */
    private static boolean tableExists( Context contextIn, DatabaseHelper databaseHelper )
    {
        final String         tableName     = contextIn.getResources().getString( R.string.db_table_settings );     
        boolean              rv            = false;
        try
        {
            // Empty strings for selection, groupBy, having and orderBy are left out of the built
            // SQL just like null, so this reads the first row in table order, limited to one row.
            Cursor c = databaseHelper.getWritableDatabase().query(
                tableName,
                new String[] { contextIn.getString( R.string.db_key ) } ,
                "",
                new String[] {},
                "",
                "",
                "",
                "1" );
            
            // Because of the LIMIT "1" the count can only be 0 or 1, and only 1 means the table
            // has at least one row.
            if( c.getCount() == 1 )
            {
                rv = true;
            }
            // Closed before returning; when query throws, c is never assigned and there is nothing
            // to close.
            c.close();
        }
        catch( Exception exc )
        {
        }
        
        return( rv );
    }
    
    
    /**
     * Loads every settings row into a ContentValues map from key to value, using a helper it
     * creates and closes itself. When the table cannot be queried the map comes back empty rather
     * than null, so callers can use it without a null check; a key that is not stored then reads
     * as null from the map.
     */
    public static ContentValues readAllSettings( Context contextIn )
    {
        final ContentValues  rv                = new ContentValues();
        final String         tableName         = contextIn.getResources().getString( R.string.db_table_settings );
        SQLiteOpenHelper     databaseHelper    = new DatabaseHelper( contextIn );
              Cursor         c                 = null;
              String[]       projection        = { contextIn.getString( R.string.db_key ),
                                                   contextIn.getString( R.string.db_value )
                                                 };
              boolean        tableExists       = false;
        
        
        try
        {
            // Null selection and order read all rows in table order; the whole table is copied at
            // once.
            c = databaseHelper.getWritableDatabase().query(
                tableName,
                projection,
                null,
                null,
                null,
                null,
                null,
                null);

            // Reached only when query returned without throwing; a missing table leaves the flag
            // false and skips the copy below.
            tableExists = true;
        }
        catch( Exception exc )
        {
        }
        
        // The flag keeps the copy from running after a failed query; c also stays null then, so
        // the inner null check gives the same protection.
        if( tableExists == true )
        {
            if( c != null )
            {
                // moveToFirst is false for an empty table, so no put happens and the empty map is
                // returned.
                if( c.moveToFirst() )
                {
                    do
                    {
                        // Column indexes are looked up by name on each row. The key column is the
                        // PRIMARY KEY created in initializeDatabase, so each key appears once;
                        // ContentValues.put would otherwise keep the last value read for a key.
                        rv.put(
                            c.getString( c.getColumnIndex( contextIn.getResources().getString( R.string.db_key   ) ) ),
                            c.getString( c.getColumnIndex( contextIn.getResources().getString( R.string.db_value ) ) )
                        );
                    }
                    while( c.moveToNext() );
                }
            }
        }

        // Closed outside the tableExists branch so the cursor is released whichever path was
        // taken.
        if( c != null )
        {
            c.close();
        }
        
        // Each call opens and closes its own helper and nothing is cached between calls, so a
        // value written by updateSetting is seen by the next read.
        databaseHelper.close();
        
        return( rv );
    }
    

    /**
     * Returns the value stored under key, or null when no row matches, the table is missing or the
     * query fails. Example: with a stored row (k, "15"), querySetting(ctx, k) gives "15"; for an
     * unknown key moveToFirst is false and rv stays null.
     */
    public static String querySetting( Context contextIn, String key )
    {
        // A fresh helper per call, so querySetting can run while another helper is open, as
        // relocateStorage does, and closes only its own.
        final DatabaseHelper databaseHelper    = new DatabaseHelper( contextIn );
        final ContentValues  settings          = new ContentValues();
        final String dbTable          = contextIn.getResources().getString( R.string.db_table_settings );
        
        final String dbColumns[]      = { contextIn.getResources().getString( R.string.db_key ),
                                          contextIn.getResources().getString( R.string.db_value )
                                        };
        
        // One bound argument for the single '?' below, so the key text is passed as a value and
        // never spliced into the SQL. SQLite compares TEXT with its default binary collation, so
        // the match is case-sensitive.
        final String[] dbValuesWhere  = { key };
        
        final String   dbSelectWhere  = contextIn.getString( R.string.db_key ) + " = ?";
        
        String rv = null;
        
        Cursor c = null;
        try
        {
            // getWritableDatabase is used even for this read; it opens, or creates, the database
            // file through the helper.
            c = databaseHelper.getWritableDatabase().query(
                dbTable,
                dbColumns,
                dbSelectWhere,
                dbValuesWhere,
                null,
                null,
                null,
                null);
        
            if( c != null )
            {
                if( c.moveToFirst() )
                {
                    // A stored SQL NULL also reads back as null through getString, so a null
                    // result does not tell a missing key from a NULL value.
                    rv = c.getString( c.getColumnIndex( contextIn.getResources().getString( R.string.db_value ) ) );
                }
            }
        }
        catch( Exception exc )
        {
        }

        // Cursor and helper are released after the try, so a failing query still ends with the
        // helper closed.
        if( c != null )
        {
            c.close();
        }

        databaseHelper.close();

        return( rv );
    }

    
    
    /**
     * Moves a file or a whole directory tree from 'from' to 'to'. For a directory each child is
     * moved to a same-named entry under 'to' by recursion, then the emptied source directory is
     * deleted; for a file the destination's parent directories are made first and the file is
     * renamed. Each step that reports failure by a false return becomes a RuntimeException, which
     * stops the move part-way, and files already moved stay at the destination. Example: moving
     * directory d holding f calls moveFile(d/f, to/f), then deletes d.
     */
    static private void moveFile( File from, File to )
    {
        if( from.isDirectory() )
        {
            // listFiles lists direct children only; deeper levels are reached through the
            // recursive call for each child directory.
            File[] content = from.listFiles();
            for( int i = 0; i < content.length; i++ )
            {
                File next = content[i];
                // Each child keeps its name under 'to'; a child directory recurses with its own
                // destination, so the shape of the tree is kept.
                File dest = new File( to, next.getName() );
                moveFile( next, dest );
            }
    
            // delete only removes an empty directory, so this succeeds only after every child
            // above has been moved away; any child left behind makes it throw.
            if( !from.delete() )
            {
                throw( new RuntimeException() );
            }
        }
        else
        {
            // mkdirs creates every missing level of the parent path at once. Example: for to =
            // X/s/f with only X present, it creates X/s before the rename.
            if( !to.getParentFile().exists() )
            {
                if( !to.getParentFile().mkdirs() )
                {
                    throw( new RuntimeException() );
                }
            }
    
            // renameTo reports failure by returning false rather than by throwing, so the result
            // is checked and turned into an exception for the caller.
            if( !from.renameTo( to ) )
            {
                throw( new RuntimeException() );
            }
        }
    }
    
    
    /**
     * Overwrites the value column of the row whose key equals 'key', with a helper opened here and
     * closed after the update. update changes existing rows only: when no row has this key nothing
     * is written and no row is added. The value is concatenated onto an empty string, so a null
     * value is stored as the text "null". Database errors are not caught and reach the caller.
     */
    public static void updateSetting( Context contextIn, String key, String value )
    {
        final DatabaseHelper databaseHelper    = new DatabaseHelper( contextIn );
        final ContentValues  settings          = new ContentValues();
        final String dbTable          = contextIn.getResources().getString( R.string.db_table_settings );
        
        final String[] dbValuesWhere  = { key };
        
        final String   dbSelectWhere  = contextIn.getString( R.string.db_key ) + " = ?";
        
        settings.clear();
 
        // Only the value column is in the ContentValues, so the key column of the matched row
        // stays as it is.
        settings.put( contextIn.getString( R.string.db_value ),  "" + value );
        
        // The key is bound to the '?' of dbSelectWhere; the number of changed rows that update
        // returns is not used.
        databaseHelper.getWritableDatabase().update(
            dbTable,
            settings,
            dbSelectWhere,
            dbValuesWhere
        );

        databaseHelper.close();
    }
    
    
    /**
     * Moves the files of the stored storage directory into a folder under the app's first external
     * files directory and points the storage-directory setting at it. It returns without changes
     * when the first external directory is unavailable, when the settings table has no rows, or
     * when a failed move leaves the old directory in place. This variant owns its helper and
     * closes it on each exit path after it is created.
     */
    public static void relocateStorage( Context contextIn )
    {
        // getExternalFilesDirs gives one entry per storage volume, and an entry is null when that
        // volume is not available; only the first entry is used.
        File[] mediaDirs = ContextCompat.getExternalFilesDirs( contextIn, null );
        
        // With no first volume the method leaves before any helper is created and before anything
        // is read or written.
        if( mediaDirs[0] == null )
        {
          return;
        }
        
        // Created only after the volume check and closed on every return path below.
        final DatabaseHelper databaseHelper    = new DatabaseHelper( contextIn );
        final ContentValues  settings          = new ContentValues();
        final String   dbSelectWhere  = contextIn.getString( R.string.db_key ) + " = ?";
        
        final String[] dbValuesWhere  = { contextIn.getString( R.string.kv_key_storage_directory ) };
        
        final String dbTable          = contextIn.getResources().getString( R.string.db_table_settings );
        
        // tableExists needs at least one settings row; with an empty or missing table there is no
        // storage setting to move, so the helper is closed and the method returns.
        if( !tableExists( contextIn, databaseHelper ) )
        {
            databaseHelper.close();
            return;
        }
        
        
        //Move files to new location?
        String       oldStorageDirectory = null, newStorageDirectory = null;

        // querySetting opens a second helper of its own next to databaseHelper, and returns null
        // when the storage-directory key has no row.
        oldStorageDirectory = querySetting( contextIn, contextIn.getString( R.string.kv_key_storage_directory ) );

        // The target is the first external files directory, a separator and a fixed folder name
        // from resources, giving <first dir>/<folder>. initializeDatabase seeds the same path, so
        // a database created by it already matches this target.
        newStorageDirectory = ContextCompat.getExternalFilesDirs( contextIn, null )[0] + File.separator +
                              contextIn.getString( R.string.kv_key_storage_directory_migrated );
                    
        // No move is tried when nothing is stored or the stored path already equals the target;
        // the update further down still runs in both cases.
        if( oldStorageDirectory != null && !oldStorageDirectory.equals( newStorageDirectory ) )
        {
            try
            {
                // moveFile signals each failed step by a RuntimeException, and the catch below
                // then decides from the old path whether to carry on.
                moveFile( new File( oldStorageDirectory ), new File( newStorageDirectory ) );
            }
            catch( Exception exc )
            {
                // A failed move is printed, and the setting keeps pointing at the old location
                // while that still exists.
                exc.printStackTrace();
                // When the old path no longer exists, the code falls through and still stores the
                // new directory.
                if( new File( oldStorageDirectory ).exists() )
                {
                    databaseHelper.close();
                    return;
                }
            }
        }

        // The key is put together with the value, so the update rewrites the key column with the
        // same text it matched on; in effect only the value changes.
        settings.clear();
 
        settings.put( contextIn.getString( R.string.db_key   ), contextIn.getString( R.string.kv_key_storage_directory )          );
        settings.put( contextIn.getString( R.string.db_value ), newStorageDirectory                                                );
        
        try
        {
            // update touches existing rows only, so without a storage-directory row nothing is
            // stored. Exceptions from the write are caught and ignored, and the helper is then
            // closed as on the normal path.
            databaseHelper.getWritableDatabase().update(
                dbTable,
                settings,
                dbSelectWhere,
                dbValuesWhere
            );
        }
        catch( Exception exc )
        {
        }

        databaseHelper.close();
    }
    
    
    /**
     * Does the same relocation as relocateStorage but on a helper the caller passes in, which it
     * never closes, so the caller keeps using and closing it. The early exits are the same: no
     * first external directory, no settings rows, or a failed move that leaves the old directory
     * in place.
     */
    public static void relocateStorageUsing( Context contextIn, DatabaseHelper databaseHelper )
    {
        File[] mediaDirs = ContextCompat.getExternalFilesDirs( contextIn, null );
        
        // With no first volume the method leaves at once; the caller's helper is untouched.
        if( mediaDirs[0] == null )
        {
          return;
        }
        
        final ContentValues  settings          = new ContentValues();
        final String   dbSelectWhere  = contextIn.getString( R.string.db_key ) + " = ?";
        
        final String[] dbValuesWhere  = { contextIn.getString( R.string.kv_key_storage_directory ) };
        
        final String dbTable          = contextIn.getResources().getString( R.string.db_table_settings );
        
        // An empty or missing settings table returns without any change through the caller's
        // helper.
        if( !tableExists( contextIn, databaseHelper ) )
        {
            return;
        }
        
        
        //Move files to new location?
        String       oldStorageDirectory = null, newStorageDirectory = null;

        // This read goes through a separate helper opened and closed inside querySetting, not
        // through databaseHelper.
        oldStorageDirectory = querySetting( contextIn, contextIn.getString( R.string.kv_key_storage_directory ) );

        // Built the same way as in relocateStorage and initializeDatabase, so all three agree on
        // one target path.
        newStorageDirectory = ContextCompat.getExternalFilesDirs( contextIn, null )[0] + File.separator +
                              contextIn.getString( R.string.kv_key_storage_directory_migrated );
                    
        if( newStorageDirectory == null )
        {
            return;
        }
                    
        // These nested checks give the same decision as relocateStorage: a move is tried only when
        // a stored directory exists and differs from the target.
        if( oldStorageDirectory != null )
        {
            if( !oldStorageDirectory.equals( newStorageDirectory ) )
            {
                try
                {
                    moveFile( new File( oldStorageDirectory ), new File( newStorageDirectory ) );
                }
                catch( Exception exc )
                {
                    exc.printStackTrace();
                    // Returning here leaves the setting unchanged and the caller's helper open.
                    if( new File( oldStorageDirectory ).exists() ) return;
                }
            }
        }

        // Key and value are both put, as in relocateStorage, so the key column is rewritten with
        // the text it is matched on.
        settings.clear();
 
        settings.put( contextIn.getString( R.string.db_key   ), contextIn.getString( R.string.kv_key_storage_directory )          );
        settings.put( contextIn.getString( R.string.db_value ), newStorageDirectory                                                );
        
        try
        {
            // Errors from the write are caught and ignored, and the helper stays open for the
            // caller afterwards.
            databaseHelper.getWritableDatabase().update(
                dbTable,
                settings,
                dbSelectWhere,
                dbValuesWhere
            );
        }
        catch( Exception exc )
        {
        }
    }
    
    
    /**
     * Instance shortcut for querySetting with the stored context; it gives the same null for a
     * missing key.
     */
    public String getSetting( String key )
    {
        return( SettingsStore.querySetting( context, key ) );
    }
    

    /**
     * Creates the settings table and every other app table that its probe cannot read, and fills
     * each newly created table with default or sample rows. deviceLocale becomes the export-locale
     * setting, replaced by "en" when shorter than two characters. Tables are handled in a fixed
     * order because later inserts use ids returned by earlier ones; an id variable keeps its start
     * value, 0 or -1, when its table already existed. Inserts outside the try blocks throw out to
     * the caller; otherwise the method ends by closing the helper, setting up change triggers and
     * returning true.
     */
    public boolean initializeDatabase( String deviceLocale )
    {
        // resources supplies most column names and the default values below; the table name is
        // read through context.getResources.
        final Resources          resources          = context.getApplicationContext().getResources();
        // One helper serves the whole method; getWritableDatabase is called for each statement,
        // and the helper is closed once near the end.
        final DatabaseHelper     databaseHelper     = new DatabaseHelper( context );
        // Every table probe below reads only _id, so a table that lacks that column also counts as
        // missing.
        String[]                 projection         = { "_id" };
        String[]                 valuesWhere        = {};
        boolean                  tableExists        = false;
              Cursor             c                  = null;
        
        final String tableName = context.getResources().getString( R.string.db_table_settings );        
        // The settings table uses the stricter probe that also needs a row, so an empty existing
        // settings table also takes this branch; CREATE TABLE then throws on it and the catch
        // skips every insert of this try block.
        if( !tableExists( context, databaseHelper ) )
        {
            // key is TEXT PRIMARY KEY, so a second row with the same key is a conflict:
            // insertOrThrow throws on it, and the CONFLICT_IGNORE loop below skips it.
            String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + tableName + "(" +
                resources.getString( R.string.db_key   ) + " TEXT PRIMARY KEY" + "," +
                resources.getString( R.string.db_value ) + " TEXT" +
                " )";
            
            try
            {
                // The settings table is created inside the try, so if CREATE fails the defaults
                // below are skipped too.
                databaseHelper.getWritableDatabase().execSQL( SQL_CREATE_ENTRIES );
                
                // setVersion writes SQLite's user_version; the same value 1 is written again after
                // each table that is created below.
                databaseHelper.getWritableDatabase().setVersion( 1 );

                // setLocale sets the database locale to the device default; it is repeated after
                // later table creations with the same value.
                databaseHelper.getWritableDatabase().setLocale( Locale.getDefault() );
            
                //Insert setting default values
                ContentValues menuFilterValues = new ContentValues();
                
                // Every default below is inserted with insertOrThrow inside this one try, so the
                // first insert that throws skips all later defaults of the block, and the catch at
                // its end swallows the error. The shared ContentValues is cleared before each
                // setting so no column leaks from the one before.
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_menu_filter_order            ) );
                // Values go into the TEXT value column and are read back with getString by
                // readAllSettings and querySetting.
                menuFilterValues.put( resources.getString( R.string.db_value ), "1,2,3,4,5,6" );
                // insertOrThrow throws on a failed insert, for example a duplicate key, which
                // hands control to the catch at the end of this block.
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_app_font_size             ) );
                // Numbers like this are kept as text, so readers get the string "15".
                menuFilterValues.put( resources.getString( R.string.db_value ), "15" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_display_originating_phone ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "ALWAYS" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );
                
                menuFilterValues.clear();
                // Start and end times are stored as "HH:mm" text, here 10:00 and 17:00.
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_start_time ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "10:00" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );
                
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_end_time   ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "17:00" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );
                
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_shift_granularity ) );
                // This value is put as an Integer from an integer resource rather than as a
                // string; the column has TEXT affinity, so SQLite stores it as text and getString
                // reads it back as a string.
                menuFilterValues.put( resources.getString( R.string.db_value ), resources.getInteger( R.integer.shift_granularity_default ) );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );
                
                menuFilterValues.clear();
                // Example: "de" is kept, while "" or "d" becomes "en". length() is called on
                // deviceLocale, so a null value throws here and the catch skips this and every
                // later default of the block.
                String locale = deviceLocale;
                if( deviceLocale.length() < 2 )
                {
                    locale = "en";
                }
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_export_locale ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), locale );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );
                
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_dbCompatibleWithAppVersion ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "Android Application" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );
                
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_dbVersion ) );
                // The integer resource is concatenated onto an empty string so it is stored as
                // text.
                menuFilterValues.put( resources.getString( R.string.db_value ), "" + resources.getInteger( R.integer.dbVersion ) );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_activeTrafficCacheHours ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "7" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_sense1ToleranceCent ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "-1" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_sense1AtDoorTime ) );
                // Empty strings here and below seed keys whose value is filled in later;
                // querySetting returns "" for them, not null, because the row exists.
                menuFilterValues.put( resources.getString( R.string.db_value ), "" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_sense1AtDoorDate ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_compute_method_traffic ) );
                // Y when PhoneActions reports that the device can send SMS or place calls,
                // otherwise N; the value is fixed at first start and this code does not recompute
                // it.
                if( PhoneActions.canSendSms( context ) || PhoneActions.canMakeCall( context ) )
                {
                    menuFilterValues.put( resources.getString( R.string.db_value ), "Y" );
                }
                else
                {
                    menuFilterValues.put( resources.getString( R.string.db_value ), "N" );
                }
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                new DefaultsProvider();
                
                // Same path that relocateStorage targets: first external files directory,
                // separator, folder name. Seeding it here makes a later relocateStorage find old
                // and new equal and skip the move. If the first external directory is null, string
                // concatenation makes the path start with "null".
                String storageDirectory = ContextCompat.getExternalFilesDirs( context, null )[0] + File.separator +
                                          context.getString( R.string.kv_key_storage_directory_migrated     );
                
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key ),   resources.getString( R.string.kv_key_storage_directory )        );
                menuFilterValues.put( resources.getString( R.string.db_value ), storageDirectory                                                );
                // The storage-directory row is inserted before mkdirs runs, so it exists even when
                // the folder cannot be created.
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );
    
                File storageDir = new File( storageDirectory );
                // mkdirs creates all missing levels and reports failure by returning false rather
                // than throwing; its result is not checked, so the setting stands whether or not
                // the folder exists.
                if( !storageDir.isDirectory() )
                {
                    try
                    {
                        storageDir.mkdirs();
                    }
                    catch( Exception exc )
                    {
                    }
                }
                
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_backup_directory ) );
                // Backup and export directories start as empty text, while the storage directory
                // above gets a full path.
                menuFilterValues.put( resources.getString( R.string.db_value ), "" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );
                
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_export_directory ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "");
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_map_default_zoom_level       ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "5" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_map_zoom_animation_time      ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "15000" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );
                
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_map_style_traffic          ) );
                // Map styles take their defaults from default_map_style_* string resources, so
                // they follow the resource configuration active at first start.
                menuFilterValues.put( resources.getString( R.string.db_value ), resources.getString( R.string.default_map_style_traffic          ) );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_map_style_location_unknown ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), resources.getString( R.string.default_map_style_location_unknown ) );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_map_style_home_office       ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), resources.getString( R.string.default_map_style_home_office       ) );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_userlimit_distance ) );
                // Limits start at 0; the fuel and parking limits are seeded further down with the
                // same value.
                menuFilterValues.put( resources.getString( R.string.db_value ), "0" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_userlimit_lodging   ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "0" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_userlimit_meals     ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "0" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_sorting_traffic_chronologically         ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "-1" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_sorting_traffic_alphabetically    ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "-1" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );


                menuFilterValues.clear();
                // Currency.getInstance throws IllegalArgumentException for a locale without a
                // country part. The symbol then stays empty.
                String currencyDefault = "";
                try
                {
                    // getConfiguration().locale is the locale of the current resource
                    // configuration; getSymbol renders the symbol for the default display locale.
                    currencyDefault = Currency.getInstance( context.getResources().getConfiguration().locale ).getSymbol();
                }
                catch( Exception exc )
                {
                }
                // This falls back to the resource symbol when the locale yields no symbol.
                if( currencyDefault.isEmpty() )
                {
                    currencyDefault = resources.getString( R.string.currency_default_symbol );
                }
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_currency ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), currencyDefault );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_map_style_project           ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), resources.getString( R.string.default_map_style_project           ) );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_map_style_vehicle           ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), resources.getString( R.string.default_map_style_vehicle           ) );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_userlimit_fuel      ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "0" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_userlimit_parking   ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "0" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_backup_internal_read_retries ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_backup_internal_read_retries_last ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );


                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_backup_reporting_interval ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_backup_reporting_interval_last ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );


                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_backup_internal_write_retries ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "0" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_backup_internal_write_retries_last ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "0" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_last_export_file ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_last_backup_file ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_last_import_file ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_report_title ) );
                // The report title comes from resources and so follows the resource locale active
                // at first start.
                menuFilterValues.put( resources.getString( R.string.db_value ), resources.getString( R.string.default_report_title ) );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_map_style_client ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), resources.getString( R.string.default_map_style_client ) );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_maxEmployeeColumns ) );
                menuFilterValues.put( resources.getString( R.string.db_value ), "0" );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_key   ), resources.getString( R.string.kv_key_use_imperial_units ) );
                
                // 0 is stored for metric and 1 for imperial; before Android P the ICU LocaleData
                // call is skipped, so those devices get 0.
                int measurementSystem = 0;
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
                {
                    // ULocale.getDefault is the ICU form of the default locale, and the
                    // measurement system comes from ICU locale data.
                    LocaleData.MeasurementSystem localeMeasurementSystem = LocaleData.getMeasurementSystem( ULocale.getDefault() );
                    // Only the UK and US measurement systems set 1; SI and any other system leave
                    // 0.
                    if( localeMeasurementSystem != LocaleData.MeasurementSystem.SI
                              &&
                        ( localeMeasurementSystem == LocaleData.MeasurementSystem.UK
                              ||
                          localeMeasurementSystem == LocaleData.MeasurementSystem.US
                        )
                      )
                    {
                        measurementSystem = 1;
                    }
                }
                
                // Concatenated onto an empty string so the number is stored as text like the other
                // settings.
                menuFilterValues.put( resources.getString( R.string.db_value ), "" + measurementSystem );
                databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, menuFilterValues );

            } catch( Exception exc ) { }
            
            // Keys the screens read that have no default above. A key that another name above
            // already seeded keeps that value.
            final String storagePath = ContextCompat.getExternalFilesDirs( context, null )[0] + File.separator +
                                       context.getString( R.string.kv_key_storage_directory_migrated );
            // Flat list of pairs: each even index holds a string resource id whose text is the
            // key, and the following odd index holds its default value. Example: the first pair
            // gives a row whose key is the text of its resource and whose value is empty. The loop
            // reads index i + 1 for each even i, so the array needs an even length.
            final Object[] readDefaults =
            {
                R.string.SS_SALON_NAME, "", R.string.SS_SENDSMS_TEXT, "", R.string.SS_VIEWTYPE, "0",
                R.string.Setting_Currency, resources.getString( R.string.currency_default_symbol ),
                R.string.setting_currency, resources.getString( R.string.currency_default_symbol ),
                R.string.res_c4, resources.getString( R.string.currency_default_symbol ),
                R.string.TT_GAP, "15", R.string.TT_WORK_TIME_START, "08:00", R.string.TT_WORK_TIME_END, "18:00",
                R.string.work_start, "08:00", R.string.work_end, "18:00", R.string.work_days, "1,2,3,4,5",
                R.string.settings_block_start, "08:00", R.string.settings_block_finished, "18:00",
                R.string.setting_start_hour, "08:00", R.string.setting_finish_hour, "18:00", R.string.setting_step_min, "30",
                R.string.settings_non_work_days, "6,7",
                R.string.appt_slot_size, "15", R.string.appt_def_length, "0",
                R.string.db_table_settings_column_value_nofactionmenucolums, "7",
                R.string.db_table_settings_column_value_nofactiontext, "0",
                R.string.db_table_settings_column_value_schedulerintervall, "30",
                R.string.kv_key_repeat_mode, "DAY",
                R.string.kv_key_alarm_frequency, "60000", R.string.stdessemStatus1, "-1", R.string.stdessemStatus2, "-1",
                R.string.device_sms, "Y", R.string.item_cfg_can_make_call, "Y", R.string.smssend, "Y",
                R.string.quick_notifications_enabled, "Y", R.string.adens_006, "N", R.string.registerKey, "N",
                R.string.setGeneral_sms_reminders, "N", R.string.setReminder_send_at_bday_alert, "0",
                R.string.setReminder_send_before_alert, "0", R.string.settings_f_dbk, "0",
                R.string.storage_path, storagePath, R.string.setting_reportsExportFolder, storagePath,
                R.string.adhead, "", R.string.rawdescription, "", R.string.def_sms_pref, "", R.string.sms_message, "",
                R.string.default_quickwrite_notice, "", R.string.owner_name, "", R.string.mysql_timestamp, "",
                R.string.bcp_backup_pass_entry, "", R.string.columnSetting_in_table, "", R.string.COLUMN_WORKNAME, "",
                R.string.setGeneral_age_at_day_of, "", R.string.setGeneral_bday_text_presubst, "",
                R.string.setGeneral_daybefore_text_presubst, "", R.string.setting_email, "", R.string.setting_phone, "",
                R.string.setting_sms, "", R.string.your_number, "", R.string.title_show_what_, "",
                R.string.settings_reservation_time, "", R.string.settings_sms, "", R.string.settingsconfirmationcode, "",
                R.string.settingsemailpattern, "", R.string.settings_boocking_sms_template, "",
                R.string.settings_reminder_sms_template, "", R.string.settings_sms_boocking_reject_template, "",
                R.string.settings_sms_boocking_in_progress_template, "", R.string.settings_sms_boocking_completed_template, "",
                R.string.settings_sms_onroad_template, ""
            };
            // One ContentValues is reused; both of its columns are overwritten on each pass, so no
            // clear is needed.
            ContentValues readDefault = new ContentValues();
            // Steps by 2 through the pairs; the resource id is stored as an Integer in the Object
            // array and unboxed for getString.
            for( int i = 0; i < readDefaults.length; i += 2 )
            {
                readDefault.put( resources.getString( R.string.db_key   ), resources.getString( (Integer) readDefaults[i] ) );
                readDefault.put( resources.getString( R.string.db_value ), (String) readDefaults[i + 1] );
                // CONFLICT_IGNORE makes SQLite skip a pair whose key already has a row, so values
                // inserted earlier in this method stay. This loop runs outside the try above, so
                // it also runs when that block stopped early.
                databaseHelper.getWritableDatabase().insertWithOnConflict( tableName, null, readDefault, SQLiteDatabase.CONFLICT_IGNORE );
            }
        }
        
        //Insert employees
        final long[]         employeesId                     = new long[17];
        // employeesId is indexed by employee position 0 to 14, filled by the inserts below, and
        // left at 0 when the employees table already existed; clients and entries read it later.
        String               tableEmployees                  = resources.getString( R.string.db_table_employees );

        // Each probe below follows one pattern: query _id with LIMIT 1 and treat any exception as
        // a missing table. Unlike tableExists, the row count is not checked, so an existing empty
        // table counts as present and is neither created nor seeded.
        tableExists = false;
        try
        {
            c = databaseHelper.getWritableDatabase().query(
                tableEmployees,
                projection,
                "",
                valuesWhere,
                "",
                "",
                "",
                "1" );
            // Closed right away; the probe only tests that the query can run.
            c.close();
            
            tableExists = true;
        }
        catch( Exception exc )
        {
        }

        if( !tableExists )
        {
            // Columns get SQL defaults so later inserts can leave them out; _id is AUTOINCREMENT,
            // so ids of deleted rows are not handed out again.
            String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + tableEmployees + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                resources.getString( R.string.db_EmployeesFirstName     ) + " TEXT DEFAULT ''" + "," +
                resources.getString( R.string.db_EmployeesLastName      ) + " TEXT DEFAULT ''" + "," +
                resources.getString( R.string.db_Display_no_phone       ) + " INTEGER DEFAULT 0" + "," +
                resources.getString( R.string.db_EmployeesActive        ) + " INTEGER DEFAULT 1" + "," +
                resources.getString( R.string.db_EmployeesSortOrder     ) + " INTEGER DEFAULT 1" + "," +
                resources.getString( R.string.db_PhoneSmsAutoSend       ) + " INTEGER DEFAULT -1" + "," +
                resources.getString( R.string.db_Timestamp              ) + " INTEGER DEFAULT -1" +
                " )";
            
            // A failing CREATE is swallowed; the inserts below are not in a try, so if the table
            // still does not exist the first insertOrThrow throws out of initializeDatabase.
            try
            {
                databaseHelper.getWritableDatabase().execSQL( SQL_CREATE_ENTRIES );
            }
            catch( Exception exc )
            {
            }
            
            // setVersion and setLocale here sit outside any try, so a failure in them is not
            // caught.
            databaseHelper.getWritableDatabase().setVersion( 1 );

            databaseHelper.getWritableDatabase().setLocale( Locale.getDefault() );
        
            ContentValues menuFilterValues = new ContentValues();
        
            // Fifteen name resources, one per seeded employee; the same text fills both first and
            // last name below.
            final int[] employeesDefaults =
            {
                R.string.dbEmployeeDefault0,
                R.string.dbEmployeeDefault1,
                R.string.dbEmployeeDefault2,
                R.string.dbEmployeeDefault3,
                R.string.dbEmployeeDefault4,
                R.string.dbEmployeeDefault5,
                R.string.dbEmployeeDefault6,
                R.string.dbEmployeeDefault7,
                R.string.dbEmployeeDefault8,
                R.string.dbEmployeeDefault9,
                R.string.dbEmployeeDefault10,
                R.string.dbEmployeeDefault11,
                R.string.dbEmployeeDefault12,
                R.string.dbEmployeeDefault13,
                R.string.dbEmployeeDefault14
            };
        
            // Sort order for each employee position; the same number also indexes
            // AbsenceLoader.smsAutoSendDefaults, so every value must be a valid index into that
            // array.
            final int[] employeesSortSequence =
            {
                R.integer.dbEmployeeOrder0,
                R.integer.dbEmployeeOrder1,
                R.integer.dbEmployeeOrder2,
                R.integer.dbEmployeeOrder3,
                R.integer.dbEmployeeOrder4,
                R.integer.dbEmployeeOrder5,
                R.integer.dbEmployeeOrder6,
                R.integer.dbEmployeeOrder7,
                R.integer.dbEmployeeOrder8,
                R.integer.dbEmployeeOrder9,
                R.integer.dbEmployeeOrder10,
                R.integer.dbEmployeeOrder11,
                R.integer.dbEmployeeOrder12,
                R.integer.dbEmployeeOrder13,
                R.integer.dbEmployeeOrder14,
            };
            
            // Identity order: pass i inserts employee i, so employeeIndex equals i. Changing this
            // array reorders the inserts and so changes which row id each employee receives.
            final int[] employeesSort = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };
            
            for( int i = 0; i < 15; i ++ )
            {
                int employeeIndex = employeesSort[i];
                // Cleared for every employee so no value carries over from the previous row.
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_EmployeesFirstName   ), resources.getString( employeesDefaults[employeeIndex] ) );
                menuFilterValues.put( resources.getString( R.string.db_EmployeesLastName    ), resources.getString( employeesDefaults[employeeIndex] ) );
                // Only employee 0 gets Display_no_phone 1; every other employee gets 0.
                menuFilterValues.put( resources.getString( R.string.db_Display_no_phone     ), employeeIndex == 0 ? 1 : 0 );
                menuFilterValues.put( resources.getString( R.string.db_EmployeesActive      ), 1                                  );
                menuFilterValues.put( resources.getString( R.string.db_EmployeesSortOrder   ), resources.getInteger( employeesSortSequence[employeeIndex] ) );
                // Example: if dbEmployeeOrder3 holds 5, employee 3 gets sort order 5 and the
                // auto-send value smsAutoSendDefaults[5].
                menuFilterValues.put( resources.getString( R.string.db_PhoneSmsAutoSend     ), AbsenceLoader.smsAutoSendDefaults[resources.getInteger( employeesSortSequence[employeeIndex] )] );

                // insertOrThrow returns the new rowid, which for this AUTOINCREMENT table is the
                // _id that later rows refer to.
                employeesId[employeeIndex] = databaseHelper.getWritableDatabase().insertOrThrow( tableEmployees, null, menuFilterValues );
            }
        }

        
        //Insert EntryValueTypes
        final long[]         entryValueTypeId                = new long[17];
                
        // Only indices 0 to 3 of entryValueTypeId are set, by the four inserts below; they stay 0
        // when the table already existed, and the seeded entries build their entry-value text from
        // them.
        String               tableEntryValueTypes            = resources.getString( R.string.db_table_entry_value_types );

        tableExists = false;
        try
        {
            c = databaseHelper.getWritableDatabase().query(
                tableEntryValueTypes,
                projection,
                "",
                valuesWhere,
                "",
                "",
                "",
                "1" );
            c.close();
            
            tableExists = true;
        }
        catch( Exception exc )
        {
        }

        if( !tableExists )
        {
            // Rate is REAL and category defaults to -1 in SQL; the inserts below set both
            // explicitly.
            String SQL_CREATE_ENTRY_VALUE_TYPES =
                "CREATE TABLE " + tableEntryValueTypes + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                resources.getString( R.string.db_EntryValueTypesName          ) + " TEXT    DEFAULT ''" + "," +
                resources.getString( R.string.db_EntryValueTypesDescription   ) + " TEXT    DEFAULT ''" + "," +
                resources.getString( R.string.db_EntryValueTypesIsDefault     ) + " INTEGER DEFAULT  0" + "," +
                resources.getString( R.string.db_EntryValueTypesActive        ) + " INTEGER DEFAULT  1" + "," +
                resources.getString( R.string.db_EntryValueTypesCategory      ) + " INTEGER DEFAULT -1" + "," +
                resources.getString( R.string.db_EntryValueTypesRate          ) + " REAL DEFAULT 0.0)";
            
            try
            {
                databaseHelper.getWritableDatabase().execSQL( SQL_CREATE_ENTRY_VALUE_TYPES );
            }
            catch( Exception exc )
            {
            }
            
            databaseHelper.getWritableDatabase().setVersion( 1 );

            databaseHelper.getWritableDatabase().setLocale( Locale.getDefault() );
        
            ContentValues menuFilterValues = new ContentValues();
        
            // The name, description, rate and category arrays are parallel: index i of each
            // describes the same row.
            int[] entryValueTypesNameDefaults =
            {
                R.string.dbEntryValueTypesName0,
                R.string.dbEntryValueTypesName1,
                R.string.dbEntryValueTypesName2,
                R.string.dbEntryValueTypesName3
            };
            int[] entryValueTypesDescriptionDefaults =
            {
                R.string.dbEntryValueTypesDescription0,
                R.string.dbEntryValueTypesDescription1,
                R.string.dbEntryValueTypesDescription2,
                R.string.dbEntryValueTypesDescription3
            };
            int[] entryValueTypesRateDefaults =
            {
                R.string.dbEntryValueTypesRate0,
                R.string.dbEntryValueTypesRate1,
                R.string.dbEntryValueTypesRate2,
                R.string.dbEntryValueTypesRate3
            };
            int[] entryValueTypesCategoryDefaults =
            {
                R.string.dbEntryValueTypesCategory0,
                R.string.dbEntryValueTypesCategory1,
                R.string.dbEntryValueTypesCategory2,
                R.string.dbEntryValueTypesCategory3
            };
            
            // Four rows, one per index of the parallel arrays; entryValueTypeId[i] receives each
            // new id.
            for( int i = 0; i < 4; i ++ )
            {
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_EntryValueTypesName        ), resources.getString( entryValueTypesNameDefaults[i] ) );
                menuFilterValues.put( resources.getString( R.string.db_EntryValueTypesDescription ), resources.getString( entryValueTypesDescriptionDefaults[i] ) );
                // Only the first type is marked as the default.
                menuFilterValues.put( resources.getString( R.string.db_EntryValueTypesIsDefault   ), i == 0 ? 1 : 0 );
                // Rate and category resources are strings parsed here; a text that is not a number
                // throws NumberFormatException, which is not caught and ends initializeDatabase.
                menuFilterValues.put( resources.getString( R.string.db_EntryValueTypesRate        ), Double.parseDouble( resources.getString( entryValueTypesRateDefaults[i] ) ) );
                menuFilterValues.put( resources.getString( R.string.db_EntryValueTypesCategory    ), Integer.parseInt( resources.getString( entryValueTypesCategoryDefaults[i] ) ) );

                entryValueTypeId[i] = databaseHelper.getWritableDatabase().insertOrThrow( tableEntryValueTypes, null, menuFilterValues );
            }
        }
        
        
        //Insert clients
        final String         tableClients                      = resources.getString( R.string.db_table_clients );
        // clientId1 to clientId3 hold the ids of the first three clients for the vehicles, entries
        // and notes seeded below; all become 0 when the clients table already existed.
        long                 clientId1, clientId2, clientId3;
        
        tableExists = false;
        try
        {
            c = databaseHelper.getWritableDatabase().query(
              tableClients,
              projection,
              "",
              valuesWhere,
              "",
              "",
              "",
              "1" );
            c.close();
    
            tableExists = true;
        }
        catch( Exception exc )
        {
        }
        
        if( !tableExists )
        {
            // Parent id -1 is written below for top-level clients, and the employee id links each
            // client to an employee row.
            String SQL_CREATE_CLIENTS =
              "CREATE TABLE " + tableClients + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
              resources.getString( R.string.db_ClientsEmployeesId   ) + " INTEGER" + "," +
              resources.getString( R.string.db_ClientsParentId      ) + " INTEGER" + "," +
              resources.getString( R.string.db_ClientsName          ) + " TEXT" + "," +
              resources.getString( R.string.db_ClientsContactPerson ) + " TEXT" + ", " +
              resources.getString( R.string.db_ClientsPhone         ) + " TEXT" + ", " +
              resources.getString( R.string.db_ClientsEmail         ) + " TEXT" + "," +
              resources.getString( R.string.db_ClientsAccount       ) + " TEXT DEFAULT ''" + "," +
              resources.getString( R.string.db_ClientsAddress       ) + " TEXT" + "," +
              resources.getString( R.string.db_Timestamp            ) + " INTEGER DEFAULT -1" +
              " )";
            
            try
            {
                databaseHelper.getWritableDatabase().execSQL( SQL_CREATE_CLIENTS );
            }
            catch( Exception exc )
            {
            }
            
            databaseHelper.getWritableDatabase().setVersion( 1 );

            databaseHelper.getWritableDatabase().setLocale( Locale.getDefault() );
        
            ContentValues menuFilterValues = new ContentValues();

            menuFilterValues.clear();
            // Client n is linked to employeesId[n-1], so clients 1 to 7 use employee positions 0
            // to 6; those ids are 0 when the employees table already existed.
            menuFilterValues.put( resources.getString( R.string.db_ClientsEmployeesId   ), employeesId[0] );
            menuFilterValues.put( resources.getString( R.string.db_ClientsParentId      ), -1 );
            // Name, contact and address texts come from numbered resources, while phone and email
            // are fixed strings.
            menuFilterValues.put( resources.getString( R.string.db_ClientsName          ), resources.getString( R.string.dbClientDefaultName1 ) );
            menuFilterValues.put( resources.getString( R.string.db_ClientsContactPerson ), resources.getString( R.string.dbClientDefaultContact1 ) );
            menuFilterValues.put( resources.getString( R.string.db_ClientsPhone         ), "+41601601601" );
            menuFilterValues.put( resources.getString( R.string.db_ClientsEmail         ), "mail@client1.example" );
            // Account is the default account text with a suffix _1 to _7, so each seeded client
            // gets a distinct account.
            menuFilterValues.put( resources.getString( R.string.db_ClientsAccount       ), resources.getString( R.string.dbClientDefaultAccount ) + "_1" );
            menuFilterValues.put( resources.getString( R.string.db_ClientsAddress       ), resources.getString( R.string.dbClientDefaultAddress1 ) );
            // Only the ids of the first three clients are kept for the rows seeded further down.
            clientId1 = databaseHelper.getWritableDatabase().insertOrThrow( tableClients, null, menuFilterValues );

            menuFilterValues.clear();
            menuFilterValues.put( resources.getString( R.string.db_ClientsEmployeesId   ), employeesId[1] );
            menuFilterValues.put( resources.getString( R.string.db_ClientsParentId      ), -1 );
            menuFilterValues.put( resources.getString( R.string.db_ClientsName          ), resources.getString( R.string.dbClientDefaultName2 ) );
            menuFilterValues.put( resources.getString( R.string.db_ClientsContactPerson ), resources.getString( R.string.dbClientDefaultContact2 ) );
            menuFilterValues.put( resources.getString( R.string.db_ClientsPhone         ), "+42602602602" );
            menuFilterValues.put( resources.getString( R.string.db_ClientsEmail         ), "mail@client2.example" );
            menuFilterValues.put( resources.getString( R.string.db_ClientsAccount       ), resources.getString( R.string.dbClientDefaultAccount ) + "_2" );
            menuFilterValues.put( resources.getString( R.string.db_ClientsAddress       ), resources.getString( R.string.dbClientDefaultAddress2 ) );
            clientId2 = databaseHelper.getWritableDatabase().insertOrThrow( tableClients, null, menuFilterValues );

            menuFilterValues.clear();
            menuFilterValues.put( resources.getString( R.string.db_ClientsEmployeesId   ), employeesId[2] );
            menuFilterValues.put( resources.getString( R.string.db_ClientsParentId      ), -1 );
            menuFilterValues.put( resources.getString( R.string.db_ClientsName          ), resources.getString( R.string.dbClientDefaultName3 ) );
            menuFilterValues.put( resources.getString( R.string.db_ClientsContactPerson ), resources.getString( R.string.dbClientDefaultContact3 ) );
            menuFilterValues.put( resources.getString( R.string.db_ClientsPhone         ), "+43603603603" );
            menuFilterValues.put( resources.getString( R.string.db_ClientsEmail         ), "mail@client3.example" );
            menuFilterValues.put( resources.getString( R.string.db_ClientsAccount       ), resources.getString( R.string.dbClientDefaultAccount ) + "_3" );
            menuFilterValues.put( resources.getString( R.string.db_ClientsAddress       ), resources.getString( R.string.dbClientDefaultAddress3 ) );
            clientId3 = databaseHelper.getWritableDatabase().insertOrThrow( tableClients, null, menuFilterValues );

            menuFilterValues.clear();
            menuFilterValues.put( resources.getString( R.string.db_ClientsEmployeesId   ), employeesId[3] );
            menuFilterValues.put( resources.getString( R.string.db_ClientsParentId      ), -1 );
            menuFilterValues.put( resources.getString( R.string.db_ClientsName          ), resources.getString( R.string.dbClientDefaultName4 ) );
            menuFilterValues.put( resources.getString( R.string.db_ClientsContactPerson ), resources.getString( R.string.dbClientDefaultContact4 ) );
            menuFilterValues.put( resources.getString( R.string.db_ClientsPhone         ), "+44604604604" );
            menuFilterValues.put( resources.getString( R.string.db_ClientsEmail         ), "mail@client4.example" );
            menuFilterValues.put( resources.getString( R.string.db_ClientsAccount       ), resources.getString( R.string.dbClientDefaultAccount ) + "_4" );
            menuFilterValues.put( resources.getString( R.string.db_ClientsAddress       ), resources.getString( R.string.dbClientDefaultAddress4 ) );
            // The ids of clients 4 to 7 are not kept, since nothing below refers to them.
            databaseHelper.getWritableDatabase().insertOrThrow( tableClients, null, menuFilterValues );

            menuFilterValues.clear();
            menuFilterValues.put( resources.getString( R.string.db_ClientsEmployeesId   ), employeesId[4] );
            menuFilterValues.put( resources.getString( R.string.db_ClientsParentId      ), -1 );
            menuFilterValues.put( resources.getString( R.string.db_ClientsName          ), resources.getString( R.string.dbClientDefaultName5 ) );
            menuFilterValues.put( resources.getString( R.string.db_ClientsContactPerson ), resources.getString( R.string.dbClientDefaultContact5 ) );
            menuFilterValues.put( resources.getString( R.string.db_ClientsPhone         ), "+45605605605" );
            menuFilterValues.put( resources.getString( R.string.db_ClientsEmail         ), "mail@client5.example" );
            menuFilterValues.put( resources.getString( R.string.db_ClientsAccount       ), resources.getString( R.string.dbClientDefaultAccount ) + "_5" );
            menuFilterValues.put( resources.getString( R.string.db_ClientsAddress       ), resources.getString( R.string.dbClientDefaultAddress5 ) );
            databaseHelper.getWritableDatabase().insertOrThrow( tableClients, null, menuFilterValues );

            menuFilterValues.clear();
            menuFilterValues.put( resources.getString( R.string.db_ClientsEmployeesId   ), employeesId[5] );
            menuFilterValues.put( resources.getString( R.string.db_ClientsParentId      ), -1 );
            menuFilterValues.put( resources.getString( R.string.db_ClientsName          ), resources.getString( R.string.dbClientDefaultName6 ) );
            menuFilterValues.put( resources.getString( R.string.db_ClientsContactPerson ), resources.getString( R.string.dbClientDefaultContact6 ) );
            menuFilterValues.put( resources.getString( R.string.db_ClientsPhone         ), "+46606606606" );
            menuFilterValues.put( resources.getString( R.string.db_ClientsEmail         ), "mail@client6.example" );
            menuFilterValues.put( resources.getString( R.string.db_ClientsAccount       ), resources.getString( R.string.dbClientDefaultAccount ) + "_6" );
            menuFilterValues.put( resources.getString( R.string.db_ClientsAddress       ), resources.getString( R.string.dbClientDefaultAddress6 ) );
            databaseHelper.getWritableDatabase().insertOrThrow( tableClients, null, menuFilterValues );

            menuFilterValues.clear();
            menuFilterValues.put( resources.getString( R.string.db_ClientsEmployeesId   ), employeesId[6] );
            menuFilterValues.put( resources.getString( R.string.db_ClientsParentId      ), -1 );
            menuFilterValues.put( resources.getString( R.string.db_ClientsName          ), resources.getString( R.string.dbClientDefaultName7 ) );
            menuFilterValues.put( resources.getString( R.string.db_ClientsContactPerson ), resources.getString( R.string.dbClientDefaultContact7 ) );
            menuFilterValues.put( resources.getString( R.string.db_ClientsPhone         ), "+47607607607" );
            menuFilterValues.put( resources.getString( R.string.db_ClientsEmail         ), "mail@client7.example" );
            menuFilterValues.put( resources.getString( R.string.db_ClientsAccount       ), resources.getString( R.string.dbClientDefaultAccount ) + "_7" );
            menuFilterValues.put( resources.getString( R.string.db_ClientsAddress       ), resources.getString( R.string.dbClientDefaultAddress7 ) );
            databaseHelper.getWritableDatabase().insertOrThrow( tableClients, null, menuFilterValues );
        }
        else
        {
            // When the table existed, these ids are 0, so rows seeded below are tied to client id
            // 0.
            clientId1 = 0L;
            clientId2 = 0L;
            clientId3 = 0L;
        }
        
        
        //Create employee contacts
        final String         tableEmployeeContacts             = resources.getString( R.string.db_table_employee_contacts );
        
        tableExists = false;
        try
        {
            c = databaseHelper.getWritableDatabase().query(
              tableEmployeeContacts,
              projection,
              "",
              valuesWhere,
              "",
              "",
              "",
              "1" );
            c.close();
    
            tableExists = true;
        }
        catch( Exception exc )
        {
        }
        
        if( !tableExists )
        {
            // Created empty; no default contacts are inserted.
            String SQL_CREATE_EMPLOYEE_CONTACTS =
                "CREATE TABLE " + tableEmployeeContacts + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                resources.getString( R.string.db_EmployeeContactsEmployeesId ) + " INTEGER DEFAULT -1" + "," +
                resources.getString( R.string.db_EmployeeContactsPhone       ) + " TEXT DEFAULT ''" + "," +
                resources.getString( R.string.db_EmployeeContactsMobile      ) + " TEXT DEFAULT ''" + "," +
                resources.getString( R.string.db_EmployeeContactsEmail       ) + " TEXT DEFAULT ''" + "," +
                resources.getString( R.string.db_Timestamp                   ) + " INTEGER DEFAULT -1" +
                " )";
            
            try
            {
                databaseHelper.getWritableDatabase().execSQL( SQL_CREATE_EMPLOYEE_CONTACTS );
            }
            catch( Exception exc )
            {
            }
        }
        
        
        // Insert vehicles
        final long[]         vehiclesId                        = { -1L, -1L, -1L, -1L, -1L, -1L };
        
        // Entries below refer to vehiclesId[0], [1], [2], [4] and [5]; each stays -1 when its
        // insert did not run.
        final String         tableVehicles                     = resources.getString( R.string.db_table_vehicles );
        
        tableExists = false;
        try
        {
            c = databaseHelper.getWritableDatabase().query(
              tableVehicles,
              projection,
              "",
              valuesWhere,
              "",
              "",
              "",
              "1" );
            c.close();
    
            tableExists = true;
        }
        catch( Exception exc )
        {
        }
        
        if( !tableExists )
        {
            // Last service and last full tank are DATE columns that receive epoch milliseconds
            // below; SQLite keeps such numbers as they are.
            String SQL_CREATE_VEHICLES =
              "CREATE TABLE " + tableVehicles + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
              resources.getString( R.string.db_VehiclesOwnerID           ) + " INTEGER DEFAULT 0" + "," +
              resources.getString( R.string.db_VehiclesTypeEntriesID     ) + " INTEGER DEFAULT 0" + "," +
              resources.getString( R.string.db_VehiclesLicense           ) + " TEXT DEFAULT ''" + "," +
              resources.getString( R.string.db_VehiclesPower             ) + " INTEGER DEFAULT 0" + "," +
              resources.getString( R.string.db_VehiclesDateLastService   ) + " DATE DEFAULT 0" + "," +
              resources.getString( R.string.db_VehiclesDateLastFullTank  ) + " DATE DEFAULT 0" + "," +
              resources.getString( R.string.db_VehiclesProductionYear    ) + " INTEGER DEFAULT 0" + "," +
              resources.getString( R.string.db_VehiclesName              ) + " TEXT DEFAULT ''" + "," +
              resources.getString( R.string.db_VehiclesComment           ) + " TEXT DEFAULT ''" +
              " )";
            
            // A failing CREATE is swallowed, while the vehicle inserts below sit outside any try
            // and would throw in that case.
            try
            {
                databaseHelper.getWritableDatabase().execSQL( SQL_CREATE_VEHICLES );
            }
            catch( Exception exc )
            {
            }
            
            // One Calendar walks through the dates: each vehicle moves it by some days for the
            // last service, then 12 days back for the last full tank. Relative to now the service
            // dates are -120, -22, +66, +164, +222 and +280 days, and the tank dates 12 days
            // earlier each: -132, -34, +54, +152, +210 and +268. Milliseconds are zeroed so stored
            // values are whole seconds.
            Calendar vehicleDate = Calendar.getInstance();
            vehicleDate.set( Calendar.MILLISECOND, 0 );
        
            ContentValues menuFilterValues = new ContentValues();

            menuFilterValues.clear();
            // Vehicles are owned by clients 1, 1, 2, 2, 3 and 3 in insert order; those ids come
            // from the client inserts or are 0.
            menuFilterValues.put( context.getString( R.string.db_VehiclesOwnerID ), clientId1 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesLicense ), "A-11111" );
            // The type id is taken from DurationFormatter fields; the third, fifth and sixth
            // vehicles set none and get the column default 0.
            menuFilterValues.put( context.getString( R.string.db_VehiclesTypeEntriesID ), DurationFormatter.counter );
            menuFilterValues.put( context.getString( R.string.db_VehiclesPower ), 320 );
            vehicleDate.add( Calendar.DAY_OF_MONTH, -120 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesDateLastService ), vehicleDate.getTimeInMillis() );
            vehicleDate.add( Calendar.DAY_OF_MONTH, -12 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesDateLastFullTank ), vehicleDate.getTimeInMillis() );
            menuFilterValues.put( context.getString( R.string.db_VehiclesName ), "Toyota Camry" );
            menuFilterValues.put( context.getString( R.string.db_VehiclesProductionYear ), 1994 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesComment ), context.getString( R.string.dbVehicleDefaultComment ) );
            // vehiclesId[n] receives the rowid of the n-th vehicle insert, counted from 0.
            vehiclesId[0] = databaseHelper.getWritableDatabase().insertOrThrow( tableVehicles, null, menuFilterValues );

            menuFilterValues.clear();
            menuFilterValues.put( context.getString( R.string.db_VehiclesOwnerID ), clientId1 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesLicense ), "B-2020" );
            menuFilterValues.put( context.getString( R.string.db_VehiclesTypeEntriesID ), DurationFormatter.version );
            menuFilterValues.put( context.getString( R.string.db_VehiclesPower ), 152 );
            vehicleDate.add( Calendar.DAY_OF_MONTH, 110 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesDateLastService ), vehicleDate.getTimeInMillis() );
            vehicleDate.add( Calendar.DAY_OF_MONTH, -12 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesDateLastFullTank ), vehicleDate.getTimeInMillis() );
            menuFilterValues.put( context.getString( R.string.db_VehiclesName ), "Suzuki XII" );
            menuFilterValues.put( context.getString( R.string.db_VehiclesProductionYear ), 2004 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesComment ), context.getString( R.string.dbVehicleDefaultComment ) );
            vehiclesId[1] = databaseHelper.getWritableDatabase().insertOrThrow( tableVehicles, null, menuFilterValues );

            menuFilterValues.clear();
            menuFilterValues.put( context.getString( R.string.db_VehiclesOwnerID ), clientId2 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesLicense ), "C-33333" );
            menuFilterValues.put( context.getString( R.string.db_VehiclesPower ), 132 );
            vehicleDate.add( Calendar.DAY_OF_MONTH, 100 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesDateLastService ), vehicleDate.getTimeInMillis() );
            vehicleDate.add( Calendar.DAY_OF_MONTH, -12 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesDateLastFullTank ), vehicleDate.getTimeInMillis() );
            menuFilterValues.put( context.getString( R.string.db_VehiclesName ), "Renalut Captur" );
            menuFilterValues.put( context.getString( R.string.db_VehiclesProductionYear ), 2012 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesComment ), context.getString( R.string.dbVehicleDefaultComment ) );
            vehiclesId[2] = databaseHelper.getWritableDatabase().insertOrThrow( tableVehicles, null, menuFilterValues );

            menuFilterValues.clear();
            menuFilterValues.put( context.getString( R.string.db_VehiclesOwnerID ), clientId2 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesLicense ), "D-2020" );
            menuFilterValues.put( context.getString( R.string.db_VehiclesTypeEntriesID ), DurationFormatter.version );
            menuFilterValues.put( context.getString( R.string.db_VehiclesPower ), 152 );
            vehicleDate.add( Calendar.DAY_OF_MONTH, 110 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesDateLastService ), vehicleDate.getTimeInMillis() );
            vehicleDate.add( Calendar.DAY_OF_MONTH, -12 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesDateLastFullTank ), vehicleDate.getTimeInMillis() );
            menuFilterValues.put( context.getString( R.string.db_VehiclesName ), "Yamaha XT" );
            menuFilterValues.put( context.getString( R.string.db_VehiclesProductionYear ), 2004 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesComment ), context.getString( R.string.dbVehicleDefaultComment ) );
            vehiclesId[3] = databaseHelper.getWritableDatabase().insertOrThrow( tableVehicles, null, menuFilterValues );

            menuFilterValues.clear();
            menuFilterValues.put( context.getString( R.string.db_VehiclesOwnerID ), clientId3 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesLicense ), "FA 40404" );
            menuFilterValues.put( context.getString( R.string.db_VehiclesPower ), 220 );
            vehicleDate.add( Calendar.DAY_OF_MONTH, 70 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesDateLastService ), vehicleDate.getTimeInMillis() );
            vehicleDate.add( Calendar.DAY_OF_MONTH, -12 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesDateLastFullTank ), vehicleDate.getTimeInMillis() );
            menuFilterValues.put( context.getString( R.string.db_VehiclesName ), "Volkswagen Passat" );
            menuFilterValues.put( context.getString( R.string.db_VehiclesProductionYear ), 2011 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesComment ), context.getString( R.string.dbVehicleDefaultComment ) );
            vehiclesId[4] = databaseHelper.getWritableDatabase().insertOrThrow( tableVehicles, null, menuFilterValues );

            menuFilterValues.clear();
            menuFilterValues.put( context.getString( R.string.db_VehiclesOwnerID ), clientId3 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesLicense ), "GA 84084" );
            menuFilterValues.put( context.getString( R.string.db_VehiclesPower ), 220 );
            vehicleDate.add( Calendar.DAY_OF_MONTH, 70 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesDateLastService ), vehicleDate.getTimeInMillis() );
            vehicleDate.add( Calendar.DAY_OF_MONTH, -12 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesDateLastFullTank ), vehicleDate.getTimeInMillis() );
            menuFilterValues.put( context.getString( R.string.db_VehiclesName ), "Audi A6" );
            menuFilterValues.put( context.getString( R.string.db_VehiclesProductionYear ), 2014 );
            menuFilterValues.put( context.getString( R.string.db_VehiclesComment ), context.getString( R.string.dbVehicleDefaultComment ) );
            vehiclesId[5] = databaseHelper.getWritableDatabase().insertOrThrow( tableVehicles, null, menuFilterValues );
        }

        
        // Insert projects
        final long[]         projectsId                        = { -1L, -1L, -1L };
        
        // projectsId keeps -1 for projects whose insert did not run; working hours, holidays and
        // entries below use these ids.
        final String         tableProjects                     = resources.getString( R.string.db_table_projects );
        
        tableExists = false;
        try
        {
            c = databaseHelper.getWritableDatabase().query(
              tableProjects,
              projection,
              "",
              valuesWhere,
              "",
              "",
              "",
              "1" );
            c.close();
    
            tableExists = true;
        }
        catch( Exception exc )
        {
        }
        
        if( !tableExists )
        {
            String SQL_CREATE_PROJECTS =
                "CREATE TABLE " + tableProjects + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                resources.getString( R.string.db_ProjectsName              ) + " TEXT DEFAULT ''" + "," +
                resources.getString( R.string.db_ProjectsDescription       ) + " TEXT DEFAULT ''" + "," +
                resources.getString( R.string.b_employee_phone             ) + " TEXT DEFAULT ''" + "," +
                resources.getString( R.string.db_ProjectsActive            ) + " INTEGER DEFAULT  0" + "," +
                resources.getString( R.string.db_Timestamp                 ) + " INTEGER DEFAULT -1" +
                " )";
            
            // All three inserts share one try: a failure skips the remaining projects, and their
            // ids stay -1.
            try
            {
                databaseHelper.getWritableDatabase().execSQL( SQL_CREATE_PROJECTS );
            
                databaseHelper.getWritableDatabase().setVersion( 1 );

                databaseHelper.getWritableDatabase().setLocale( Locale.getDefault() );
            
                ContentValues menuFilterValues = new ContentValues();

                menuFilterValues.clear();
                // Names are the project_name text with -1, -2 and -3 appended, descriptions the
                // description text with 1 to 3; all three start active.
                menuFilterValues.put( resources.getString( R.string.db_ProjectsName        ),
                    resources.getString( R.string.project_name ) + "-" + 1 );
                menuFilterValues.put( resources.getString( R.string.db_ProjectsDescription ),
                    resources.getString( R.string.project_description ) + " 1" );
                menuFilterValues.put( resources.getString( R.string.db_ProjectsActive      ),
                    1 );
                projectsId[0] = databaseHelper.getWritableDatabase().insertOrThrow( tableProjects, null, menuFilterValues );
    
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_ProjectsName        ),
                    resources.getString( R.string.project_name ) + "-" + 2 );
                menuFilterValues.put( resources.getString( R.string.db_ProjectsDescription ),
                    resources.getString( R.string.project_description ) + " 2" );
                menuFilterValues.put( resources.getString( R.string.db_ProjectsActive      ),
                    1 );
                projectsId[1] = databaseHelper.getWritableDatabase().insertOrThrow( tableProjects, null, menuFilterValues );
    
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_ProjectsName        ),
                    resources.getString( R.string.project_name ) + "-" + 3 );
                menuFilterValues.put( resources.getString( R.string.db_ProjectsDescription ),
                    resources.getString( R.string.project_description ) + " 3" );
                menuFilterValues.put( resources.getString( R.string.db_ProjectsActive      ),
                    1 );
                projectsId[2] = databaseHelper.getWritableDatabase().insertOrThrow( tableProjects, null, menuFilterValues );

            } catch( Exception exc ) { }
        }
        
        
        //Insert working hours per project and day of week
        final String         tableWorkingHours                 = resources.getString( R.string.db_table_working_hours );
        
        tableExists = false;
        try
        {
            c = databaseHelper.getWritableDatabase().query(
              tableWorkingHours,
              projection,
              "",
              valuesWhere,
              "",
              "",
              "",
              "1" );
            c.close();
    
            tableExists = true;
        }
        catch( Exception exc )
        {
        }
        
        if( !tableExists )
        {
            // Times are kept as separate hour and minute integers, with an active flag per project
            // and weekday.
            String SQL_CREATE_WORKING_HOURS =
                "CREATE TABLE " + tableWorkingHours + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                resources.getString( R.string.db_WorkingHoursProjectsId   ) + " INTEGER DEFAULT -1" + "," +
                resources.getString( R.string.db_WorkingHoursDayOfWeek    ) + " INTEGER DEFAULT  0" + "," +
                resources.getString( R.string.db_WorkingHoursActive       ) + " INTEGER DEFAULT  1" + "," +
                resources.getString( R.string.db_WorkingHoursStartHour    ) + " INTEGER DEFAULT  0" + "," +
                resources.getString( R.string.db_WorkingHoursStartMinute  ) + " INTEGER DEFAULT  0" + "," +
                resources.getString( R.string.db_WorkingHoursEndHour      ) + " INTEGER DEFAULT  0" + "," +
                resources.getString( R.string.db_WorkingHoursEndMinute    ) + " INTEGER DEFAULT  0" + "," +
                resources.getString( R.string.db_Timestamp                ) + " INTEGER DEFAULT -1" +
                " )";
            
            try
            {
                databaseHelper.getWritableDatabase().execSQL( SQL_CREATE_WORKING_HOURS );
            
                databaseHelper.getWritableDatabase().setVersion( 1 );

                databaseHelper.getWritableDatabase().setLocale( Locale.getDefault() );
            
                ContentValues menuFilterValues = new ContentValues();
                
                // Writes one row per project and day, 3 projects times 7 days giving 21 rows;
                // dayOfWeek follows Calendar numbering from 1 for Sunday to 7 for Saturday.
                for( int project = 0; project < 3; project ++ )
                {
                    // Id of the project the next seven rows belong to; -1 when projects were not
                    // seeded.
                    long projectId = projectsId[project];
                    
                    for( int dayOfWeek = 1; dayOfWeek <= 7; dayOfWeek ++ )
                    {
                        // Sunday (1) and Saturday (7) get their own hours
                        boolean weekend = dayOfWeek == 7 || dayOfWeek == 1;
                        
                        menuFilterValues.clear();
                        // Project id and weekday are set for every row; the hours depend on the
                        // branch below.
                        menuFilterValues.put( resources.getString( R.string.db_WorkingHoursProjectsId ), projectId );
                        menuFilterValues.put( resources.getString( R.string.db_WorkingHoursDayOfWeek  ), dayOfWeek );
                        
                        // The third project is recognised by comparing ids, so when all ids are
                        // -1, because the projects table existed or its inserts failed, every
                        // project equals projectsId[2] and gets the third project's hours.
                        if( projectId != projectsId[2] )
                        {
                            // The first two projects work 9:00 to 17:00 from Monday to Friday,
                            // active.
                            if( !weekend )
                            {
                                menuFilterValues.put( resources.getString( R.string.db_WorkingHoursStartHour   ), 9  );
                                menuFilterValues.put( resources.getString( R.string.db_WorkingHoursStartMinute ), 0  );
                                menuFilterValues.put( resources.getString( R.string.db_WorkingHoursEndHour     ), 17 );
                                menuFilterValues.put( resources.getString( R.string.db_WorkingHoursEndMinute   ), 0  );
                                menuFilterValues.put( resources.getString( R.string.db_WorkingHoursActive      ), 1  );
                            }
                            else
                            {
                                menuFilterValues.put( resources.getString( R.string.db_WorkingHoursStartHour   ), 10 );
                                menuFilterValues.put( resources.getString( R.string.db_WorkingHoursStartMinute ), 0  );
                                menuFilterValues.put( resources.getString( R.string.db_WorkingHoursEndHour     ), 14 );
                                menuFilterValues.put( resources.getString( R.string.db_WorkingHoursEndMinute   ), 0  );
                                // Weekend hours are 10:00 to 14:00, active only on Saturday (7);
                                // Sunday keeps these hours but is inactive.
                                menuFilterValues.put( resources.getString( R.string.db_WorkingHoursActive      ), dayOfWeek == 7 ? 1 : 0 );
                            }
                        }
                        else
                        {
                            // The third project works 10:00 to 14:00 on weekdays; both weekend
                            // days are inactive, with start and end left at the column default 0.
                            if( !weekend )
                            {
                                menuFilterValues.put( resources.getString( R.string.db_WorkingHoursStartHour   ), 10 );
                                menuFilterValues.put( resources.getString( R.string.db_WorkingHoursStartMinute ), 0  );
                                menuFilterValues.put( resources.getString( R.string.db_WorkingHoursEndHour     ), 14 );
                                menuFilterValues.put( resources.getString( R.string.db_WorkingHoursEndMinute   ), 0  );
                                menuFilterValues.put( resources.getString( R.string.db_WorkingHoursActive      ), 1  );
                            }
                            else
                            {
                                menuFilterValues.put( resources.getString( R.string.db_WorkingHoursActive      ), 0  );
                            }
                        }
                        
                        // These inserts are inside the try, so a failure stops the remaining rows
                        // and the catch below swallows it.
                        databaseHelper.getWritableDatabase().insertOrThrow( tableWorkingHours, null, menuFilterValues );
                    }
                }

            } catch( Exception exc ) { }
        }
        
        
        //Insert holidays
        final String         tableHolidays                     = resources.getString( R.string.db_table_holidays );
        
        tableExists = false;
        try
        {
            c = databaseHelper.getWritableDatabase().query(
              tableHolidays,
              projection,
              "",
              valuesWhere,
              "",
              "",
              "",
              "1" );
            c.close();
    
            tableExists = true;
        }
        catch( Exception exc )
        {
        }
        
        if( !tableExists )
        {
            // Start and end are epoch-millisecond integers; the comment defaults to an empty
            // string.
            String SQL_CREATE_HOLIDAYS =
                "CREATE TABLE " + tableHolidays + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                resources.getString( R.string.db_HolidaysProjectsId ) + " INTEGER DEFAULT -1" + "," +
                resources.getString( R.string.db_HolidaysStart      ) + " INTEGER DEFAULT  0" + "," +
                resources.getString( R.string.db_HolidaysEnd        ) + " INTEGER DEFAULT  0" + "," +
                resources.getString( R.string.db_HolidaysComment    ) + " TEXT DEFAULT ''" + "," +
                resources.getString( R.string.db_Timestamp          ) + " INTEGER DEFAULT -1" +
                " )";
            
            try
            {
                databaseHelper.getWritableDatabase().execSQL( SQL_CREATE_HOLIDAYS );
            
                databaseHelper.getWritableDatabase().setVersion( 1 );

                databaseHelper.getWritableDatabase().setLocale( Locale.getDefault() );
            
                ContentValues menuFilterValues = new ContentValues();
                // Starts from today at 00:01:00 and moves forward day by day to the next Monday,
                // or stays on today if it already is one. Example: on a Thursday the loop adds
                // four days.
                Calendar      holidayDate      = Calendar.getInstance();
                
                holidayDate.set( Calendar.SECOND, 0 );
                holidayDate.set( Calendar.MINUTE, 1 );
                holidayDate.set( Calendar.HOUR_OF_DAY, 0 );
                while( holidayDate.get( Calendar.DAY_OF_WEEK ) != Calendar.MONDAY )
                {
                    holidayDate.add( Calendar.DAY_OF_MONTH, 1 );
                }
                
                menuFilterValues.clear();
                // Holiday of the third project, from Monday 00:01 to Tuesday 23:59.
                menuFilterValues.put( resources.getString( R.string.db_HolidaysProjectsId ), projectsId[2] );
                menuFilterValues.put( resources.getString( R.string.db_HolidaysStart      ), holidayDate.getTimeInMillis() );
                holidayDate.add( Calendar.DAY_OF_MONTH, 1 );
                holidayDate.set( Calendar.SECOND, 0 );
                holidayDate.set( Calendar.MINUTE, 59 );
                holidayDate.set( Calendar.HOUR_OF_DAY, 23 );
                menuFilterValues.put( resources.getString( R.string.db_HolidaysEnd        ), holidayDate.getTimeInMillis() );
                databaseHelper.getWritableDatabase().insertOrThrow( tableHolidays, null, menuFilterValues );
                
                // Holiday of the second project starts on that same Tuesday at 00:01, the day the
                // first holiday ends, and runs to Wednesday 23:59.
                holidayDate.set( Calendar.SECOND, 0 );
                holidayDate.set( Calendar.MINUTE, 1 );
                holidayDate.set( Calendar.HOUR_OF_DAY, 0 );
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_HolidaysProjectsId ), projectsId[1] );
                menuFilterValues.put( resources.getString( R.string.db_HolidaysStart      ), holidayDate.getTimeInMillis() );
                holidayDate.add( Calendar.DAY_OF_MONTH, 1 );
                holidayDate.set( Calendar.SECOND, 0 );
                holidayDate.set( Calendar.MINUTE, 59 );
                holidayDate.set( Calendar.HOUR_OF_DAY, 23 );
                menuFilterValues.put( resources.getString( R.string.db_HolidaysEnd        ), holidayDate.getTimeInMillis() );
                databaseHelper.getWritableDatabase().insertOrThrow( tableHolidays, null, menuFilterValues );
                
                // Holiday of the first project runs from Friday 00:01, two days on from Wednesday,
                // to the Wednesday twelve days later at 23:59.
                holidayDate.add( Calendar.DAY_OF_MONTH, 2 );
                holidayDate.set( Calendar.SECOND, 0 );
                holidayDate.set( Calendar.MINUTE, 1 );
                holidayDate.set( Calendar.HOUR_OF_DAY, 0 );
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_HolidaysProjectsId ), projectsId[0] );
                menuFilterValues.put( resources.getString( R.string.db_HolidaysStart      ), holidayDate.getTimeInMillis() );
                holidayDate.add( Calendar.DAY_OF_MONTH, 12 );
                holidayDate.set( Calendar.SECOND, 0 );
                holidayDate.set( Calendar.MINUTE, 59 );
                holidayDate.set( Calendar.HOUR_OF_DAY, 23 );
                menuFilterValues.put( resources.getString( R.string.db_HolidaysEnd        ), holidayDate.getTimeInMillis() );
                databaseHelper.getWritableDatabase().insertOrThrow( tableHolidays, null, menuFilterValues );

            } catch( Exception exc ) { }
        }
        
        
        //Insert entries
        final String         tableEntries                      = resources.getString( R.string.db_table_entries );
        
        tableExists = false;
        try
        {
            c = databaseHelper.getWritableDatabase().query(
              tableEntries,
              projection,
              "",
              valuesWhere,
              "",
              "",
              "",
              "1" );
            c.close();
    
            tableExists = true;
        }
        catch( Exception exc )
        {
        }
        
        if( !tableExists )
        {
            // Status and type defaults are read from integer resources when the table is created
            // and written into the SQL, so later changes to those resources do not alter the
            // default of an existing table.
            String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + tableEntries + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                resources.getString( R.string.db_EntriesStatus        ) + " INTEGER DEFAULT " + resources.getInteger( R.integer.entryStatusDefault ) + "," +
                resources.getString( R.string.db_EntriesParentId      ) + " INTEGER DEFAULT -1," +
                resources.getString( R.string.db_EntriesDate          ) + " DATE DEFAULT 'NULL'," +
                resources.getString( R.string.db_EntriesYear          ) + " INTEGER," +
                resources.getString( R.string.db_EntriesMonth         ) + " INTEGER," +
                resources.getString( R.string.db_EntriesDay           ) + " INTEGER," +
                resources.getString( R.string.db_EntriesHour          ) + " INTEGER," +
                resources.getString( R.string.db_EntriesMinute        ) + " INTEGER," +
                resources.getString( R.string.db_EntriesEndHour       ) + " INTEGER," +
                resources.getString( R.string.db_EntriesEndMinute     ) + " INTEGER," +
                resources.getString( R.string.db_EntriesDuration      ) + " INTEGER DEFAULT -1," +
                resources.getString( R.string.db_EntriesType          ) + " INTEGER DEFAULT " + resources.getInteger( R.integer.entryTypeDefault ) + "," +
                resources.getString( R.string.db_EntriesTitle         ) + " TEXT DEFAULT ''," +
                resources.getString( R.string.db_EntriesDescription   ) + " TEXT," +
                resources.getString( R.string.C3_text_solltext        ) + " TEXT DEFAULT ''," +
                resources.getString( R.string.db_EntriesProjectsId    ) + " INTEGER DEFAULT -1," +
                resources.getString( R.string.db_EntriesEmployeesId   ) + " INTEGER DEFAULT 0," +
                resources.getString( R.string.db_Timestamp            ) + " INTEGER DEFAULT -1," +
                resources.getString( R.string.db_EntriesRemindersId   ) + " INTEGER DEFAULT -1," +
                resources.getString( R.string.db_EntriesHolidaysId    ) + " INTEGER DEFAULT -1," +
                resources.getString( R.string.db_EntriesRepeatId      ) + " INTEGER DEFAULT -1," +
                resources.getString( R.string.db_EntriesClientsIds    ) + " TEXT DEFAULT '', " +
                resources.getString( R.string.db_EntriesVehiclesId    ) + " INTEGER DEFAULT -1, " +
                resources.getString( R.string.db_EntriesNotes         ) + " TEXT DEFAULT ''," +
                resources.getString( R.string.db_EntriesEntryValues   ) + " TEXT DEFAULT ''," +
                resources.getString( R.string.db_EntriesModified      ) + " DATE DEFAULT 0," +
                resources.getString( R.string.db_EntriesCreated       ) + " DATE DEFAULT 0)";
            
            // A failing CREATE is swallowed here, but the entry inserts below are outside any try
            // and throw if the table is missing.
            try
            {
                databaseHelper.getWritableDatabase().execSQL( SQL_CREATE_ENTRIES );
            }
            catch( Exception exc )
            {
            }
            
            // Seeds three days starting today: days 0 and 1 get nine entries, day 2 gets seven, 25
            // in all. entryNumber numbers the titles 0 to 24 in insert order.
            ContentValues menuFilterValues = new ContentValues();
            Calendar      entriesDate      = Calendar.getInstance();
            int           entryNumber      = 0;
            
            for( int day = 0; day < 3; day ++ )
            {
                // Version and locale are written again on each day with the same values.
                databaseHelper.getWritableDatabase().setVersion( 1 );

                databaseHelper.getWritableDatabase().setLocale( Locale.getDefault() );
                
                // Entry-values text is a comma-separated list of 'typeId:value' pairs built from
                // entryValueTypeId. Example with type ids 1 to 4: this entry gets "1:0", the next
                // ",2:0,3:3" and the third ",3:3,4:0"; later entries leave the column at its
                // default empty text.
                String entryValues = entryValueTypeId[0] + ":0";
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_EntriesStatus      ), resources.getInteger( R.integer.entryStatusDefault ) );
                // Only this first entry of each day sets the date column, to a fixed text, and the
                // status; the other entries get the column defaults, and the status default is the
                // same resource value.
                menuFilterValues.put( resources.getString( R.string.db_EntriesDate        ), "2016-07-01" );
                menuFilterValues.put( resources.getString( R.string.db_EntriesYear        ), entriesDate.get( Calendar.YEAR ) );
                // Calendar.MONTH is zero-based, so January is stored as 0 in the month column.
                menuFilterValues.put( resources.getString( R.string.db_EntriesMonth       ), entriesDate.get( Calendar.MONTH ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesDay         ), entriesDate.get( Calendar.DAY_OF_MONTH ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesHour        ), 10 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesMinute      ), 0 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesDuration    ), 15 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesType        ), resources.getInteger( R.integer.entryTypeDefault ) );
                // entryNumber++ appends the running number and then increments it, so titles
                // continue 0, 1, 2 and onward across all three days.
                menuFilterValues.put( resources.getString( R.string.db_EntriesTitle       ), resources.getString( R.string.dbDefaultTitle ) + entryNumber++ );
                menuFilterValues.put( resources.getString( R.string.db_EntriesDescription ), resources.getString( R.string.dbEntryDefaultDescription1 ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesProjectsId  ), projectsId[0] );
                menuFilterValues.put( resources.getString( R.string.db_EntriesEmployeesId ), employeesId[0] );
                // Client ids go into a TEXT column; concatenating onto an empty string turns id 1
                // into "1".
                menuFilterValues.put( resources.getString( R.string.db_EntriesClientsIds  ), "" + clientId1 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesVehiclesId  ), vehiclesId[0] );
                menuFilterValues.put( resources.getString( R.string.db_EntriesEntryValues ), entryValues );
                databaseHelper.getWritableDatabase().insertOrThrow( tableEntries, null, menuFilterValues );
                
                entryValues = "," + entryValueTypeId[1] + ":0," + entryValueTypeId[2] + ":3";
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_EntriesYear        ), entriesDate.get( Calendar.YEAR ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesMonth       ), entriesDate.get( Calendar.MONTH ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesDay         ), entriesDate.get( Calendar.DAY_OF_MONTH ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesHour        ), 10 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesMinute      ), 15 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesDuration    ), 15 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesType        ), resources.getInteger( R.integer.entryTypeDefault ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesTitle       ), resources.getString( R.string.dbDefaultTitle ) + entryNumber++ );
                menuFilterValues.put( resources.getString( R.string.db_EntriesDescription ), resources.getString( R.string.dbEntryDefaultDescription2 ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesProjectsId  ), projectsId[0] );
                // Employees are picked by position in employeesId; the positions used across the
                // day are 0, 7, 9, 2, 6, 1, 10, 8 and 5.
                menuFilterValues.put( resources.getString( R.string.db_EntriesEmployeesId ), employeesId[7] );
                menuFilterValues.put( resources.getString( R.string.db_EntriesClientsIds  ), "" + clientId1 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesVehiclesId  ), vehiclesId[1] );
                menuFilterValues.put( resources.getString( R.string.db_EntriesEntryValues ), entryValues );
                databaseHelper.getWritableDatabase().insertOrThrow( tableEntries, null, menuFilterValues );
                
                entryValues = "," + entryValueTypeId[2] + ":3," + entryValueTypeId[3] + ":0";
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_EntriesYear        ), entriesDate.get( Calendar.YEAR ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesMonth       ), entriesDate.get( Calendar.MONTH ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesDay         ), entriesDate.get( Calendar.DAY_OF_MONTH ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesHour        ), 10 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesMinute      ), 30 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesDuration    ), 15 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesType        ), resources.getInteger( R.integer.entryTypeDefault ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesTitle       ), resources.getString( R.string.dbDefaultTitle ) + entryNumber++ );
                menuFilterValues.put( resources.getString( R.string.db_EntriesDescription ), resources.getString( R.string.dbEntryDefaultDescription3 ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesProjectsId  ), projectsId[0] );
                menuFilterValues.put( resources.getString( R.string.db_EntriesEmployeesId ), employeesId[9] );
                menuFilterValues.put( resources.getString( R.string.db_EntriesClientsIds  ), "" + clientId2 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesVehiclesId  ), vehiclesId[2] );
                menuFilterValues.put( resources.getString( R.string.db_EntriesEntryValues ), entryValues );
                databaseHelper.getWritableDatabase().insertOrThrow( tableEntries, null, menuFilterValues );
                
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_EntriesYear        ), entriesDate.get( Calendar.YEAR ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesMonth       ), entriesDate.get( Calendar.MONTH ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesDay         ), entriesDate.get( Calendar.DAY_OF_MONTH ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesHour        ), 10 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesMinute      ), 45 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesDuration    ), 30 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesType        ), resources.getInteger( R.integer.entryTypeDefault ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesTitle       ), resources.getString( R.string.dbDefaultTitle ) + entryNumber++ );
                menuFilterValues.put( resources.getString( R.string.db_EntriesDescription ), resources.getString( R.string.dbEntryDefaultDescription4 ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesProjectsId  ), projectsId[0] );
                menuFilterValues.put( resources.getString( R.string.db_EntriesEmployeesId ), employeesId[2] );
                menuFilterValues.put( resources.getString( R.string.db_EntriesClientsIds  ), "" + clientId3 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesVehiclesId  ), vehiclesId[4] );
                databaseHelper.getWritableDatabase().insertOrThrow( tableEntries, null, menuFilterValues );
                
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_EntriesYear        ), entriesDate.get( Calendar.YEAR ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesMonth       ), entriesDate.get( Calendar.MONTH ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesDay         ), entriesDate.get( Calendar.DAY_OF_MONTH ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesHour        ), 11 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesMinute      ), 15 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesDuration    ), 30 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesType        ), resources.getInteger( R.integer.entryTypeDefault ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesTitle       ), resources.getString( R.string.dbDefaultTitle ) + entryNumber++ );
                menuFilterValues.put( resources.getString( R.string.db_EntriesDescription ), resources.getString( R.string.dbEntryDefaultDescription5 ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesProjectsId  ), projectsId[1] );
                menuFilterValues.put( resources.getString( R.string.db_EntriesEmployeesId ), employeesId[6] );
                menuFilterValues.put( resources.getString( R.string.db_EntriesClientsIds  ), "" + clientId3 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesVehiclesId  ), vehiclesId[5] );
                databaseHelper.getWritableDatabase().insertOrThrow( tableEntries, null, menuFilterValues );
                
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_EntriesYear        ), entriesDate.get( Calendar.YEAR ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesMonth       ), entriesDate.get( Calendar.MONTH ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesDay         ), entriesDate.get( Calendar.DAY_OF_MONTH ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesHour        ), 11 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesMinute      ), 45 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesDuration    ), 15 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesType        ), resources.getInteger( R.integer.entryTypeDefault ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesTitle       ), resources.getString( R.string.dbDefaultTitle ) + entryNumber++ );
                menuFilterValues.put( resources.getString( R.string.db_EntriesDescription ), resources.getString( R.string.dbEntryDefaultDescription6 ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesProjectsId  ), projectsId[1] );
                menuFilterValues.put( resources.getString( R.string.db_EntriesEmployeesId ), employeesId[1] );
                // This entry stores an empty client list as an empty string rather than a client
                // id.
                menuFilterValues.put( resources.getString( R.string.db_EntriesClientsIds  ), "" );
                menuFilterValues.put( resources.getString( R.string.db_EntriesVehiclesId  ), vehiclesId[0] );
                databaseHelper.getWritableDatabase().insertOrThrow( tableEntries, null, menuFilterValues );
                
                menuFilterValues.clear();
                menuFilterValues.put( resources.getString( R.string.db_EntriesYear        ), entriesDate.get( Calendar.YEAR ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesMonth       ), entriesDate.get( Calendar.MONTH ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesDay         ), entriesDate.get( Calendar.DAY_OF_MONTH ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesHour        ), 12 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesMinute      ), 0 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesDuration    ), 30 );
                menuFilterValues.put( resources.getString( R.string.db_EntriesType        ), resources.getInteger( R.integer.entryTypeDefault ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesTitle       ), resources.getString( R.string.dbDefaultTitle ) + entryNumber++ );
                menuFilterValues.put( resources.getString( R.string.db_EntriesDescription ), resources.getString( R.string.dbEntryDefaultDescription7 ) );
                menuFilterValues.put( resources.getString( R.string.db_EntriesProjectsId  ), projectsId[1] );
                menuFilterValues.put( resources.getString( R.string.db_EntriesEmployeesId ), employeesId[10] );
                menuFilterValues.put( resources.getString( R.string.db_EntriesClientsIds  ), "" + clientId2 );
                databaseHelper.getWritableDatabase().insertOrThrow( tableEntries, null, menuFilterValues );
                
                // Only the first two days get these two entries for the third project, at 10:30
                // and 10:45, without client or vehicle.
                if( day < 2 )
                {
                    menuFilterValues.clear();
                    menuFilterValues.put( resources.getString( R.string.db_EntriesYear        ), entriesDate.get( Calendar.YEAR ) );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesMonth       ), entriesDate.get( Calendar.MONTH ) );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesDay         ), entriesDate.get( Calendar.DAY_OF_MONTH ) );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesHour        ), 10 );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesMinute      ), 30 );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesDuration    ), 15 );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesType        ), resources.getInteger( R.integer.entryTypeDefault ) );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesTitle       ), resources.getString( R.string.dbDefaultTitle ) + entryNumber++ );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesDescription ), resources.getString( R.string.dbEntryDefaultDescription8 ) );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesProjectsId  ), projectsId[2] );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesEmployeesId ), employeesId[8] );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesClientsIds  ), "" );
                    databaseHelper.getWritableDatabase().insertOrThrow( tableEntries, null, menuFilterValues );
                    
                    menuFilterValues.clear();
                    menuFilterValues.put( resources.getString( R.string.db_EntriesYear        ), entriesDate.get( Calendar.YEAR ) );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesMonth       ), entriesDate.get( Calendar.MONTH ) );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesDay         ), entriesDate.get( Calendar.DAY_OF_MONTH ) );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesHour        ), 10 );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesMinute      ), 45 );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesDuration    ), 15 );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesType        ), resources.getInteger( R.integer.entryTypeDefault ) );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesTitle       ), resources.getString( R.string.dbDefaultTitle ) + entryNumber++ );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesDescription ), resources.getString( R.string.dbEntryDefaultDescription9 ) );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesProjectsId  ), projectsId[2] );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesEmployeesId ), employeesId[5] );
                    menuFilterValues.put( resources.getString( R.string.db_EntriesClientsIds  ), "" );
                    databaseHelper.getWritableDatabase().insertOrThrow( tableEntries, null, menuFilterValues );
                }
                
                // Moves the date one day forward for the next pass; the end of a month rolls into
                // the next month.
                entriesDate.add( Calendar.DAY_OF_MONTH, 1 );
            }
            
            // Every seeded entry ends where its start and duration put it.
            String endMinutes = "(" + resources.getString( R.string.db_EntriesHour ) + " * 60 + " + resources.getString( R.string.db_EntriesMinute ) + " + " + resources.getString( R.string.db_EntriesDuration ) + ")";
            // Computes the end time in SQL for every row of the new table from start and duration:
            // total minutes = hour*60 + minute + duration, split by integer division and remainder
            // by 60. Example: 11:45 with 15 minutes gives 720, so end 12:00; 10:45 with 30 gives
            // 675, so end 11:15. This statement runs outside any try.
            databaseHelper.getWritableDatabase().execSQL( "UPDATE " + tableEntries + " SET " + resources.getString( R.string.db_EntriesEndHour ) + " = " + endMinutes + " / 60, " + resources.getString( R.string.db_EntriesEndMinute ) + " = " + endMinutes + " % 60" );
        }


        //Insert REMINDER
        String                  tableRemindersName = resources.getString( R.string.db_table_reminders );
        
        tableExists = false;
        try
        {
            c = databaseHelper.getWritableDatabase().query(
                tableRemindersName,
                projection,
                "",
                valuesWhere,
                "",
                "",
                "",
                "1" );
            c.close();
            
            tableExists = true;
        }
        catch( Exception exc )
        {
        }

        if( !tableExists )
        {
            // Dates default to -1 and hold epoch milliseconds when set; the seed below sets only
            // start, the all-day flag and the subject.
            String SQL_CREATE_REMINDERS =
                "CREATE TABLE " + tableRemindersName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                resources.getString( R.string.db_RemindersDateTimeStart              )  + " DATE DEFAULT -1" + "," +
                resources.getString( R.string.db_RemindersProjectsId                )  + " INTEGER DEFAULT -1" + "," +
                resources.getString( R.string.db_RemindersEmployeesId               )  + " INTEGER DEFAULT -1" + "," +
                resources.getString( R.string.db_RemindersUtlBudget                 )  + " INTEGER DEFAULT -1" + "," +
                resources.getString( R.string.db_RemindersAllDayEvent               )  + " INTEGER DEFAULT 0" + "," +
                resources.getString( R.string.db_RemindersEndDateRepeating          )  + " DATE DEFAULT -1" + "," +
                resources.getString( R.string.db_RemindersSubject                   )  + " TEXT DEFAULT ''" + "," + 
                resources.getString( R.string.db_RemindersDescription               )  + " TEXT DEFAULT ''" + "," +
                resources.getString( R.string.db_RemindersEventType                 )  + " TEXT DEFAULT ''" + "," +
                resources.getString( R.string.db_RemindersDateLastRepeatingNotification ) + " DATE DEFAULT -1" + "," +
                resources.getString( R.string.db_Timestamp                          )  + " INTEGER DEFAULT -1, " +
                resources.getString( R.string.db_RemindersNotificationsRemaining    )  + " INTEGER DEFAULT -1 )";
            
            try
            {
                databaseHelper.getWritableDatabase().execSQL( SQL_CREATE_REMINDERS );
            }
            catch( Exception exc )
            {
            }
            
            // Five reminders from today 07:00:00, 15 minutes apart: 07:00, 07:15, 07:30, 07:45 and
            // 08:00. Only index 3, at 07:45, is an all-day event, and the subjects are the default
            // title with -1 to -5.
            Calendar                        remindersDate       = Calendar.getInstance();
            
            remindersDate.set( Calendar.SECOND, 0 );
            remindersDate.set( Calendar.HOUR_OF_DAY, 7 );
            remindersDate.set( Calendar.MINUTE, 0 );
            for( int index = 0; index < 5; index ++ )
            {
                ContentValues reminderEntryValues = new ContentValues();
                reminderEntryValues.clear();
                reminderEntryValues.put( resources.getString( R.string.db_RemindersDateTimeStart            ), remindersDate.getTimeInMillis() );
                if( index == 3 )
                {
                    reminderEntryValues.put( resources.getString( R.string.db_RemindersAllDayEvent ), 1 );
                }
                else
                {
                    reminderEntryValues.put( resources.getString( R.string.db_RemindersAllDayEvent ), 0 );
                }
                reminderEntryValues.put( resources.getString( R.string.db_RemindersSubject ), resources.getString( R.string.dbReminderDefaultTitle ) + "-" + ( index + 1 ) );

                // Reminder inserts are outside any try, so a failure here leaves
                // initializeDatabase by exception.
                databaseHelper.getWritableDatabase().insertOrThrow( tableRemindersName, null, reminderEntryValues );
                
                remindersDate.add( Calendar.MINUTE, 15 );
            }
        }


        //Create trips
        String                tableTrips                = resources.getString( R.string.db_table_trips );
        
        tableExists = false;
        try
        {
            c = databaseHelper.getWritableDatabase().query(
                tableTrips,
                projection,
                "",
                valuesWhere,
                "",
                "",
                "",
                "1" );
            c.close();
            
            tableExists = true;
        }
        catch( Exception exc )
        {
        }

        if( !tableExists )
        {
            // Created empty; distances, costs and coordinates are REAL, and latitude and longitude
            // default to -1.0.
            String SQL_CREATE_TRIPS =
                "CREATE TABLE " + tableTrips + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                resources.getString( R.string.db_TripsDate          ) + " DATE DEFAULT -1," +
                resources.getString( R.string.db_TripsStartLocation ) + " TEXT DEFAULT ''," +
                resources.getString( R.string.db_TripsStartTime     ) + " DATE DEFAULT -1," +
                resources.getString( R.string.db_TripsEndLocation   ) + " TEXT DEFAULT ''," +
                resources.getString( R.string.db_TripsEndTime       ) + " DATE DEFAULT -1," +
                resources.getString( R.string.db_TripsSyncDate      ) + " DATE DEFAULT -1," +
                resources.getString( R.string.db_TripsDriver        ) + " TEXT DEFAULT ''," +
                resources.getString( R.string.db_TripsVehicle       ) + " TEXT DEFAULT ''," +
                resources.getString( R.string.db_TripsClient        ) + " TEXT DEFAULT ''," +
                resources.getString( R.string.db_TripsComment       ) + " TEXT DEFAULT ''," +
                resources.getString( R.string.db_TripsPurpose       ) + " TEXT DEFAULT ''," +
                resources.getString( R.string.db_TripsRoute         ) + " TEXT DEFAULT ''," +
                resources.getString( R.string.db_TripsMileageStart  ) + "  REAL DEFAULT 0.0," +
                resources.getString( R.string.db_TripsMileageEnd    ) + "  REAL DEFAULT 0.0," +
                resources.getString( R.string.db_TripsDistance      ) + "  REAL DEFAULT 0.0," +
                resources.getString( R.string.db_TripsCosts         ) + "  REAL DEFAULT 0.0," +
                resources.getString( R.string.db_TripsProject       ) + " TEXT DEFAULT ''," +
                resources.getString( R.string.db_TripsEmployee      ) + " TEXT DEFAULT ''," +
                resources.getString( R.string.db_TripsReason        ) + " TEXT DEFAULT ''," +
                resources.getString( R.string.db_TripsBusiness      ) + " INTEGER DEFAULT 0," +
                resources.getString( R.string.db_TripsPrivate       ) + " INTEGER DEFAULT 0," +
                resources.getString( R.string.db_TripsLatitude      ) + " REAL DEFAULT -1.0," +
                resources.getString( R.string.db_TripsLongitude     ) + " REAL DEFAULT -1.0," +
                resources.getString( R.string.db_TripsExported      ) + " INTEGER DEFAULT 0 )";
            
            try
            {
                databaseHelper.getWritableDatabase().execSQL( SQL_CREATE_TRIPS );
            }
            catch( Exception exc )
            {
                exc.toString();
            }
            
            new ContentValues();
            Calendar.getInstance();
        }


        //Create trip values
        String                tableTripValues           = resources.getString( R.string.db_table_trip_values );
        
        tableExists = false;
        try
        {
            c = databaseHelper.getWritableDatabase().query(
                tableTripValues,
                projection,
                "",
                valuesWhere,
                "",
                "",
                "",
                "1" );
            c.close();
            
            tableExists = true;
        }
        catch( Exception exc )
        {
        }

        if( !tableExists )
        {
            // Created empty; each row links to a trip by id and carries a type id, text, quantity
            // and amount.
            String SQL_CREATE_TRIP_VALUES =
                "CREATE TABLE " + tableTripValues + "( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                resources.getString( R.string.db_TripValuesTripsId  ) + "  INTEGER DEFAULT 0," +
                resources.getString( R.string.db_TripValuesTypeId   ) + "  INTEGER DEFAULT 0," +
                resources.getString( R.string.db_TripValuesText     ) + " TEXT DEFAULT ''," +
                resources.getString( R.string.db_TripValuesQuantity ) + " INTEGER DEFAULT 0," +
                resources.getString( R.string.db_TripValuesAmount   ) + " REAL DEFAULT 0.0 )";
            
            try
            {
                databaseHelper.getWritableDatabase().execSQL( SQL_CREATE_TRIP_VALUES );
            }
            catch( Exception exc )
            {
                exc.toString();
            }
        }


        //Create trip employees
        String                tableTripEmployees        = resources.getString( R.string.db_table_trip_employees );
        
        tableExists = false;
        try
        {
            c = databaseHelper.getWritableDatabase().query(
                tableTripEmployees,
                projection,
                "",
                valuesWhere,
                "",
                "",
                "",
                "1" );
            c.close();
            
            tableExists = true;
        }
        catch( Exception exc )
        {
        }

        if( !tableExists )
        {
            // Created empty; each row links a trip id to an employee id with a role text.
            String SQL_CREATE_TRIP_EMPLOYEES =
                "CREATE TABLE " + tableTripEmployees + "( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                resources.getString( R.string.db_TripEmployeesTripsId     ) + "  INTEGER DEFAULT 0," +
                resources.getString( R.string.db_TripEmployeesEmployeesId ) + "  INTEGER DEFAULT 0," +
                resources.getString( R.string.db_TripEmployeesRole        ) + " TEXT DEFAULT '' )";
            
            try
            {
                databaseHelper.getWritableDatabase().execSQL( SQL_CREATE_TRIP_EMPLOYEES );
            }
            catch( Exception exc )
            {
                exc.toString();
            }
        }


        //Create assignments
        String                tableAssignments          = resources.getString( R.string.db_table_assignments );
        
        tableExists = false;
        try
        {
            c = databaseHelper.getWritableDatabase().query(
                tableAssignments,
                projection,
                "",
                valuesWhere,
                "",
                "",
                "",
                "1" );
            c.close();
            
            tableExists = true;
        }
        catch( Exception exc )
        {
        }

        if( !tableExists )
        {
            // Created empty; each row ties an employee id to a vehicle id between a start and an
            // end date.
            String SQL_CREATE_ASSIGNMENTS =
                "CREATE TABLE " + tableAssignments + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                resources.getString( R.string.db_AssignmentsEmployeesId ) + " INTEGER DEFAULT -1," +
                resources.getString( R.string.db_AssignmentsVehiclesId  ) + " INTEGER DEFAULT -1," +
                resources.getString( R.string.db_AssignmentsStart       ) + " DATE DEFAULT 0," +
                resources.getString( R.string.db_AssignmentsEnd         ) + " DATE DEFAULT 0 )";
            
            try
            {
                databaseHelper.getWritableDatabase().execSQL( SQL_CREATE_ASSIGNMENTS );
            }
            catch( Exception exc )
            {
            }
            
            Calendar.getInstance().set( Calendar.SECOND, 0 );
        }


        //Insert notes
        String                tableNotes                = resources.getString( R.string.db_table_notes );
        
        tableExists = false;
        try
        {
            c = databaseHelper.getWritableDatabase().query(
                tableNotes,
                projection,
                "",
                valuesWhere,
                "",
                "",
                "",
                "1" );
            c.close();
            
            tableExists = true;
        }
        catch( Exception exc )
        {
        }

        if( !tableExists )
        {
            // Notes belong to a client by id and store their date as epoch milliseconds.
            String SQL_CREATE_NOTES =
                "CREATE TABLE " + tableNotes + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                resources.getString( R.string.db_NotesClientsId ) + " INTEGER DEFAULT 0," +
                resources.getString( R.string.db_NotesDate      ) + " DATE DEFAULT 0," +
                resources.getString( R.string.db_NotesTitle     ) + " TEXT DEFAULT ''," +
                resources.getString( R.string.db_NotesText      ) + " TEXT DEFAULT '' )";
            
            try
            {
                databaseHelper.getWritableDatabase().execSQL( SQL_CREATE_NOTES );
            }
            catch( Exception exc )
            {
            }
            
            // Eleven notes for client 1, stepping back in time: each pass goes one day back, sets
            // the minute to 15 and adds 12 hours, a net step of 12 hours. Example: run on day D at
            // 09:40, note 0 is at D-1 21:15, note 1 at D-1 09:15 and note 2 at D-2 21:15.
            Calendar      notesDate  = Calendar.getInstance();
            notesDate.set( Calendar.MILLISECOND, 0 );
            ContentValues noteValues = new ContentValues();
            
            for( int i = 0; i < 11; i ++ )
            {
                notesDate.add( Calendar.DAY_OF_YEAR, -1 );
                notesDate.set( Calendar.SECOND, 0 );
                notesDate.set( Calendar.MINUTE, 15 );
                notesDate.add( Calendar.HOUR_OF_DAY, 12 );
                notesDate.set( Calendar.MILLISECOND, 0 );
                
                noteValues.clear();
                // All eleven notes belong to clientId1, which is 0 when the clients table already
                // existed.
                noteValues.put( context.getString( R.string.db_NotesClientsId ), clientId1 );
                noteValues.put( context.getString( R.string.db_NotesDate      ), notesDate.getTimeInMillis() );
                // Titles are the default title with -0 to -10 appended.
                noteValues.put( context.getString( R.string.db_NotesTitle     ), context.getString( R.string.dbDefaultTitle ) + "-" + i );
                
                // one more line per note, at most ten
                StringBuilder noteText = new StringBuilder();
                // Example: note 0 has one line, note 3 four lines, notes 9 and 10 ten lines each;
                // lines are joined with a newline and numbered from 0.
                for( int line = 0; line <= i && line < 10; line ++ )
                {
                    if( line > 0 )
                    {
                        noteText.append( "\n" );
                    }
                    noteText.append( context.getString( R.string.dbNoteDefaultLine ) + " text " + line );
                }
                noteValues.put( context.getString( R.string.db_NotesText      ), noteText.toString() );
                
                // Each note is inserted right after its text is built; insertOrThrow is not caught
                // here.
                databaseHelper.getWritableDatabase().insertOrThrow( tableNotes, null, noteValues );
            }
        }
        
        // c refers to the cursor of the last probe query that ran, already closed right after that
        // query; it stays null only when every probe threw.
        if( c != null )
        {
            c.close();
        }
        
        // The helper is closed before ChangeTriggers runs, and ChangeTriggers receives only the
        // context, not this helper.
        databaseHelper.close();
        
        // createTable runs before createTriggers, and both run on every call that reaches this
        // point, also when all tables already existed.
        ChangeTriggers.createTable( context );
        
        ChangeTriggers.createTriggers( context );

        // Every path that reaches the end returns true; uncaught failures above leave by exception
        // instead of by a false result.
        return( true );
    }
    
    
    /**
     * Backup lines of the settings rows (key, value) in the order they were stored, numbered by
     * their SQLite rowid, in the format of TableRows.exportRows; null when there are none.
     */
    public static ArrayList<String> getSettingsLines( Context contextIn, DatabaseHelper databaseHelper )
    {
        final ArrayList<RecordEntry> rows     = new ArrayList<RecordEntry>();
        // Reads SQLite's hidden rowid next to key and value and orders by it, so rows come out in
        // insert order.
        final Cursor                 c        = databaseHelper.getWritableDatabase().query(
            contextIn.getString( R.string.db_table_settings ),
            new String[] { "rowid", contextIn.getString( R.string.db_key ), contextIn.getString( R.string.db_value ) },
            null, null, null, null, "rowid" );
        
        // moveToNext on a fresh cursor moves to the first row, so the loop visits every row and
        // does nothing for an empty table.
        while( c.moveToNext() )
        {
            // Column 0 is the rowid, kept as the record's number, and the cursor is passed to
            // TableRows.readRow for the row contents.
            rows.add( new RecordEntry( c.getLong( 0 ), TableRows.readRow( c ) ) );
        }
        c.close();
        
        // backupColumns and the bcp_tbl_settings resource id are passed to exportRows together
        // with the collected rows.
        return( TableRows.exportRows( contextIn, rows, R.string.bcp_tbl_settings, backupColumns ) );
    }
    
    
    /**
     * Writes one settings row read back from a backup, replacing the row of the same key.
     */
    public static void restoreSettings( Context contextIn, DatabaseHelper databaseHelper, String[] parts )
    {
        // key is the PRIMARY KEY, so CONFLICT_REPLACE deletes the existing row for that key and
        // inserts the parsed one; the new row gets a new rowid and so moves to the end of the
        // order getSettingsLines reads. The row is built by TableRows.parseRow from parts with the
        // same backupColumns the export uses.
        databaseHelper.getWritableDatabase().insertWithOnConflict(
            contextIn.getString( R.string.db_table_settings ),
            null,
            TableRows.parseRow( contextIn, backupColumns, parts ),
            SQLiteDatabase.CONFLICT_REPLACE );
    }
    
    
    /**
     * Instance twin of updateSetting using the stored context: it updates the value of an existing
     * key only, stores null as the text "null", and lets database errors reach the caller.
     */
    public void setSetting( String key, String value )
    {
        DatabaseHelper databaseHelper    = new DatabaseHelper( context );
        ContentValues  settings          = new ContentValues();
        
        String[] dbValuesWhere = { key };
        
        String   dbSelectWhere = context.getString( R.string.db_key ) + " = ?";
        
        String         dbTable                   = context.getResources().getString( R.string.db_table_settings );

        settings.clear();
 
        settings.put( context.getString( R.string.db_value ),  "" + value );
        
        // Same update as updateSetting: the key is bound to the '?', and a key without a row
        // changes nothing.
        databaseHelper.getWritableDatabase().update(
            dbTable,
            settings,
            dbSelectWhere,
            dbValuesWhere
        );

        // Closed after the update on the normal path; each call opens a new helper, so nothing
        // stays open between calls.
        databaseHelper.close();
    }
}
