/*
 * Static helpers that read and write the schedule table named by the C3 string resource, where
 * each row stores its date as separate year, month, day, hour and minute columns. The month is
 * kept zero-based like java.util.Calendar, so every SQL date filter adds 1 to it before building
 * an ISO date string. One group of methods selects rows by a single date and status, with an
 * optional C2_long_ID filter, and then lists, counts, copies, re-dates or deletes them. Another
 * group works out reminder times from the two alarm-mode columns through alarmTimeFor. The rest
 * builds a tagged, Base64-encoded text export that saveParsedEntries reads back, and turns service
 * lists and contact IDs into summaries, flags and name lists.
 */
package app.ui;

import gmin.app.reservations.ts.free.R;

import model.ServiceSelection;
import app.appointments.AppointmentItem;
import app.reminder.SmsNotifier;
import popup.NameLists;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * There are no fields and every method is static, so callers never need an instance; each method
 * that queries closes its cursor before it returns normally.
 */
public abstract class ScheduleDao
{
	// true, wenn ein aktiver Termin ab heute noch eine Erinnerung nach jetzt + 15 Sekunden hat
	public static boolean hasPendingAlarm( Context context, DatabaseHelper database )
	{
		// The current time is read once, so every row is checked against the same instant; an
		// alarm counts as pending only if it is more than 15000 ms after this value.
		long now = System.currentTimeMillis();
		// A single Calendar is reused for every row, and calendar.set in the loop overwrites its
		// date fields each time.
		Calendar calendar = Calendar.getInstance();
		calendar.set( Calendar.SECOND, 0 );

		// The table name and every column name come from string resources, so the SQL text depends
		// on those resource values and not on literals in this method.
		String TABLE_NAME = context.getString( R.string.C3 );

		// Only the ID, date, status, SMS and the two alarm-mode columns are fetched, which is all
		// the loop reads.
		String[] columns = new String[] { context.getString( R.string.C3_lng_ID ), context.getString( R.string.C3_int_A2_year ), context.getString( R.string.C3_int_A3_month ), context.getString( R.string.C3_int_A4_day ), context.getString( R.string.C3_int_A6_hour ), context.getString( R.string.C3_int_A7_minute ), context.getString( R.string.C3_int_status ), context.getString( R.string.C3_int_SMS ), context.getString( R.string.C3_int_Alm1_M ), context.getString( R.string.C3_int_Alm2_M ) };

		// Keeps rows whose status differs from the first argument and that have at least one alarm
		// mode other than -1, dated from the start of the current day on. The date text is
		// zero-padded with substr('0'||x, -2): month 0 becomes '01' and day 12 becomes '012', then
		// '12'. This yields for example '2025-01-05 09:30:00', which strftime with the no-op '-0
		// day' modifier normalises. A string that is not a valid date gives NULL, so that row
		// fails the comparison.
		String selection = context.getString( R.string.C3_int_status ) + " <> ?  AND ( "
				+ context.getString( R.string.C3_int_Alm1_M ) + " <> ? OR "
				+ context.getString( R.string.C3_int_Alm2_M ) + " <> ?  ) AND ( "
				+ "strftime('%Y-%m-%d %H:%M:%S', " + context.getResources().getString( R.string.C3_int_A2_year ) + "||'-'||substr('0' || (" + context.getString( R.string.C3_int_A3_month ) + "+1), -2) ||'-'||substr('0' || (" + context.getString( R.string.C3_int_A4_day ) + "), -2) "
					+ " ||' '||substr('0' || (" + context.getString( R.string.C3_int_A6_hour ) + "), -2) "
					+ " ||':'||substr('0' || (" + context.getString( R.string.C3_int_A7_minute ) + "), -2) "
					+ " ||':'||'00', '-0 day' ) >= DATETIME('now', 'start of day')" // aktuelle und neue Termine
				+ " )";
		// The three arguments fill the placeholders in order: the C3_INT_STATUS_ACTIV integer for
		// the status test, then "-1" for each alarm-mode test.
		String[] selectionArgs = new String[] { "" + context.getResources().getInteger( R.integer.C3_INT_STATUS_ACTIV), "-1", "-1" };

		SQLiteDatabase sql_database = database.getWritableDatabase();
		// getWritableDatabase is used even though this method only reads.
		Cursor cursor = sql_database.query( TABLE_NAME, columns, selection, selectionArgs, null, null, null, null );
		// A null cursor or an empty result skips the loop, and the method returns false.
		if (cursor != null  &&  cursor.moveToFirst()) {
			do	{

				// This Java check repeats the SQL alarm condition, so rows where both modes are -1
				// never reach alarmTimeFor.
				if (cursor.getLong( cursor.getColumnIndex( context.getString( R.string.C3_int_Alm1_M ))) != -1
					||  cursor.getLong( cursor.getColumnIndex( context.getString( R.string.C3_int_Alm2_M ))) != -1) {

					// The stored month goes straight into Calendar.set because both use zero-based
					// months; Calendar.set leaves seconds and milliseconds as they were, hence the
					// next line.
					calendar.set( cursor.getInt( cursor.getColumnIndex( context.getString( R.string.C3_int_A2_year ))), cursor.getInt( cursor.getColumnIndex( context.getString( R.string.C3_int_A3_month ))), cursor.getInt( cursor.getColumnIndex( context.getString( R.string.C3_int_A4_day ))), cursor.getInt( cursor.getColumnIndex( context.getString( R.string.C3_int_A6_hour ))), cursor.getInt( cursor.getColumnIndex( context.getString( R.string.C3_int_A7_minute ))));
					calendar.set( Calendar.SECOND, 0 );
					// The appointment instant is saved because alarmTimeFor moves the Calendar,
					// and the second mode must start from the appointment again.
					long reference = calendar.getTimeInMillis();

					// Mode -1 makes alarmTimeFor return 0, which never passes the threshold.
					// Example: now is 10:00:00, the appointment is at 10:30 and the mode is 2, so
					// the alarm is 10:15, which is more than 15 s away, and the method closes the
					// cursor and returns true.
					if (alarmTimeFor(calendar, cursor.getInt( cursor.getColumnIndex( context.getString( R.string.C3_int_Alm1_M )))) > now + 15 * 1000) { cursor.close(); return true; }
					// alarmTimeFor moved calendar, so the second mode starts again from the appointment.
					calendar.setTimeInMillis( reference );
					// The second alarm mode is checked the same way from the restored appointment
					// time, and it also closes the cursor before returning early.
					if (alarmTimeFor(calendar, cursor.getInt( cursor.getColumnIndex( context.getString( R.string.C3_int_Alm2_M )))) > now + 15 * 1000) { cursor.close(); return true; }
				}
			} while (cursor.moveToNext());
		}
		// This point is reached only when no row had an alarm past the threshold, including when
		// the result was empty.
		if (cursor != null) cursor.close();
		return false;
	}

	/**
	 * Moves the given Calendar in place to the reminder time for an alarm mode and returns it in
	 * ms, so callers must reset the Calendar before reusing it. Modes 1 to 6 subtract 5, 15 or 30
	 * minutes or 1, 2 or 4 hours. Modes 7 to 10 go to the previous day at 8, 11, 16 or 19 o'clock.
	 * Any other value except -1, such as 0 or 11, returns the appointment time itself. Example:
	 * for 14:20, mode 2 gives 14:05 and mode 8 gives 11:00 the day before.
	 */
	private static long alarmTimeFor( Calendar calendar, int MODE )
	{
		// Returning 0 rather than a real time means any "alarm > now + x" test in a caller fails
		// for this mode.
		if (MODE == -1) return 0L; // kein Alarm

		// Seconds and milliseconds are cleared before shifting, so the result is always on a whole
		// minute, whatever the Calendar held before.
		calendar.set( Calendar.SECOND, 0) ; // Setzt Pruefbasis auf aktuellen Termin
		calendar.set( Calendar.MILLISECOND, 0 );

		     // Calendar.add carries across hour, day, month and year limits, so 00:10 with mode 3
		     // gives 23:40 on the previous day.
		     if(MODE == 1 ) calendar.add( Calendar.MINUTE, -5) ; // Setzt Pruefbasis auf fuenf Minuten vorher
		else if(MODE == 2 ) calendar.add( Calendar.MINUTE, -15) ; // Setzt Pruefbasis auf fuenfzehn Minuten vorher
		else if(MODE == 3 ) calendar.add( Calendar.MINUTE, -30) ; // Setzt Pruefbasis auf dreissig Minuten vorher
		else if(MODE == 4 ) calendar.add( Calendar.HOUR_OF_DAY, -1) ; // setzt Pruefbasis auf eine Stunde vorher
		else if(MODE == 5 ) calendar.add( Calendar.HOUR_OF_DAY, -2) ;
		else if(MODE == 6 ) calendar.add( Calendar.HOUR_OF_DAY, -4) ;
		else if(MODE == 7 ) { calendar.add( Calendar.DAY_OF_YEAR, -1 ); calendar.set( Calendar.MINUTE, 0 ); calendar.set( Calendar.HOUR_OF_DAY, 8 ); } // Setzt Basis auf den Tag davor 8 Uhr
		else if(MODE == 8 ) { calendar.add( Calendar.DAY_OF_YEAR, -1 ); calendar.set( Calendar.MINUTE, 0 ); calendar.set( Calendar.HOUR_OF_DAY, 11 ); } // Setzt Basis auf den Tag davor 11 Uhr
		else if(MODE == 9 ) { calendar.add( Calendar.DAY_OF_YEAR, -1 ); calendar.set( Calendar.MINUTE, 0 ); calendar.set( Calendar.HOUR_OF_DAY, 16 ); } // Setzt Basis auf den Tag davor 16 Uhr
		else if(MODE == 10 ) { calendar.add( Calendar.DAY_OF_YEAR, -1 ); calendar.set( Calendar.MINUTE, 0 ); calendar.set( Calendar.HOUR_OF_DAY, 19 ); } // Setzt Basis auf den Tag davor 19 Uhr

		// Clearing seconds and milliseconds again keeps every branch, including the unmatched
		// modes, on a whole minute.
		calendar.set( Calendar.SECOND, 0) ;
		calendar.set( Calendar.MILLISECOND, 0 );

		return calendar.getTimeInMillis();
	}

