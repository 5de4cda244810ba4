/*
 * Exercises the data access classes end to end on a freshly initialised database: table and
 * trigger creation with seeded settings, a write and read-back through each store, conflict checks
 * against absences, totals of a services string, reminder record states and name formatting. Each
 * test starts from its own initialised database, and rows are written through small helpers keyed
 * by string-resource names.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The data classes on a database set up as the launcher does it (SettingsStore.initializeDatabase).
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private Activity ctx;
    private DatabaseHelper db;

    /**
     * Runs before each test, so every test sees a just-initialised database with its seeded rows.
     */
    @Before
    public void freshInstall() {
        ctx = Robolectric.buildActivity(Activity.class).setup().get();
        new SettingsStore(ctx).initializeDatabase("en");
        db = new DatabaseHelper(ctx);
    }

    private String s(int res) {
        return ctx.getString(res);
    }

    /**
     * Takes alternating resource ids and values, e.g. cv(R.string.personal_name, "Ann") gives one
     * column; every value is stored as its toString text, and an odd count of arguments throws.
     */
    private ContentValues cv(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(s((Integer) pairs[i]), pairs[i + 1].toString());
        }
        return values;
    }

    /**
     * insertOrThrow raises an exception on a failed insert instead of returning -1, so a bad row
     * fails the test at once.
     */
    private long insert(int table, ContentValues values) {
        return db.getWritableDatabase().insertOrThrow(s(table), null, values);
    }

    @Test
    public void freshInstallCreatesEveryTableTriggersAndReadSettings() {
        SQLiteDatabase sql = db.getReadableDatabase();
        // The seventeen tables the first start must create.
        int[] tables = { R.string.db_table_settings, R.string.C3, R.string.perctn, R.string.descr_table,
                R.string.sql_table_groups, R.string.db_table_working_hours, R.string.abs_table, R.string.sql_table_tarrifs,
                R.string.db_table_reminders, R.string.db_table_trips, R.string.db_table_trip_values,
                R.string.db_table_trip_employees, R.string.db_table_notes, R.string.rmd_table, R.string.table_name,
                R.string.repeattbl, R.string.dbnamedb };
        for (int table : tables) {
            Cursor c = sql.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { s(table) });
            c.moveToFirst();
            assertEquals(s(table), 1, c.getInt(0));
            c.close();
        }
        Cursor c = sql.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'trigger'", null);
        c.moveToFirst();
        assertEquals(42, c.getInt(0));
        c.close();
        // Seeded settings read back as text: slot size 15 and registerKey N.
        assertEquals("15", SettingsStore.querySetting(ctx, s(R.string.appt_slot_size)));
        assertEquals("N", SettingsStore.querySetting(ctx, s(R.string.registerKey)));
        // the seeds ran to the end: the 15 colour categories ... the 11 sample notes
        assertEquals(15, AppointmentColorMapper.getColorMap(ctx, db).size());
        assertEquals(11, TableRows.listRows(ctx, db, R.string.db_table_notes, null, null, null).size());
        // a second start changes nothing
        assertTrue(new SettingsStore(ctx).initializeDatabase("en"));
    }

    @Test
    public void eachTableWritesAndReadsBack() {
        // The personal_mailaddress column holds the second name part here, as formatName mode 1
        // shows further down.
        long client = insert(R.string.perctn, cv(R.string.personal_name, "Ann", R.string.personal_mailaddress, "Lee",
                R.string.personal_mobile_1, "5550100", R.string.personal_address, ""));
        assertEquals("5550100", ContactDao.getContact(client, ctx, db).getAsString(s(R.string.personal_mobile_1)));
        assertEquals(1, ContactDao.getContactOptions(client, ctx, db));
        // Customer rows are pipe-joined strings starting with id, name, second part and mobile.
        assertTrue(ContactDao.loadCustomerRows(ctx, db)[0].startsWith(client + "|Ann|Lee|5550100"));

        DescriptionDao.createDescriptions(client, ctx, db);
        ArrayList<RecordEntry> descriptions = DescriptionDao.findAllById(client, ctx, db);
        // Updates the second description row created for the client; getDescriptionText index 1
        // reads it back, and index 2, untouched, reads as empty.
        DescriptionDao.update(descriptions.get(1).getRowId(), cv(R.string.descr_col_text, "allergic"), ctx, db);
        assertEquals("allergic", ContactDao.getDescriptionText(ctx, db, client, 1));
        assertEquals("", ContactDao.getDescriptionText(ctx, db, client, 2));

        long resource = AbsenceLoader.insert(cv(R.string.a_employee_name, "Chair 1"), ctx, db);
        assertEquals("Chair 1", AbsenceLoader.getName(resource, ctx, db));
        BlockRepository.insert(cv(R.string.day_segment_event_id, resource, R.string.day_segment_weekday, Calendar.MONDAY,
                R.string.day_segment_start, 9), ctx, db);
        BlockRepository.updateBlock(resource, Calendar.MONDAY, cv(R.string.BT_OPEN_TO_H, 17), ctx, db);
        ContentValues block = BlockRepository.getBlockValues(resource, Calendar.MONDAY, ctx, db);
        assertEquals(9, (int) block.getAsInteger(s(R.string.BT_OPEN_FROM_H)));
        assertEquals(17, (int) block.getAsInteger(s(R.string.BT_OPEN_TO_H)));
        assertNull(BlockRepository.getBlockValues(resource, Calendar.TUESDAY, ctx, db));

        long task = EventDao.insertEvent(cv(R.string._time_, 5000, R.string._td_descr_, "call back"), ctx, db);
        assertEquals("call back", EventDao.getEvent(task, ctx, db).getAsString(s(R.string._td_descr_)));

        long entry = EntryStore.saveEntry(cv(R.string._h_time_, 7000, R.string._title_, "closed"), ctx, db);
        ValueWriter.writeValues(cv(R.string._aci_, entry, R.string._agq_, 2), ctx, db);
        TagWriter.writeValues(cv(R.string._tai_, entry, R.string._atn_, "Ann Lee"), ctx, db);
        // listBetween 6000 to 8000 includes the entry stamped 7000; the value and tag rows each
        // link to it by its id.
        assertEquals(entry, EntryStore.listBetween(ctx, db, 6000, 8000).get(0).id);
        assertEquals(1, ValueWriter.getValueLines(ctx, db).size());
        assertEquals(1, TagWriter.getTagLines(ctx, db).size());

        EntryDao.insertEntry(cv(R.string.field_group_id, client, R.string.field_time, 100, R.string.field_title, "50% off"), ctx, db);
        EntryDao.insertEntry(cv(R.string.field_group_id, client, R.string.field_time, 200, R.string.field_title, "500 off"), ctx, db);
        // The backslash escapes the percent sign, so the search matches the literal 50% title and
        // not 500 off, though both fall in the 0 to 300 range.
        assertEquals(1, EntryDao.queryEntries(ctx, db, client, 0, 300, "50\\%").size());

        // The appointment's employees column stores the client id as text, which getContactNames
        // turns back into the display name.
        long appointment = ScheduleDao.insertEntry(cv(R.string.C3_int_A2_year, 2030, R.string.C3_text_employees, "" + client), ctx, db);
        assertEquals("Ann Lee", ContactDao.getContactNames(ctx, db,
                ScheduleDao.getEntryValues(appointment, ctx, db).getAsString(s(R.string.C3_text_employees))));

        long vehicle = DurationFormatter.insert(cv(R.string.column_name_month, client, R.string.column_name_from, "B-AB 12"), ctx, db);
        // The vehicle is stored against the client id in column_name_month, and listRowsFor finds
        // it by that id.
        assertEquals(1, DurationFormatter.listRowsFor(ctx, db, client).size());
        assertEquals("B-AB 12", DurationFormatter.loadValues(vehicle, ctx, db).getAsString(s(R.string.column_name_from)));
    }

    @Test
    public void collisionIsAnOverlapWithAnAbsenceOfTheSameResource() {
        // An absence for resource 5 from 10:00 to 12:00 on 4 March 2030.
        Calendar at = Calendar.getInstance();
        at.set(2030, Calendar.MARCH, 4, 10, 0, 0);
        EventRepository.insertEntry(cv(R.string.abs_col_owner_id, 5, R.string.abs_col_start, at.getTimeInMillis(),
                R.string.abs_col_end, at.getTimeInMillis() + 2 * 3600000L), ctx, db);
        // 11:00 lies inside the absence; 12:00 starts where it ends and does not collide; resource
        // 6 has no absence at all.
        assertTrue(ReservationRepository.hasConflict(ctx, db, 5, 2030, Calendar.MARCH, 4, 11, 0, 30, 0, 0, null));
        assertFalse(ReservationRepository.hasConflict(ctx, db, 5, 2030, Calendar.MARCH, 4, 12, 0, 30, 0, 0, null));
        assertFalse(ReservationRepository.hasConflict(ctx, db, 6, 2030, Calendar.MARCH, 4, 11, 0, 30, 0, 0, null));
    }

    @Test
    public void servicesStringTotalsUseOwnOrCataloguePrices() {
        // Catalogue entries: Cut, 30 minutes at 20.0, and Dye, 45 minutes at 40.0.
        long cut = insert(R.string.sql_table_tarrifs, cv(R.string.C7_text_descr, "Cut", R.string.C7_int_cape_min, 30,
                R.string.C7_fl_siteprice, 20.0));
        long dye = insert(R.string.sql_table_tarrifs, cv(R.string.C7_text_descr, "Dye", R.string.C7_int_cape_min, 45,
                R.string.C7_fl_siteprice, 40.0));
        // Entries are id:amount:price; Cut's -1 takes the catalogue 20.0, Dye uses its own 12.5,
        // and id 999 has no catalogue row, so it yields no line and the list is two services plus
        // a total.
        ArrayList<HistoryEntry> lines = new HistoryLoader().loadHistory(ctx, db, cut + ":1:-1," + dye + ":1:12.5,999:1:5");
        assertEquals(3, lines.size());
        assertEquals("Cut", lines.get(0).getCode());
        assertEquals(20.0, lines.get(0).getAmount(), 0.001);
        assertEquals(12.5, lines.get(1).getAmount(), 0.001);
        HistoryEntry total = lines.get(2);
        assertEquals("S00R00U00N", total.getCode());
        // The total is 20.0 + 12.5 = 32.5; the unknown service's 5 is not added.
        assertEquals(32.5, total.getAmount(), 0.001);
        assertTrue(total.getValue(), total.getValue().endsWith("/ " + ScheduleDao.formatPrice(ctx, 32.5)));
        // The duration is 30 + 45 = 75 minutes, written before the " /" separator.
        assertEquals(TimeFormatter.formatDuration(ctx, 75), total.getValue().split(" /")[0]);
    }

    @Test
    public void reminderRecordsSplitIntoDueAndPendingUntilTheyRun() {
        long now = System.currentTimeMillis();
        // Flag 0 with an alarm a minute ago; the next record has flag 3 and an alarm a minute
        // ahead.
        long due = RecordStore.add(cv(R.string.REM_UID, 1, R.string.REM_FLAG, 0, R.string.REM_ALARM, now - 60000, R.string.REM_SMS, 0), ctx, db);
        RecordStore.add(cv(R.string.REM_UID, 2, R.string.REM_FLAG, 3, R.string.REM_ALARM, now + 60000, R.string.REM_SMS, 0), ctx, db);
        // Argument 0 lists only the past record; argument 1 lists the future one, whose uid 2
        // reads back under field_record_dbentries.
        assertEquals(due, RecordStore.getRecords(ctx, db, 0).get(0).getRowId());
        assertEquals(1, RecordStore.getRecords(ctx, db, 0).size());
        assertEquals(2L, (long) RecordStore.getRecords(ctx, db, 1).get(0).getValues().getAsLong(s(R.string.field_record_dbentries)));

        // Setting the last alarm takes the record out of the due list.
        RecordStore.update(due, cv(R.string.field_rmd_last_alarm, now), ctx, db);
        assertTrue(RecordStore.getRecords(ctx, db, 0).isEmpty());
        RecordStore.refresh(ctx, db);
        assertEquals(1, TableRows.listRows(ctx, db, R.string.rmd_table, null, null, null).size());

        // The seeded reminders lie between 07:00 and 08:00 today and would still be pending before then.
        db.getWritableDatabase().delete(s(R.string.db_table_reminders), null, null);
        long task = EventDao.insertEvent(cv(R.string._time_, now + 60000), ctx, db);
        // This task has _yi_ set, so getAllEvents leaves it out; only the first task yields a
        // record, carrying flag 3.
        EventDao.insertEvent(cv(R.string._time_, now + 60000, R.string._yi_, now), ctx, db);
        ArrayList<ContentValues> records = EventDao.getAllEvents(ctx, db);
        assertEquals(1, records.size());
        assertEquals(task, (long) records.get(0).getAsLong(s(R.string.REM_UID)));
        assertEquals(3, (int) records.get(0).getAsInteger(s(R.string.REM_FLAG)));
    }

    @Test
    public void namesFormatByMode() {
        long client = insert(R.string.perctn, cv(R.string.personal_name, " Ann ", R.string.personal_mailaddress, "Lee"));
        long other = insert(R.string.perctn, cv(R.string.personal_name, "Bo", R.string.personal_mailaddress, ""));
        // Mode 0 gives the trimmed first name, 1 the second part and 2 both joined by a space; an
        // unknown id gives an empty string.
        assertEquals("Ann", ContactDao.formatName(ctx, db, client, 0));
        assertEquals("Lee", ContactDao.formatName(ctx, db, client, 1));
        assertEquals("Ann Lee", ContactDao.formatName(ctx, db, client, 2));
        assertEquals("", ContactDao.formatName(ctx, db, 999, 2));
        // The id list skips the non-numeric x and the unknown 999, joining the rest with a comma
        // and a space.
        assertEquals("Ann Lee, Bo", ContactDao.getContactNames(ctx, db, client + ",x,999," + other));
    }
}