	/**
	 * Combines bits for the contacts whose IDs are listed in a comma-separated string: 0x1 if any
	 * contact has a non-empty ANR field, 0x2 if any has a non-empty A1 phone field. Example:
	 * "4,-1,9", where contact 4 has only an ANR and contact 9 only a phone, gives 0x1 | 0x2 = 3.
	 */
	public static int getEntryFlags( String idlist, Context context, DatabaseHelper database )
	{
		// A null list yields 0 without any database access.
		if (idlist == null) return 0;

		int flags = 0;
		// A blank list also yields 0.
		if (idlist.trim().length() > 0) {

			ContentValues cv;
			// Only the whole string is trimmed, so in "4, 9" the part " 9" throws in
			// Long.parseLong, the catch swallows it, and that ID adds no flag.
			String[] split = idlist.trim().split(",");
			for (String item : split) {
				try {
					// -1 entries in the list are skipped.
					if (Long.parseLong( item ) != -1) {

						// Each remaining ID costs one ContactDao lookup.
						cv = ContactDao.getContact(Long.parseLong( item ), context, database);
						// Unknown contacts, given as null or empty ContentValues, add nothing.
						if (cv != null  &&  cv.size() != 0) {

							// If the ANR value is missing, getAsString returns null and isEmpty
							// throws; the catch then skips the rest of this contact, including its
							// phone check.
							if ( ! cv.getAsString(context.getResources().getString( R.string.C1_text_ANR )).isEmpty()) flags = flags | 0x1;
							// OR-ing bits means the order of IDs does not matter and repeated IDs
							// change nothing.
							if ( ! cv.getAsString(context.getResources().getString( R.string.C1_text_A1_phone )).isEmpty()) flags = flags | 0x2;
						}
					}
				} catch (Exception ex) { }
			}
		}
		// The result ranges from 0 to 3.
		return flags;
	}

	/**
	 * Deletes the rows with status C3_INT_STATUS_OPEN on the given date, where month is zero-based
	 * as stored, and, if UID is not -1, only those whose C2_long_ID equals UID.
	 */
	public static void deleteEntries( Context context, DatabaseHelper database, int year, int month, int day, long UID )
	{
		String TABLE_NAME = context.getResources().getString( R.string.C3 );

		// The date must match exactly on year, month and day; the time of day is ignored.
		String whereClause1 = context.getResources().getString( R.string.C3_int_status ) +" = ? AND "
				+ context.getResources().getString( R.string.C3_int_A2_year ) +" = ? AND "
				+ context.getResources().getString( R.string.C3_int_A3_month ) +" = ? AND "
				+ context.getResources().getString( R.string.C3_int_A4_day ) +" = ? ";
		// The argument order must follow the placeholders: status, year, month, day.
		String[] whereArgs1 = new String[] { context.getResources().getInteger( R.integer.C3_INT_STATUS_OPEN ) +"", year +"", month +"", day +"" };
		// With UID -1 the C2_long_ID test is left out, so rows for every C2_long_ID on that date
		// are affected.
		if (UID != -1) {

			// The extra test is appended last, so UID goes at the end of the rebuilt argument
			// array.
			whereClause1 = whereClause1 + " AND "
					+ context.getResources().getString( R.string.C2_long_ID ) +" = ? ";
			whereArgs1 = new String[] { context.getResources().getInteger( R.integer.C3_INT_STATUS_OPEN ) +"", year +"", month +"", day +"", UID +"" };
		}

		// SmsNotifier is started with code 2 for the same date and UID before the delete, while
		// the matching rows are still in the table.
		SmsNotifier.startSmsServiceForRange(year, month, day, 2, context, database, UID);

		SQLiteDatabase sql_database = database.getWritableDatabase();
		// The count of deleted rows is not used.
		sql_database.delete( TABLE_NAME, whereClause1, whereArgs1 );
	}

	/**
	 * Sets C3_int_mark to -1 on every row with no condition. After this call every row carries the
	 * value that deleteUnassigned deletes on, until something changes the mark of some rows.
	 */
	public static void clearAllStatus( Activity activity, DatabaseHelper database )
	{
		String TABLE_NAME = activity.getResources().getString( R.string.C3 );
		ContentValues contentValues = new ContentValues();

		// -1 is the same value that deleteUnassigned passes as its where argument.
		contentValues.put( activity.getResources().getString( R.string.C3_int_mark), -1 );

		SQLiteDatabase sql_database = database.getWritableDatabase();
		// Null where clause and arguments make the update apply to the whole table.
		sql_database.update( TABLE_NAME, contentValues, null,null);
	}

	/**
	 * Removes every row of the table with a null where clause; the returned flag is true only when
	 * the reported deleted count is exactly 1.
	 */
	public static boolean deleteAll(Activity activity, DatabaseHelper database)
	{
		String TABLE_NAME = activity.getResources().getString( R.string.C3 );
		SQLiteDatabase sql_database = database.getWritableDatabase();
		int anz = sql_database.delete( TABLE_NAME, null, null );
		// SQLiteDatabase.delete with a null where clause returns the number of rows it removed.
		return anz == 1;
	}

	/**
	 * Re-dates the OPEN rows of one day, optionally only those of one C2_long_ID. Each matching
	 * row is read in full and inserted again as a new row with the new year, month and day and all
	 * other listed columns copied. Nothing here updates or deletes the source rows, and
	 * SmsNotifier is started for the target date afterwards.
	 */
	public static void moveEntries( Context context, DatabaseHelper database, int oldyear, int oldmonth, int oldday, int year, int month, int day, long UID )
	{
		String TABLE_NAME = context.getResources().getString( R.string.C3 );

		// This filter is the same as in deleteEntries, but it uses the old date.
		String whereClause1 = context.getResources().getString( R.string.C3_int_status ) +" = ? AND "
			+ context.getResources().getString( R.string.C3_int_A2_year ) +" = ? AND "
			+ context.getResources().getString( R.string.C3_int_A3_month ) +" = ? AND "
			+ context.getResources().getString( R.string.C3_int_A4_day ) +" = ? ";
		// The status comes first, then oldyear, oldmonth and oldday, to match the placeholders.
		String[] whereArgs1 = new String[] { context.getResources().getInteger( R.integer.C3_INT_STATUS_OPEN ) +"", oldyear +"", oldmonth +"", oldday +"" };
		if (UID != -1) {

			whereClause1 = whereClause1 + " AND "
				+ context.getResources().getString( R.string.C2_long_ID ) +" = ? ";
			whereArgs1 = new String[] { context.getResources().getInteger( R.integer.C3_INT_STATUS_OPEN ) +"", oldyear +"", oldmonth +"", oldday +"", UID +"" };
		}

		// All columns are selected because most of them are copied into the new row.
		String[] selectFields = new String[] { "*" };
		// One ContentValues is reused for every row; clear() at the top of the loop keeps values
		// from the previous row from leaking in.
		ContentValues cv = new ContentValues();

		SQLiteDatabase sql_database = database.getWritableDatabase();

		Cursor cursor = sql_database.query( TABLE_NAME, selectFields, whereClause1, whereArgs1, null, null, null, null );
		if (cursor != null  &&  cursor.moveToFirst()) {
			do	{
				cv.clear();

				// Only the three date columns take the new values; the hour, minute and all other
				// columns below come from the source row.
				cv.put( context.getResources().getString( R.string.C3_int_A2_year), year);
				cv.put( context.getResources().getString( R.string.C3_int_A3_month), month);
				cv.put( context.getResources().getString( R.string.C3_int_A4_day), day);
				// Columns are read by name through getColumnIndex, so a rename in the resources
				// only needs matching schema columns.
				cv.put( context.getResources().getString( R.string.C3_int_date_hro), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_date_hro ) ) ) );
				cv.put( context.getResources().getString( R.string.C3_int_date_min), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_date_min ) ) ) );
				cv.put( context.getResources().getString( R.string.C3_text_name), cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.C3_text_name ) ) ) );
				cv.put( context.getResources().getString( R.string.C3_int_A6_hour), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A6_hour ) ) ) );
				cv.put( context.getResources().getString( R.string.C3_int_A7_minute), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A7_minute ) ) ) );
				cv.put( context.getResources().getString( R.string.C3_int_A8_duration), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A8_duration ) ) ) );
				cv.put( context.getResources().getString( R.string.C3_int_A9_duration), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A9_duration ) ) ) );
				cv.put( context.getResources().getString( R.string.C3_int_A5), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A5 ) ) ) );
				// C2_long_ID is copied as is, so the new row stays with the same C2_long_ID the
				// UID filter used.
				cv.put( context.getResources().getString( R.string.C2_long_ID), cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.C2_long_ID ) ) ) );
				cv.put( context.getResources().getString( R.string.C3_int_status), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_status ) ) ) );
				cv.put( context.getResources().getString( R.string.C3_text_items), cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.C3_text_items ) ) ) );
				cv.put( context.getResources().getString( R.string.C3_text_words), cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.C3_text_words ) ) ) );
				cv.put( context.getResources().getString( R.string.C18_long_ID), cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.C18_long_ID ) ) ) );
				cv.put( context.getResources().getString( R.string.C3_int_SMS), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_SMS ) ) ) );
				cv.put( context.getResources().getString( R.string.C3_int_Alm1_M), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_Alm1_M ) ) ) );
				cv.put( context.getResources().getString( R.string.C3_int_Alm2_M), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_Alm2_M ) ) ) );
				cv.put( context.getResources().getString( R.string.C3_text_additem), cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.C3_text_additem ) ) ) );
				// This getString call goes directly to the Context instead of getResources(), and
				// both return the same resource string.
				cv.put( context.getString( R.string.C3_int_HND ), cursor.getLong( cursor.getColumnIndex( context.getString( R.string.C3_int_HND ) ) ) );
				cv.put( context.getResources().getString( R.string.C3_text_employees ), cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.C3_text_employees ) ) ) );
				cv.put( context.getResources().getString( R.string.C3_text_solltext ), cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.C3_text_solltext ) ) ) );

				// The ID column read elsewhere through C3_lng_ID is not in the values, so the
				// insert does not copy it; insertOrThrow raises an SQLException on failure, which
				// ends the method before the notifier call.
				sql_database.insertOrThrow( TABLE_NAME, null, cv);
			} while (cursor.moveToNext());
		}

		// The cursor is closed before the notifier runs.
		if (cursor != null) cursor.close();

		// Code 1 is passed for the target date and the same UID after all copies exist, while
		// deleteEntries and updateEntry pass code 2 for a date whose rows are about to be removed
		// or moved.
		SmsNotifier.startSmsServiceForRange(year, month, day, 1, context, database, UID);
	}

	/**
	 * Deletes a single row by its primary key and then records the current time in SyncStateStore
	 * under slot 2, whether or not a row matched.
	 */
	public static boolean deleteById( long ID, Activity activity, DatabaseHelper database )
	{
		String TABLE_NAME = activity.getResources().getString( R.string.C3 );
		// The key column is the literal "_id" here, not a resource string.
		String whereClause1 = "_id = ?";
		String[] whereArgs1 = new String[]{ ID+"" };

		SQLiteDatabase sql_database = database.getWritableDatabase();
		sql_database.delete( TABLE_NAME, whereClause1,whereArgs1);

		SyncStateStore syncStateStore = new SyncStateStore();
		// The timestamp is written after the delete, so it marks when the table changed.
		syncStateStore.saveTimestamp( activity, System.currentTimeMillis(), 2 );

		// The result is always true; the delete count is not checked.
		return true;
	}

	/**
	 * Serialises every row into a list of strings, one per row. Each string holds the row ID
	 * followed by 25 numbered tags whose values are Base64-encoded through BackupUtils. The tag
	 * numbers and their columns mirror the branches in saveParsedEntries, so changing one side
	 * requires the same change on the other.
	 */
	public static ArrayList exportEntries( Context context, DatabaseHelper database )
	{
		ArrayList entries = new ArrayList();

		String TABLE_NAME = context.getResources().getString( R.string.C3 );
		// The file separator only joins the object key and the XML header at the front of the
		// first entry.
		String Fileseparator = context.getResources().getString( R.string.FILE_Fileseparator );

		// Only IDs are fetched here; the full values of each row come from a separate
		// getEntryValues query per row.
		String[] columns = new String[] { "" + context.getResources().getString( R.string.C3_lng_ID ) };

		SQLiteDatabase sql_database = database.getWritableDatabase();
		Cursor cursor = sql_database.query( TABLE_NAME, columns, null, null, null, null, null, null );

		String tag_open = context.getResources().getString( R.string.FILE_XML_Tag_open );
		String tag_close = context.getResources().getString( R.string.FILE_XML_Tag_close );
		String param_sep = context.getResources().getString( R.string.FILE_XML_Tag_param_sep );

		String entry_Delimiter = context.getResources().getString( R.string.FILE_XML_C3_Delimiter );
		String entries_Delimiter = context.getResources().getString( R.string.FILE_XML_C3s_Delimiter );

		// s starts with the key and header, and it is reset to "" only after the first entry has
		// been added, so only list element 0 carries this prefix.
		String s = context.getResources().getString( R.string.key_Object ) + Fileseparator + context.getResources().getString( R.string.FILE_XML_Header );

		// With a null cursor or an empty table the method returns null rather than an empty list,
		// so callers must check for null.
		if (cursor != null  &&  cursor.moveToFirst()) {
			int i = 0;
			while (true) {
				// The Long wraps the row ID for getEntryValues and RecordEntry.
				Long id = new Long( cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.C3_lng_ID )))  );

				// Each entry opens with the entry delimiter, the numeric ID and param_sep.
				s = s + entry_Delimiter + id + param_sep;

				// This runs one more query for each exported row.
				ContentValues contentValues = ScheduleDao.getEntryValues( id, context, database );
				RecordEntry C3 = new RecordEntry( id, contentValues);

				// Each tag is written as tag_open + n + param_sep + Base64(value) + tag_close + n
				// + param_sep. A null column value is concatenated into the text "null" before
				// encoding, so it is exported as that string.
				s = s + tag_open + "0" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsInteger( context.getResources().getString( R.string.C3_int_date_hro ))) + tag_close + "0" + param_sep;
				s = s + tag_open + "1" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsInteger( context.getResources().getString( R.string.C3_int_date_min ))) + tag_close + "1" + param_sep;
				s = s + tag_open + "2" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsString( context.getResources().getString( R.string.C3_text_name ))) + tag_close + "2" + param_sep;
				s = s + tag_open + "3" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsInteger( context.getResources().getString( R.string.C3_int_A2_year ))) + tag_close + "3" + param_sep;
				s = s + tag_open + "4" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsInteger( context.getResources().getString( R.string.C3_int_A3_month ))) + tag_close + "4" + param_sep;
				s = s + tag_open + "5" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsInteger( context.getResources().getString( R.string.C3_int_A4_day ))) + tag_close + "5" + param_sep;
				s = s + tag_open + "6" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsInteger( context.getResources().getString( R.string.C3_int_A6_hour ))) + tag_close + "6" + param_sep;
				s = s + tag_open + "7" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsInteger( context.getResources().getString( R.string.C3_int_A7_minute ))) + tag_close + "7" + param_sep;
				s = s + tag_open + "8" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsInteger( context.getResources().getString( R.string.C3_int_A5 ))) + tag_close + "8" + param_sep;
				s = s + tag_open + "9" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsInteger( context.getResources().getString( R.string.C3_int_status ))) + tag_close + "9" + param_sep;
				// The text columns items and words, tags 10 and 11, are also what searchEntries
				// matches against in BY_TEXT mode.
				s = s + tag_open + "10" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsString( context.getResources().getString( R.string.C3_text_items ))) + tag_close + "10" + param_sep;
				s = s + tag_open + "11" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsString( context.getResources().getString( R.string.C3_text_words ))) + tag_close + "11" + param_sep;
				s = s + tag_open + "12" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsLong( context.getResources().getString( R.string.C18_long_ID ))) + tag_close + "12" + param_sep;
				s = s + tag_open + "13" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsInteger( context.getResources().getString( R.string.C3_int_SMS ))) + tag_close + "13" + param_sep;
				s = s + tag_open + "14" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsInteger( context.getResources().getString( R.string.C3_int_Alm1_M ))) + tag_close + "14" + param_sep;
				s = s + tag_open + "15" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsString( context.getResources().getString( R.string.C3_text_additem ))) + tag_close + "15" + param_sep;
				s = s + tag_open + "16" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsInteger( context.getResources().getString( R.string.C3_int_Alm2_M ))) + tag_close + "16" + param_sep;
				s = s + tag_open + "17" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsLong( context.getResources().getString( R.string.C3_int_HND ))) + tag_close + "17" + param_sep;
				s = s + tag_open + "18" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsString( context.getResources().getString( R.string.C3_text_employees ))) + tag_close + "18" + param_sep;
				// Tag 19 holds C2_long_ID; saveParsedEntries turns an unparsable value for this
				// tag into -1 instead of failing.
				s = s + tag_open + "19" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsLong( context.getResources().getString( R.string.C2_long_ID ))) + tag_close + "19" + param_sep;
				s = s + tag_open + "20" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsString( context.getResources().getString( R.string.C3_text_solltext ))) + tag_close + "20" + param_sep;
				// Tags 21 and 22 carry the A21 and A22 long columns, which getEntryValues also
				// fills.
				s = s + tag_open + "21" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsLong( context.getResources().getString( R.string.C3_long_A21 ))) + tag_close + "21" + param_sep;
				s = s + tag_open + "22" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsLong( context.getResources().getString( R.string.C3_long_A22 ))) + tag_close + "22" + param_sep;
				s = s + tag_open + "23" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsInteger( context.getResources().getString( R.string.C3_int_A8_duration ))) + tag_close + "23" + param_sep;
				s = s + tag_open + "24" + param_sep + BackupUtils.encodeBase64("" + C3.getValues().getAsInteger( context.getResources().getString( R.string.C3_int_A9_duration ))) + tag_close + "24" + param_sep;
				// The entries delimiter closes the current entry.
				s = s + entries_Delimiter;

				// The index i always equals the list size, so add(i, s) appends.
				entries.add( i, s ); i++;
				// The loop ends after the last row, so the reset to "" runs only when another row
				// follows.
				if ( ! cursor.moveToNext()) break; s = "";
			}
		} else entries = null;
		if (cursor != null) cursor.close();
		return entries;
	}

	/**
	 * Loads all listed columns of one row by its C3_lng_ID into ContentValues keyed by column
	 * name, or returns null when no row has that ID.
	 */
	public static ContentValues getEntryValues( long ID, Context context, DatabaseHelper database )
	{
		ContentValues cv = new ContentValues();
		String TABLE_NAME = context.getResources().getString( R.string.C3 );
		// "*" fetches every column, though only the ones put below end up in the result.
		String[] columns = new String[] { "*" };

		// The ID is passed as a bound argument, not concatenated into the SQL.
		String selection = context.getResources().getString( R.string.C3_lng_ID) + " = ?";
		String[] selectionArgs = new String[]{ "" + ID };

		SQLiteDatabase sql_database = database.getWritableDatabase();
		Cursor cursor = sql_database.query( TABLE_NAME, columns, selection, selectionArgs, null, null, null, null );

		// Only the first matching row is read, and both a null cursor and an empty result give a
		// null return.
		if (cursor != null  &&  cursor.moveToFirst()) {

			// Number columns are read with getInt or getLong and text columns with getString, so
			// SQL NULL numbers arrive as 0 and NULL text as null.
			cv.put( context.getResources().getString( R.string.C3_int_date_hro ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_date_hro ))));
			cv.put( context.getResources().getString( R.string.C3_int_date_min ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_date_min ))));
			cv.put( context.getResources().getString( R.string.C3_text_name ),  cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.C3_text_name ))));
			cv.put( context.getResources().getString( R.string.C3_int_A2_year ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A2_year ))));
			cv.put( context.getResources().getString( R.string.C3_int_A3_month ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A3_month ))));
			cv.put( context.getResources().getString( R.string.C3_int_A4_day ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A4_day ))));
			cv.put( context.getResources().getString( R.string.C3_int_A6_hour ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A6_hour ))));
			cv.put( context.getResources().getString( R.string.C3_int_A7_minute ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A7_minute ))));
			cv.put( context.getResources().getString( R.string.C3_int_A8_duration ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A8_duration ))));
			cv.put( context.getResources().getString( R.string.C3_int_A9_duration ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A9_duration ))));
			cv.put( context.getResources().getString( R.string.C3_int_A5 ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A5 ))));
			cv.put( context.getResources().getString( R.string.C3_int_status ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_status ))));
			cv.put( context.getResources().getString( R.string.C3_text_items ),  cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.C3_text_items ))));
			cv.put( context.getResources().getString( R.string.C3_text_words ),  cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.C3_text_words ))));
			cv.put( context.getResources().getString( R.string.C18_long_ID ),  cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.C18_long_ID ))));
			cv.put( context.getResources().getString( R.string.C3_int_SMS ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_SMS ))));
			cv.put( context.getResources().getString( R.string.C3_int_Alm1_M ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_Alm1_M ))));
			cv.put( context.getResources().getString( R.string.C3_int_Alm2_M ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_Alm2_M ))));
			cv.put( context.getResources().getString( R.string.C3_text_additem ),  cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.C3_text_additem ))));
			cv.put( context.getResources().getString( R.string.C3_int_HND ),  cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_HND ))));
			cv.put( context.getResources().getString( R.string.C3_text_employees ),  cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.C3_text_employees ))));
			cv.put( context.getResources().getString( R.string.C2_long_ID ),  cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.C2_long_ID ))));
			cv.put( context.getResources().getString( R.string.C3_text_solltext ),  cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.C3_text_solltext ))));
			cv.put( context.getResources().getString( R.string.C3_long_A21 ),  cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.C3_long_A21 ))));
			cv.put( context.getResources().getString( R.string.C3_long_A22 ),  cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.C3_long_A22 ))));

		} else cv = null;
		if (cursor != null) cursor.close();
		return cv;
	}

	/**
	 * Builds the reminder list: one ContentValues for each alarm slot of each qualifying row whose
	 * reminder time is more than 1000 ms in the future. REM_FLAG holds 0 for the first alarm mode
	 * and 1 for the second, REM_ALARM holds the time in ms, REM_UID holds the row ID and REM_SMS
	 * holds 0.
	 */
	public static ArrayList buildReminderValues( Context context, DatabaseHelper database )
	{
		ArrayList ReminderValues = new ArrayList();

		String TABLE_NAME = context.getResources().getString( R.string.C3 );

		String[] columns = new String[] { "" + context.getResources().getString( R.string.C3_lng_ID )
			,context.getResources().getString( R.string.C3_int_A2_year )
			,context.getResources().getString( R.string.C3_int_A3_month )
			,context.getResources().getString( R.string.C3_int_A4_day )
			,context.getResources().getString( R.string.C3_int_A6_hour )
			,context.getResources().getString( R.string.C3_int_A7_minute )
			,context.getResources().getString( R.string.C3_int_status )
			,context.getResources().getString( R.string.C3_int_Alm1_M )
			,context.getResources().getString( R.string.C3_int_Alm2_M ) };
		// The row filter is the one in hasPendingAlarm except that it uses a strict '>', so an
		// appointment at exactly the start of the current day is left out here but included there.
		String selection = context.getResources().getString( R.string.C3_int_status ) +" <> ?  AND ( "
				+ context.getResources().getString( R.string.C3_int_Alm1_M ) +" <> ? OR "
				+ context.getResources().getString( R.string.C3_int_Alm2_M ) +" <> ?  ) AND ( "
				+ "strftime('%Y-%m-%d %H:%M:%S', " + context.getResources().getString( R.string.C3_int_A2_year ) + "||'-'||substr('0' || (" + context.getResources().getString( R.string.C3_int_A3_month ) + "+1), -2) ||'-'||substr('0' || (" + context.getResources().getString( R.string.C3_int_A4_day ) + "), -2) "
					+ " ||' '||substr('0' || (" + context.getResources().getString( R.string.C3_int_A6_hour ) + "), -2) "
					+ " ||':'||substr('0' || (" + context.getResources().getString( R.string.C3_int_A7_minute ) + "), -2) "
					+ " ||':'||'00', '-0 day' ) > DATETIME('now', 'start of day')" // Termine ab heute
				+ " )";
		// The arguments are the ACTIV status integer and "-1" for each alarm-mode test, in
		// placeholder order.
		String[] selectionArgs = new String[] { context.getResources().getInteger( R.integer.C3_INT_STATUS_ACTIV) +"", "-1", "-1" };
		// Rows come back in appointment order, so the list is sorted by appointment time, not by
		// reminder time; a day-before reminder for a later appointment can come after a same-day
		// one.
		String orderBy = context.getResources().getString( R.string.C3_int_A2_year) + "," 
			+ context.getResources().getString( R.string.C3_int_A3_month) +"," 
			+ context.getResources().getString( R.string.C3_int_A4_day) +"," 
			+ context.getResources().getString( R.string.C3_int_A6_hour) +"," 
			+ context.getResources().getString( R.string.C3_int_A7_minute);

		SQLiteDatabase sql_database = database.getWritableDatabase();
		Cursor cursor = sql_database.query( TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy, null );

		if (cursor != null  &&  cursor.moveToFirst()) {

			// The Calendar is created only when there are rows, and it is reset for each row
			// below.
			Calendar calendar = Calendar.getInstance();
			calendar.set( Calendar.SECOND, 0) ; // Setzt Pruefbasis auf aktuellen Zeitpunkt
			calendar.set( Calendar.MILLISECOND, 0 );

			int i = 0;
			// One instant is used for every row, so the 1000 ms margin is measured from the same
			// point for the whole list.
			long time = System.currentTimeMillis();
			do	{
				Long UID = new Long( cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.C3_lng_ID )))  );
				// The stored month is zero-based and is passed straight to Calendar.set.
				calendar.set( cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A2_year ))), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A3_month ))), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A4_day ))), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A6_hour ))), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A7_minute ))));
				calendar.set( Calendar.SECOND, 0) ; // Setzt Pruefbasis auf aktuellen Termin
				calendar.set( Calendar.MILLISECOND, 0 );

				// The appointment time is kept so the Calendar can be reset after the first
				// alarmTimeFor call moves it.
				long entrytime = calendar.getTimeInMillis();

				// Mode -1 returns 0 and is never added; a mode outside 1 to 10 gives the
				// appointment time itself, which is added if it is still in the future.
				long alarmtime = alarmTimeFor( calendar, cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_Alm1_M))));
				// Example: now is 09:00:00.500, the appointment is at 10:00 and the mode is 4, so
				// the alarm is exactly 09:00:00.000, which is not more than 1000 ms ahead, and no
				// reminder is added.
				if (alarmtime > time + 1000) {

					ContentValues cv = new ContentValues();

					cv.put( context.getString( R.string.REM_UID), UID );
					// REM_FLAG 0 tells which alarm column produced this reminder.
					cv.put( context.getString( R.string.REM_FLAG), 0 );
					cv.put( context.getString( R.string.REM_ALARM), alarmtime );
					// REM_SMS always starts at 0L here.
					cv.put( context.getString( R.string.REM_SMS), 0L );

					// i follows the list size, so add(i, cv) appends.
					ReminderValues.add( i, cv); i++;
				}

				// Resetting to the saved appointment time keeps the second mode from being
				// computed off the first reminder time.
				calendar.setTimeInMillis( entrytime );
				alarmtime = alarmTimeFor( calendar, cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_Alm2_M))));
				if (alarmtime > time + 1000) {

					ContentValues cv = new ContentValues();
					cv.put( context.getString( R.string.REM_UID), UID );
					// REM_FLAG 1 marks a reminder from the second alarm column; the same row can
					// produce two entries, one for each flag.
					cv.put( context.getString( R.string.REM_FLAG), 1 );
					cv.put( context.getString( R.string.REM_ALARM), alarmtime );
					cv.put( context.getString( R.string.REM_SMS), 0L );

					ReminderValues.add( i, cv); i++;
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
		return ReminderValues;
	}

	/**
	 * Returns RecordEntry objects for every row whose status is not ACTIV and whose date falls
	 * between the dates of the two ms bounds, both inclusive, ordered by date and time; no match
	 * gives an empty list, not null.
	 */
	public static ArrayList getEntriesInRange(Context context, DatabaseHelper database, long rangeStart, long rangeEnd)
	{
		ArrayList list = new ArrayList();

		String TABLE_NAME = context.getResources().getString( R.string.C3 );
		String[] columns = new String[] { "*" };

		// -1 opens the lower bound at epoch 0.
		if (rangeStart == -1) rangeStart = 0;
		// -1 for the upper bound is replaced by this large fixed ms value, so in practice no row
		// date is above it.
		if (rangeEnd == -1) rangeEnd = 67092816972922L;

		// Only the date part is compared: the stored parts become 'YYYY-MM-DD', and each bound is
		// converted from seconds (ms/1000, with integer division in SQLite) to a local-time date.
		// An entry in the morning of the start day is therefore still included even when
		// rangeStart lies in the afternoon. The bounds are concatenated as numbers, not bound as
		// arguments.
		String selection = context.getResources().getString( R.string.C3_int_status ) + " <> ?  AND strftime('%Y-%m-%d', " + context.getString( R.string.C3_int_A2_year ) + "||'-'||substr('0' || (" + context.getString( R.string.C3_int_A3_month ) + "+1), -2) ||'-'||substr('0' || (" + context.getString( R.string.C3_int_A4_day ) + "), -2),  '-0 day' )  >= DATE( "+ rangeStart +"/1000,'unixepoch','localtime') "
				+ " AND strftime('%Y-%m-%d', " + context.getString( R.string.C3_int_A2_year ) + "||'-'||substr('0' || (" + context.getString( R.string.C3_int_A3_month ) + "+1), -2) ||'-'||substr('0' || (" + context.getString( R.string.C3_int_A4_day ) + "), -2),  '-0 day' )  <= DATE( "+ rangeEnd +"/1000,'unixepoch','localtime') ";

		// The single placeholder, the status test, gets the ACTIV integer.
		String[] selectionArgs = new String[]{ "" + context.getResources().getInteger( R.integer.C3_INT_STATUS_ACTIV) };
		String orderBy = context.getResources().getString( R.string.C3_int_A2_year) + "," + context.getResources().getString( R.string.C3_int_A3_month) +"," + context.getResources().getString( R.string.C3_int_A4_day) +"," + context.getResources().getString( R.string.C3_int_A6_hour) +"," + context.getResources().getString( R.string.C3_int_A7_minute);

		SQLiteDatabase sql_database = database.getWritableDatabase();
		Cursor cursor = sql_database.query( TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy, null );

		if (cursor != null  &&  cursor.moveToFirst()) {
			int i = 0;
			// The loop runs until moveToNext fails and builds a fresh ContentValues for each row,
			// so entries never share values.
			while (true) {
				Long id = new Long( cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.C3_lng_ID )))  );

				ContentValues contentValues = new ContentValues();
				contentValues.put( context.getResources().getString( R.string.C3_int_date_hro ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_date_hro ) )));
				contentValues.put( context.getResources().getString( R.string.C3_int_date_min ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_date_min ) )));
				contentValues.put( context.getResources().getString( R.string.C3_text_name ),  cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.C3_text_name ) )));
				contentValues.put( context.getResources().getString( R.string.C3_int_A2_year ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A2_year ) )));
				contentValues.put( context.getResources().getString( R.string.C3_int_A3_month ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A3_month ) )));
				contentValues.put( context.getResources().getString( R.string.C3_int_A4_day ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A4_day ) )));
				contentValues.put( context.getResources().getString( R.string.C3_int_A6_hour ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A6_hour ) )));
				contentValues.put( context.getResources().getString( R.string.C3_int_A7_minute ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A7_minute ) )));
				contentValues.put( context.getResources().getString( R.string.C3_int_A8_duration ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A8_duration ) )));
				contentValues.put( context.getResources().getString( R.string.C3_int_A9_duration ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A9_duration ) )));
				contentValues.put( context.getResources().getString( R.string.C3_int_A5 ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A5 ) )));
				contentValues.put( context.getResources().getString( R.string.C3_int_status ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_status ) )));
				contentValues.put( context.getResources().getString( R.string.C3_text_items ),  cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.C3_text_items ) )));
				contentValues.put( context.getResources().getString( R.string.C3_text_words ),  cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.C3_text_words ) )));
				contentValues.put( context.getResources().getString( R.string.C18_long_ID ),  cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.C18_long_ID ) )));
				contentValues.put( context.getResources().getString( R.string.C3_int_SMS ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_SMS ) )));
				contentValues.put( context.getResources().getString( R.string.C3_int_Alm1_M ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_Alm1_M ) )));
				contentValues.put( context.getResources().getString( R.string.C3_int_Alm2_M ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_Alm2_M ) )));
				contentValues.put( context.getResources().getString( R.string.C3_text_additem ),  cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.C3_text_additem ) )));
				contentValues.put( context.getResources().getString( R.string.C3_int_HND ),  cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_HND ) )));
				contentValues.put( context.getResources().getString( R.string.C3_text_employees ),  cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.C3_text_employees ) )));
				contentValues.put( context.getResources().getString( R.string.C2_long_ID ),  cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.C2_long_ID ) )));
				contentValues.put( context.getResources().getString( R.string.C3_text_solltext ),  cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.C3_text_solltext ) )));
				contentValues.put( context.getResources().getString( R.string.C3_long_A21 ),  cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.C3_long_A21 ) )));
				contentValues.put( context.getResources().getString( R.string.C3_long_A22 ),  cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.C3_long_A22 ) )));

				// RecordEntry pairs the row ID with its values.
				RecordEntry C3 = new RecordEntry( id, contentValues );

				list.add( i, C3); i++;
				if ( ! cursor.moveToNext()) break;
			}
		}
		if (cursor != null) cursor.close();
		return list;
	}

	/**
	 * Like getEntriesInRange, but it keeps only rows whose status equals OPEN and loads just the
	 * date and time columns, which is enough for listing and ordering entries by date.
	 */
	public static ArrayList getEntryIdsInRange( Context context, DatabaseHelper database, long startBegin, long startEnd )
	{
		ArrayList list = new ArrayList();

		String TABLE_NAME = context.getResources().getString( R.string.C3 );
		String[] columns = new String[] { context.getString( R.string.C3_lng_ID ), context.getString( R.string.C3_int_status ), context.getString( R.string.C3_int_A2_year ), context.getString( R.string.C3_int_A3_month ), context.getString( R.string.C3_int_A4_day ), context.getString( R.string.C3_int_A6_hour ), context.getString( R.string.C3_int_A7_minute ) };

		// -1 is replaced here the same way as in getEntriesInRange.
		if (startBegin == -1) startBegin = 0;
		if (startEnd == -1) startEnd = 67092816972922L;

		// The same date-only comparison as getEntriesInRange applies, with both bounds inclusive
		// and converted to local dates.
		String selection = context.getResources().getString( R.string.C3_int_status ) + " = ?  AND strftime('%Y-%m-%d', " + context.getString( R.string.C3_int_A2_year ) + "||'-'||substr('0' || (" + context.getString( R.string.C3_int_A3_month ) + "+1), -2) ||'-'||substr('0' || (" + context.getString( R.string.C3_int_A4_day ) + "), -2),  '-0 day' )  >= DATE( "+ startBegin +"/1000,'unixepoch','localtime') "
				+ " AND strftime('%Y-%m-%d', " + context.getString( R.string.C3_int_A2_year ) + "||'-'||substr('0' || (" + context.getString( R.string.C3_int_A3_month ) + "+1), -2) ||'-'||substr('0' || (" + context.getString( R.string.C3_int_A4_day ) + "), -2),  '-0 day' )  <= DATE( "+ startEnd +"/1000,'unixepoch','localtime') ";

		// Here the status must equal OPEN, the opposite form of the '<> ACTIV' test in
		// getEntriesInRange.
		String[] selectionArgs = new String[]{ "" + context.getResources().getInteger( R.integer.C3_INT_STATUS_OPEN) };
		String orderBy = context.getResources().getString( R.string.C3_int_A2_year) + "," + context.getResources().getString( R.string.C3_int_A3_month) +"," + context.getResources().getString( R.string.C3_int_A4_day) +"," + context.getResources().getString( R.string.C3_int_A6_hour) +"," + context.getResources().getString( R.string.C3_int_A7_minute);

		SQLiteDatabase sql_database = database.getWritableDatabase();
		Cursor cursor = sql_database.query( TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy, null );

		if (cursor != null  &&  cursor.moveToFirst()) {
			int i = 0;
			while (true) {
				Long id = new Long( cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.C3_lng_ID )))  );

				ContentValues contentValues = new ContentValues();
				// Only the date and time are put into the values; ID, status and everything else
				// are either held by RecordEntry or not loaded.
				contentValues.put( context.getResources().getString( R.string.C3_int_A2_year ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A2_year ) )));
				contentValues.put( context.getResources().getString( R.string.C3_int_A3_month ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A3_month ) )));
				contentValues.put( context.getResources().getString( R.string.C3_int_A4_day ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A4_day ) )));
				contentValues.put( context.getResources().getString( R.string.C3_int_A6_hour ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A6_hour ) )));
				contentValues.put( context.getResources().getString( R.string.C3_int_A7_minute ),  cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A7_minute ) )));

				RecordEntry C3 = new RecordEntry( id, contentValues );

				list.add( i, C3); i++;
				if ( ! cursor.moveToNext()) break;
			}
		}
		if (cursor != null) cursor.close();
		return list;
	}	
	
	/**
	 * Lists calendar items of non-ACTIV rows dated between the dates of startBegin and startEnd,
	 * inclusive, narrowed by the grouping mode. BY_GROUP matches C18_long_ID and BY_EMPLOYEE
	 * matches C2_long_ID with objectUID. BY_USER needs objectUID in the row's employee list, and
	 * BY_TEXT runs a LIKE search over the items and/or words text. Each hit becomes an
	 * AppointmentItem with the row ID, its start in ms and the color mapped from its C18_long_ID.
	 */
	public static ArrayList searchEntries( Context context, DatabaseHelper database, GroupingMode mode, String searchpattern, long objectUID, long startBegin, long startEnd )
	{
		ArrayList calendaritems = new ArrayList();
		Calendar entrytime = Calendar.getInstance();
		Calendar starttime = Calendar.getInstance();
		Calendar endtime = Calendar.getInstance();
		// Only YEAR, MONTH and DAY_OF_MONTH of these Calendars are used below, in local time, so
		// clearing the seconds does not change the filter.
		starttime.setTimeInMillis( startBegin );
		starttime.set( Calendar.SECOND, 0);
		endtime.setTimeInMillis( startEnd );
		endtime.set( Calendar.SECOND, 0);

		// The color map is looked up by C18_long_ID for each result row.
		HashMap objectcolors = AppointmentColorMapper.getColorMap( context, database );

		SharedPreferences sharedPreferences = context.getSharedPreferences( context.getPackageName(), Context.MODE_PRIVATE );
		// Both search switches default to true when they were never stored; they only matter in
		// BY_TEXT mode.
		boolean SearchItems = sharedPreferences.getBoolean( context.getString( R.string.Snapshot_searchtext ), true );
		boolean SearchWords = sharedPreferences.getBoolean( context.getString( R.string.Snapshot_searchaddtext ), true );

		String TABLE_NAME = context.getString( R.string.C3 );
		// The employees column is fetched for the BY_USER check done in Java.
		String[] columns = new String[]{ "_id", context.getString( R.string.C2_long_ID ), context.getString( R.string.C3_int_A2_year ), context.getString( R.string.C3_int_A3_month ), context.getString( R.string.C3_int_A4_day ), context.getString( R.string.C3_int_A6_hour ), context.getString( R.string.C3_int_A7_minute ), context.getString( R.string.C3_int_A8_duration ), context.getString( R.string.C3_int_A9_duration ), context.getString( R.string.C18_long_ID ), context.getString( R.string.C3_int_status ), context.getString( R.string.C3_text_items ), context.getString( R.string.C3_text_words ), context.getString( R.string.C3_int_A5 ), context.getString( R.string.C3_text_employees ) };

		// Both sides are built as 'YYYY-MM-DD' with the month + 1, and BETWEEN includes both ends,
		// so a one-day range with the same start and end date works.
		String selection = context.getString( R.string.C3_int_status ) + " <> ?  "
				+ "AND ( strftime('%Y-%m-%d', " + context.getString( R.string.C3_int_A2_year ) 
				+ "||'-'||substr('0' || (" + context.getString( R.string.C3_int_A3_month ) 
				+ "+1), -2) "
				+ "||'-'||substr('0' || (" + context.getString( R.string.C3_int_A4_day ) + "), -2), "
				+ " '-0 day' ) BETWEEN strftime('%Y-%m-%d', "+ starttime.get( Calendar.YEAR ) +"||'-'||substr('0' || ("+ starttime.get( Calendar.MONTH ) +"+1), -2) ||'-'||substr('0' || ("+ starttime.get( Calendar.DAY_OF_MONTH ) +"), -2),  '-0 day' )"
				+ " AND strftime('%Y-%m-%d', "+ endtime.get( Calendar.YEAR ) +"||'-'||substr('0' || ("+ endtime.get( Calendar.MONTH ) +"+1), -2) ||'-'||substr('0' || ("+ endtime.get( Calendar.DAY_OF_MONTH ) +"), -2),  '-0 day' )"
				+ " )";

		// Args stay null for any mode not handled below, including a null mode, and the method
		// then returns an empty list without querying.
		String[] selectionArgs = null;
		// The group filter is added to the SQL, with objectUID as the second argument.
		if(  mode == GroupingMode.BY_GROUP    ) {

			selection = selection + " AND " + context.getString( R.string.C18_long_ID ) + " = ?";
			selectionArgs = new String[]{ context.getResources().getInteger( R.integer.C3_INT_STATUS_ACTIV) + "", objectUID + "" };
		}
		else if(  mode == GroupingMode.BY_EMPLOYEE ) {

			// The employee filter tests the single C2_long_ID column.
			selection = selection + " AND " + context.getString( R.string.C2_long_ID) + " = ?";
			selectionArgs = new String[]{ context.getResources().getInteger( R.integer.C3_INT_STATUS_ACTIV) + "", objectUID + "" };
		}
		else if( mode == GroupingMode.BY_USER     ) {

			// BY_USER adds no SQL filter; membership in the comma-separated employee list is
			// checked per row in the loop.
			selectionArgs = new String[]{ context.getResources().getInteger( R.integer.C3_INT_STATUS_ACTIV) + "" };
		}
		else if(  mode == GroupingMode.BY_TEXT      ) {

			// With both text switches off there is nothing to search in, so the result is empty.
			if ( ! SearchItems  && ! SearchWords) return calendaritems;

			selection = selection + " AND ";
			boolean next = false;
			// If both switches are on, the columns are joined with SQLite's || operator and
			// searched as one string, so a match may span the end of items and the start of words.
			if (SearchItems) { next = true; selection = selection + context.getString( R.string.C3_text_items );}
			if (SearchWords) { if (next) selection = selection + "||"; next = true; selection = selection + context.getString( R.string.C3_text_words ); }
			// Suchtext als Parameter, nicht im SQL-Text
			if (next) selection = selection + " LIKE ? ESCAPE '\\'";

			// The pattern is wrapped in % wildcards; % and _ inside searchpattern still act as
			// wildcards unless the caller escapes them with a backslash, which the ESCAPE clause
			// makes the escape character.
			selectionArgs = new String[]{ context.getResources().getInteger( R.integer.C3_INT_STATUS_ACTIV) + "", "%" + searchpattern + "%" };
		}
		// This guard catches modes that set no arguments.
		if (selectionArgs == null) return calendaritems;

		String orderBy = context.getString( R.string.C3_int_A2_year) + "," + context.getString( R.string.C3_int_A3_month) +"," + context.getString( R.string.C3_int_A4_day) +"," + context.getString( R.string.C3_int_A6_hour) +"," + context.getString( R.string.C3_int_A7_minute);

		// A readable database is enough here because this method only queries.
		SQLiteDatabase sql_database = database.getReadableDatabase();
		Cursor cursor = sql_database.query( TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy, null );

		if (cursor != null  &&  cursor.moveToFirst()) {
			do	{
				long entryUID = cursor.getLong( cursor.getColumnIndex( "_id" ));
				// parseIdList drops -1 and unparsable parts, and a null column yields an empty
				// list.
				ArrayList employees = ScheduleDao.parseIdList( cursor.getString( cursor.getColumnIndex( context.getString( R.string.C3_text_employees ))));
				// For modes other than BY_USER every row passes; for BY_USER the long objectUID is
				// boxed to Long, and contains matches the Long values from parseIdList.
				if ( mode != GroupingMode.BY_USER  || employees.contains( objectUID ) ) 
				   {
					// The zero-based month goes straight into Calendar.set, and seconds are
					// cleared on the next line.
					entrytime.set( cursor.getInt( cursor.getColumnIndex( context.getString( R.string.C3_int_A2_year ))), cursor.getInt( cursor.getColumnIndex( context.getString( R.string.C3_int_A3_month ))), cursor.getInt( cursor.getColumnIndex( context.getString( R.string.C3_int_A4_day ))), cursor.getInt( cursor.getColumnIndex( context.getString( R.string.C3_int_A6_hour ))), cursor.getInt( cursor.getColumnIndex( context.getString( R.string.C3_int_A7_minute ))));
					entrytime.set( Calendar.SECOND, 0);

					long entrytimeinmillis = entrytime.getTimeInMillis();
					long objectUID2 = cursor.getLong( cursor.getColumnIndex( context.getString( R.string.C18_long_ID )));
					// The map value is cast to Integer and unboxed to an int color.
					int entrycolor = (Integer)objectcolors.get( objectUID2 );

					// Both text fields of the item are left empty.
					AppointmentItem item = new AppointmentItem( entryUID, entrytimeinmillis, entrycolor, "", "" );
					calendaritems.add( item );
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null) cursor.close();

		return calendaritems;		
	}	
	
	/**
	 * Collects the display names and ANR values of the employees listed on the OPEN rows of one
	 * date, optionally only rows of one C2_long_ID, with each ANR appearing only once across all
	 * rows.
	 */
	public static NameLists getEmployeeNames( Context context, DatabaseHelper database, int year, int month, int day, long UID )
	{
		String TABLE_NAME = context.getResources().getString( R.string.C3 );
		String whereClause1 = context.getResources().getString( R.string.C3_int_status ) +" = ? AND "
			+ context.getResources().getString( R.string.C3_int_A2_year ) +" = ? AND "
			+ context.getResources().getString( R.string.C3_int_A3_month ) +" = ? AND "
			+ context.getResources().getString( R.string.C3_int_A4_day ) +" = ? ";
		// The argument order matches the placeholders: status, year, month, day, and then UID when
		// it is added.
		String[] whereArgs1 = new String[] { context.getResources().getInteger( R.integer.C3_INT_STATUS_OPEN ) +"", year +"", month +"", day +"" };
		
		if (UID != -1) {

			whereClause1 = whereClause1 + " AND "
				+ context.getResources().getString( R.string.C2_long_ID ) +" = ? ";
			whereArgs1 = new String[] { context.getResources().getInteger( R.integer.C3_INT_STATUS_OPEN ) +"", year +"", month +"", day +"", UID +"" };
		}

		// Only the employees column is read, since names come from ContactDao.
		String [] selectFields = new String [] { context.getResources().getString( R.string.C3_text_employees )};
		
		// The three lists are filled in step at the same index i, so names.get(k), ANRs.get(k) and
		// tags.get(k) belong to the same employee.
		ArrayList ANRs = new ArrayList();
		ArrayList names = new ArrayList();
		ArrayList tags = new ArrayList();
		SQLiteDatabase sql_database = database.getWritableDatabase();
		Cursor cursor = sql_database.query( TABLE_NAME, selectFields, whereClause1, whereArgs1, null, null, null, null );
		if (cursor != null  &&  cursor.moveToFirst()) {
			int i = 0;
			do	{
				ContentValues cv = null;
				String item = "";
				String items = cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.C3_text_employees )));
				// Rows with a null or empty employee list are skipped.
				if (items != null  &&  items.isEmpty() == false) {

					ArrayList employees = parseIdList( items );
					Iterator iterator = employees.iterator();
					while ( iterator.hasNext() ) {

						Long emp = (Long)iterator.next();
						// Each listed employee ID costs one contact lookup, even for an ID already
						// seen on an earlier row.
						cv = ContactDao.getContact(emp, context, database);
						// Contacts that are missing, empty or have an empty ANR are skipped; the
						// ANRs.contains check removes an employee listed on several rows, or twice
						// on one row.
						if ( cv != null  &&  cv.size() != 0
							&&  cv.getAsString( context.getResources().getString( R.string.C1_text_ANR )).isEmpty() == false
							&&  ANRs.contains( cv.getAsString( context.getResources().getString( R.string.C1_text_ANR )) ) == false) {

							item = "";
							String anrac = cv.getAsString( context.getResources().getString( R.string.C1_text_academicdegree ));
							// A non-empty academic degree is put before the name with a space, so
							// degree "Dr." and name "Smith" give "Dr. Smith".
							if (anrac != null  &&  anrac.isEmpty() == false) item = item + anrac + " ";
							item = item + cv.getAsString( context.getResources().getString( R.string.C1_Text_employeename ));
							ANRs.add(i, cv.getAsString( context.getResources().getString( R.string.C1_text_ANR )));
							names.add(i, item);
							// Every tag is an empty string; the list only keeps the three lists
							// the same length.
							tags.add(i, "");
							i++;
						}
					}
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
		
		// NameLists takes names, ANRs and tags in this order.
		return new NameLists( names, ANRs, tags);
		
	}				

	/**
	 * Returns RecordEntry objects for the OPEN rows of one date, optionally of one C2_long_ID,
	 * with date, time, both durations, A5, employees and C2_long_ID filled in; no match gives an
	 * empty list.
	 */
	public static ArrayList getEntriesList( Context context, DatabaseHelper database, int year, int month, int day, long UID )
	{
		ArrayList Entries = new ArrayList();

		String TABLE_NAME = context.getResources().getString( R.string.C3 );
		String whereClause1 = context.getResources().getString( R.string.C3_int_status ) +" = ? AND "
			+ context.getResources().getString( R.string.C3_int_A2_year ) +" = ? AND "
			+ context.getResources().getString( R.string.C3_int_A3_month ) +" = ? AND "
			+ context.getResources().getString( R.string.C3_int_A4_day ) +" = ? ";
		// The status placeholder comes first, then the date parts, as in the other single-date
		// methods.
		String[] whereArgs1 = new String[] { context.getResources().getInteger( R.integer.C3_INT_STATUS_OPEN ) +"", year +"", month +"", day +"" };
		if (UID != -1) {

			whereClause1 = whereClause1 + " AND "
				+ context.getResources().getString( R.string.C2_long_ID ) +" = ? ";
			whereArgs1 = new String[] { context.getResources().getInteger( R.integer.C3_INT_STATUS_OPEN ) +"", year +"", month +"", day +"", UID +"" };
		}

		String [] selectFields = new String [] { context.getResources().getString( R.string.C3_lng_ID ),
				context.getResources().getString( R.string.C3_int_A2_year),
				context.getResources().getString( R.string.C3_int_A3_month),
				context.getResources().getString( R.string.C3_int_A4_day),
				context.getResources().getString( R.string.C3_int_A6_hour),
				context.getResources().getString( R.string.C3_int_A7_minute),
				context.getResources().getString( R.string.C3_int_A8_duration),
				context.getResources().getString( R.string.C3_int_A9_duration),
				context.getResources().getString( R.string.C3_int_A5),
				context.getResources().getString( R.string.C3_text_employees),
				context.getResources().getString( R.string.C2_long_ID)};

		// No ORDER BY is given, so the order of the list is whatever SQLite returns.
		SQLiteDatabase sql_database = database.getWritableDatabase();
		Cursor cursor = sql_database.query( TABLE_NAME, selectFields, whereClause1, whereArgs1, null, null, null, null );
		if (cursor != null  &&  cursor.moveToFirst()) {
			int i = 0;
			while (true) {
				Long id = new Long( cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.C3_lng_ID )))  );

				ContentValues cv = new ContentValues();
				cv.put( context.getResources().getString( R.string.C3_int_A2_year), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A2_year )) ) );
				cv.put( context.getResources().getString( R.string.C3_int_A3_month), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A3_month )) ));
				cv.put( context.getResources().getString( R.string.C3_int_A4_day), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A4_day )) ));
				cv.put( context.getResources().getString( R.string.C3_int_A6_hour), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A6_hour )) ));
				cv.put( context.getResources().getString( R.string.C3_int_A7_minute), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A7_minute )) ));
				cv.put( context.getResources().getString( R.string.C3_int_A8_duration), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A8_duration )) ));
				cv.put( context.getResources().getString( R.string.C3_int_A9_duration), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A9_duration )) ));
				cv.put( context.getResources().getString( R.string.C3_int_A5), cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.C3_int_A5 )) ));
				cv.put( context.getResources().getString( R.string.C3_text_employees),  cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.C3_text_employees )) ));
				cv.put( context.getResources().getString( R.string.C2_long_ID),  cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.C2_long_ID ))) );

				RecordEntry C3 = new RecordEntry( id, cv );

				Entries.add( i, C3); i++;
				if ( ! cursor.moveToNext()) break;
			}
		}
		if (cursor != null) cursor.close();
		return Entries;
	}

	/**
	 * Inserts the values as a new row and returns its row ID, or -1 if getting the database or the
	 * insert throws.
	 */
	public static long insertEntry( ContentValues cv, Activity activity, DatabaseHelper database )
	{
		long id = 0;
		String TABLE_NAME = activity.getResources().getString( R.string.C3 );
		try{
			SQLiteDatabase sql_database = database.getWritableDatabase();
			id = sql_database.insertOrThrow( TABLE_NAME, null, cv);
		} 
		catch(Exception ex) {
			// Every exception becomes -1; the caller cannot tell the cause.
			return -1;
		}
		return id;
	}

	/**
	 * Rebuilds one row from the tag strings written by exportEntries and inserts it under the
	 * given UID as its C3_lng_ID. Each tag number maps to the same column as in the export, and
	 * the value is Base64-decoded and, for number columns, parsed. Any exception, apart from one
	 * in tag 19, is caught at the end, so that entry is skipped and nothing is inserted.
	 */
	public static void saveParsedEntries( Activity activity, DatabaseHelper database, long UID, String[] values, boolean restore )
	{
		ContentValues cv = new ContentValues();

		String tag_open = activity.getResources().getString( R.string.FILE_XML_Tag_open );
		String param_sep = activity.getResources().getString( R.string.FILE_XML_Tag_param_sep );

		try {
			// The row keeps the ID from the file instead of getting a new one.
			cv.put( activity.getResources().getString( R.string.C3_lng_ID ), UID );
			for (String value : values )
			{
				// The prefix includes param_sep right after the number, so the test for tag 1 does
				// not also match tags 10 to 19. The payload is everything after the first '>' in
				// the part, and a non-numeric payload, such as the text "null" that the export
				// writes for a null value, makes new Integer throw and ends the whole entry.
				if (value.startsWith( tag_open +"0"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_int_date_hro ), new Integer( BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) ) );
				else if (value.startsWith( tag_open +"1"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_int_date_min ), new Integer( BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) ) );
				else if (value.startsWith( tag_open +"2"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_text_name ), BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) );
				else if (value.startsWith( tag_open +"3"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_int_A2_year ), new Integer( BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) ) );
				else if (value.startsWith( tag_open +"4"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_int_A3_month ), new Integer( BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) ) );
				else if (value.startsWith( tag_open +"5"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_int_A4_day ), new Integer( BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) ) );
				else if (value.startsWith( tag_open +"6"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_int_A6_hour ), new Integer( BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) ) );
				else if (value.startsWith( tag_open +"7"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_int_A7_minute ), new Integer( BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) ) );
				else if (value.startsWith( tag_open +"8"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_int_A5 ), new Integer( BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) ) );
				else if (value.startsWith( tag_open +"9"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_int_status ), new Integer( BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) ) );
				else if (value.startsWith( tag_open +"10"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_text_items ), BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) );
				else if (value.startsWith( tag_open +"11"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_text_words ), BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) );
				else if (value.startsWith( tag_open +"12"+ param_sep )) cv.put( activity.getResources().getString( R.string.C18_long_ID ), new Long( BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) ) );
				else if (value.startsWith( tag_open +"13"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_int_SMS ), new Integer( BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) ) );
				else if (value.startsWith( tag_open +"14"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_int_Alm1_M ), new Integer( BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) ) );
				else if (value.startsWith( tag_open +"15"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_text_additem ), BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) );
				else if (value.startsWith( tag_open +"16"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_int_Alm2_M ), new Integer( BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) ) );
				else if (value.startsWith( tag_open +"17"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_int_HND ), new Long( BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) ) );
				else if (value.startsWith( tag_open +"18"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_text_employees ), BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) );
				else if (value.startsWith( tag_open +"19"+ param_sep )) {

					// Unlike the other number tags, tag 19 is parsed on its own, so a null or
					// unparsable value becomes -1 instead of aborting the entry.
					String tag19_value = BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) );
					long tag19_long = -1;
					if (tag19_value != null) {
						try { tag19_long = new Long( tag19_value); }
						catch (Exception e ) { tag19_long = -1; }
					}
					cv.put( activity.getResources().getString( R.string.C2_long_ID ), tag19_long );
				}
				else if (value.startsWith( tag_open +"20"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_text_solltext ), BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) );
				else if (value.startsWith( tag_open +"21"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_long_A21 ), new Long( BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) ) );
				else if (value.startsWith( tag_open +"22"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_long_A22 ), new Long( BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) ) );
				else if (value.startsWith( tag_open +"23"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_int_A8_duration ), new Integer( BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) ) );
				else if (value.startsWith( tag_open +"24"+ param_sep )) cv.put( activity.getResources().getString( R.string.C3_int_A9_duration ), new Integer( BackupUtils.decodeBase64( value.substring( value.indexOf( ">" ) + 1, value.length() ) ) ) );
			}
			// The returned ID is ignored, so a failed insert (-1) ends the method quietly; the
			// restore flag is not read anywhere here.
			ScheduleDao.insertEntry( cv, activity, database );
		}
		catch ( Exception e ) {e.printStackTrace();}

	}

	/**
	 * Returns true when no OPEN row exists on the given date, or, with UID other than -1, none for
	 * that C2_long_ID; the time of day is not considered.
	 */
	public static boolean isSlotEmpty(Context context, DatabaseHelper dbHandler, int year, int month, int day, long UID)
	{
		boolean isEmpty = false;
		String TABLE_NAME = context.getResources().getString( R.string.C3 );

		String whereClause1 = context.getResources().getString( R.string.C3_int_status ) +" = ? AND "
				+ context.getResources().getString( R.string.C3_int_A2_year ) +" = ? AND "
				+ context.getResources().getString( R.string.C3_int_A3_month ) +" = ? AND "
				+ context.getResources().getString( R.string.C3_int_A4_day ) +" = ? ";
		// The same status, year, month and day filter is used as in deleteEntries.
		String[] whereArgs1 = new String[] { context.getResources().getInteger( R.integer.C3_INT_STATUS_OPEN ) +"", year +"", month +"", day +"" };
		if (UID != -1) {

			whereClause1 = whereClause1 + " AND "
					+ context.getResources().getString( R.string.C2_long_ID ) +" = ? ";
			whereArgs1 = new String[] { context.getResources().getInteger( R.integer.C3_INT_STATUS_OPEN ) +"", year +"", month +"", day +"", UID +"" };
		}


		// Only the ID column is fetched because the rows are only counted.
		String [] selectFields = new String [] { context.getResources().getString( R.string.C3_lng_ID ) };

		// z counts the rows by walking the cursor; any count above zero means the date is taken.
		int z = 0;

		SQLiteDatabase sql_database = dbHandler.getWritableDatabase();
		Cursor cursor = sql_database.query( TABLE_NAME, selectFields, whereClause1, whereArgs1, null, null, null, null   );
		if (cursor != null  &&  cursor.moveToFirst()) {
			do	{
				z++;
			} while( cursor.moveToNext());
		} 
		if (cursor != null) cursor.close();

		// For example, two OPEN rows on that date give z = 2 and false, and none gives true.
		if (z == 0)
		{
			isEmpty = true;
		}
		return isEmpty;
	}

	/**
	 * Changes the date of the OPEN rows on the old date, optionally only those of one C2_long_ID,
	 * to the new date in place, keeping their IDs and all other columns. SmsNotifier is started
	 * with code 2 for the old date before the update and with code 1 for the new date after it.
	 */
	public static void updateEntry(Context context, DatabaseHelper database, int oldyear, int oldmonth, int oldday, int year, int month, int day, long UID)
	{
		String TABLE_NAME = context.getResources().getString( R.string.C3 );

		String whereClause1 = context.getResources().getString( R.string.C3_int_status ) +" = ? AND "
				+ context.getResources().getString( R.string.C3_int_A2_year ) +" = ? AND "
				+ context.getResources().getString( R.string.C3_int_A3_month ) +" = ? AND "
				+ context.getResources().getString( R.string.C3_int_A4_day ) +" = ? ";
		// The where arguments use the old date because the rows still carry it until the update
		// below.
		String[] whereArgs1 = new String[] { context.getResources().getInteger( R.integer.C3_INT_STATUS_OPEN ) +"", oldyear +"", oldmonth +"", oldday +"" };
		if (UID != -1) {

			whereClause1 = whereClause1 + " AND "
					+ context.getResources().getString( R.string.C2_long_ID ) +" = ? ";
			whereArgs1 = new String[] { context.getResources().getInteger( R.integer.C3_INT_STATUS_OPEN ) +"", oldyear +"", oldmonth +"", oldday +"", UID +"" };
		}

		// Only year, month and day change; hour and minute stay as they were.
		ContentValues cv = new ContentValues();
		cv.put( context.getResources().getString( R.string.C3_int_A2_year), year);
		cv.put( context.getResources().getString( R.string.C3_int_A3_month), month);
		cv.put( context.getResources().getString( R.string.C3_int_A4_day), day);

		// This runs while the rows still hold the old date, the same order deleteEntries uses
		// before its delete.
		SmsNotifier.startSmsServiceForRange(oldyear, oldmonth, oldday, 2, context, database, UID);

		SQLiteDatabase sql_database = database.getWritableDatabase();
		// The count of updated rows is not used.
		sql_database.update( TABLE_NAME, cv, whereClause1, whereArgs1 );

		// This runs after the update, when the rows already carry the new date.
		SmsNotifier.startSmsServiceForRange(year, month, day, 1, context, database, UID);
	}

	/**
	 * Updates the row with the given _id using the given values and always returns true, even if
	 * no row matched.
	 */
	public static boolean updateById( long ID, ContentValues cv, Context context, DatabaseHelper database )
	{
		String TABLE_NAME = context.getResources().getString( R.string.C3 );
		String whereClause1 = "_id = ?";
		String[] whereArgs1 = new String[]{ ID+"" };

		SQLiteDatabase sql_database = database.getWritableDatabase();
		sql_database.update( TABLE_NAME, cv, whereClause1,whereArgs1);

		return true;
	}

	/**
	 * Turns a comma-separated text into a list of Long values.
	 */
	public static ArrayList parseIdList( String text )
	{
		// Liefert Liste der lesbaren IDs ungleich -1, mit den anderen wird nicht gearbeitet
		ArrayList list = new ArrayList();
		list.clear();
		// A null text gives an empty list, never null.
		if (text == null) return list;
		if (text.trim().length() > 0) {

			// Only the whole text is trimmed, so " 3,-1,x,5 " gives [3, 5], while "3, 5" gives
			// [3], because Long.parseLong(" 5") throws and the catch drops it; duplicates are
			// kept.
			String[] split = text.trim().split(",");
			for (String s : split ) {
				try {
					if (Long.parseLong( s ) != -1) list.add(  Long.parseLong( s ) );
				} catch (Exception ex) {}
			}
		}
		return list;
	}

	/**
	 * Builds a summary of the services in a text such as "12:1:9.5,7:1": one description line per
	 * known service, then a line with the total duration and total price in brackets. The result
	 * holds this text under "txt" and the total price under "tot", and both stay at their defaults
	 * when no service is found.
	 */
	public static ContentValues getSummary( String text, Context context, DatabaseHelper database )
	{
		ContentValues cv = new ContentValues();
		// The defaults are set first, so an empty or fully unknown list still returns both keys.
		cv.put( "txt", "");
		cv.put( "tot", 0.0d );

		// parseEntryList keeps only records with an ID above 0.
		ArrayList ids = parseEntryList( text );
		double totalPrice = 0.0d;
		boolean havearticles = false;
		String summary = "";
		int sum_cape = 0;
		for (int i = 0; i < ids.size(); i++ )
		{
			// Services that ItemLookup does not find add nothing, not even a line.
			ContentValues c = ItemLookup.getItemValues(((ServiceSelection)ids.get(i)).getServiceId(), context, database);
			if (c != null  &&  c.size() != 0)
			{
				if ( ! summary.isEmpty()) summary = summary + "\n";
				summary = summary + c.getAsString( context.getResources().getString( R.string.C7_text_descr ));
				double price;
				// A price of -1.0 from the text means none was given, so the service's C7 site
				// price is used. Example: selections priced 10.0 and -1.0, with a site price of
				// 5.5 for the second, give a total of 15.5.
				if (((ServiceSelection)ids.get(i)).getPrice() != -1.0) price = ((ServiceSelection)ids.get(i)).getPrice(); else price = c.getAsDouble( context.getResources().getString( R.string.C7_fl_siteprice ));
				totalPrice += price;
				// C7_int_cape_min is added once per selection, and the sum is what TimeFormatter
				// formats below.
				sum_cape += c.getAsInteger( context.getResources().getString( R.string.C7_int_cape_min ));
				havearticles = true;
			}
		}
		if (havearticles)
		{
			// The bracketed line is added only when at least one service was found, so an empty
			// summary has no brackets.
			summary = summary + "\n" + " ( ";
			summary = summary + TimeFormatter.formatDuration( context, sum_cape);
			summary = summary + " / " + formatPrice( context, totalPrice );
			summary = summary + " )";
		}
		cv.put( "txt", summary);
		cv.put( "tot", totalPrice );
		return cv;
	}

	/**
	 * Formats a price with the currency setting, as the summary shows totals.
	 */
	public static String formatPrice( Context context, double totalPrice )
	{
		// Appends the first token of the currency setting to the price. Whole amounts print
		// without decimals and others with two, so 12.0 gives "12" and 12.5 gives "12.50" before
		// the token.
		String cs;
		// The setting is trimmed and split on commas or spaces, and only the part before the first
		// separator is used, with a space put before it.
		String currency_rounded = SettingsStore.querySetting( context, context.getResources().getString( R.string.Setting_Currency) ).trim();
		String[] split = currency_rounded.split("[,\\ ]");
		cs = split[0];
		cs = " " + cs;

		String priceTotal = "";
		// String.format uses the default locale, so the decimal separator can be a comma;
		// totalPrice % 1 is not 0 for any fractional part.
		if (totalPrice % 1 != 0) priceTotal = String.format("%.2f", totalPrice); else priceTotal  = String.format("%.0f", totalPrice);
		return priceTotal + cs;
	}

	/**
	 * Deletes every row whose C3_int_mark is -1, the value that clearAllStatus writes into every
	 * row.
	 */
	public static void deleteUnassigned(Activity activity, DatabaseHelper database )
	{
		String TABLE_NAME = activity.getResources().getString( R.string.C3 );

		String whereClause1 = activity.getResources().getString( R.string.C3_int_mark ) + " = ?";
		// The mark is compared as the text "-1", which SQLite matches against the stored integer
		// through column affinity.
		String[] whereArgs1 = new String[] { "-1" };

		SQLiteDatabase sql_database = database.getWritableDatabase();
		sql_database.delete( TABLE_NAME, whereClause1, whereArgs1 );
	}

	/**
	 * Splits a text of "id:amount[:price]" records separated by commas into ServiceSelection
	 * objects. A part that fails to parse falls back to id -1, amount 0 or price -1, and only
	 * records with an ID above 0 are kept. Example: "12:2:9.5,7:1,0:3:1,x" gives (12, 2, 9.5) and
	 * (7, 1, -1.0).
	 */
	public static ArrayList parseEntryList( String text )
	{
		ArrayList ids = new ArrayList();
		String[] splitrecords = text.split(",");
		int j = 0;
		for (String record : splitrecords) {	String[] splitvalues = record.split(":");
			// Records with fewer than two parts, such as "7" or an empty string, are skipped.
			if (splitvalues.length >= 2) {

				long id = -1;
				try { id = Long.parseLong( splitvalues[0].toString() ); }
				catch ( Exception ex) { }
				int amount = 0;
				try { amount = Integer.parseInt( splitvalues[1].toString() ); }
				catch ( Exception ex) { }
				double price = -1;
				// If the record has no third part, the index throws, the catch keeps price -1, and
				// getSummary then uses the service's own price.
				try { price = Double.parseDouble( splitvalues[2].toString() ); }
				catch ( Exception ex) { }

				// IDs of 0 or below, including the -1 fallback for an unparsable ID, are dropped;
				// j follows the list size, so add(j, ...) appends.
				if (id > 0) { ids.add( j, new ServiceSelection( id, amount, price) ) ; j++; }
			}
		}			
		return ids;
	}

}
