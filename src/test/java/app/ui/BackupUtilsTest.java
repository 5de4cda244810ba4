/*
 * Round-trips the encrypted backup: one generated row per data table is backed up, every table is
 * emptied, and the restore must bring each row back column for column. A second test damages one
 * field inside the decrypted file, re-encrypts it, and expects the restore to fail without losing
 * the row already in the database.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import gmin.app.reservations.ts.free.R;

@RunWith(RobolectricTestRunner.class)
public class BackupUtilsTest {
    /** Columns the backup formats do not carry: only the first commit's seeds write them. */
    private static final List<String> notInBackup = Arrays.asList(("reservations.mark reservations.entry_date absences.stamp"
            + " categories.stamp clients.stamp descriptions.stamp resources.stamp working_hours.stamp tasks.stamp"
            + " services.is_default resources.active"
            + " tasks.repeat_end tasks.remaining history.start_place history.end_place history.mileage_start history.mileage_end"
            + " history.distance history.costs history.business history.private history.latitude history.longitude history.exported")
            .split(" "));

    /**
     * The data tables. Left out: change stamps (sync_state) and the reminder schedule
     * (reminder_records), which the restore rebuilds from the appointments.
     */
    private static List<String> tables(SQLiteDatabase db) {
        // The table list comes from sqlite_master, so a newly added table joins the round trip
        // without any edit to this test.
        List<String> names = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence', 'sync_state', 'reminder_records')", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    /** The table's rows as text, sorted: settings rows have no _id, so their order may change. */
    private static List<String> rows(SQLiteDatabase db, String table) {
        List<String> rows = new ArrayList<>();
        Cursor c = db.query(table, null, null, null, null, null, null);
        while (c.moveToNext()) {
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Columns listed in notInBackup are skipped on both sides of the comparison,
                // because the restore cannot reproduce them.
                if (notInBackup.contains(table + "." + c.getColumnName(i))) {
                    continue;
                }
                // getString renders numbers as text too, so every value compares as a string.
                row.put(c.getColumnName(i), c.getString(i));
            }
            rows.add(row.toString());
        }
        c.close();
        Collections.sort(rows);
        return rows;
    }

    /** Adds one row to the table with a value in every column but _id. */
    private static void addRow(SQLiteDatabase db, String table, int n) {
        ContentValues values = new ContentValues();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) {
            String column = c.getString(1);
            if (column.equals("_id")) {
                continue;
            }
            // Text-typed columns get a value naming the row and the column, e.g. n = 3 with column
            // title gives v3title; all other columns get 40 + n, here 43, so each table's row is
            // distinct.
            if (c.getString(2).toUpperCase().contains("TEXT")) {
                values.put(column, "v" + n + column);
            } else {
                values.put(column, 40 + n);
            }
        }
        c.close();
        db.insertOrThrow(table, null, values);
    }

    @Test
    public void aBackupRestoresEveryTableIntoAnEmptyDatabase() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new SettingsStore(activity).initializeDatabase("en");
        DatabaseHelper dbHelper = new DatabaseHelper(activity);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Map<String, List<String>> before = new LinkedHashMap<>();
        int n = 0;
        for (String table : tables(db)) {
            db.delete(table, null, null); // the seeded sample rows aside
            // n advances per table, so no two tables receive the same values.
            addRow(db, table, n++);
            before.put(table, rows(db, table));
        }

        // createBackupFile writes into the app's files folder and returns the file path; null
        // fails the test here.
        String file = BackupUtils.createBackupFile(activity.getFilesDir().getPath(), activity, dbHelper);
        assertNotNull(file);
        for (String table : before.keySet()) {
            db.delete(table, null, null);
        }
        assertTrue(BackupUtils.restoreBackup(false, BackupUtils.importMode, file, activity, dbHelper));

        for (String table : before.keySet()) {
            // The table name is the assertion message, so a failure names the table that did not
            // round-trip.
            assertEquals(table, before.get(table), rows(dbHelper.getWritableDatabase(), table));
        }
    }

    @Test
    public void aDamagedEntryFailsTheRestoreAndKeepsTheData() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new SettingsStore(activity).initializeDatabase("en");
        DatabaseHelper dbHelper = new DatabaseHelper(activity);
        // table_name holds the vehicle rows; clearing it leaves exactly one known row to damage.
        String table = activity.getString(R.string.table_name);
        dbHelper.getWritableDatabase().delete(table, null, null);
        ContentValues vehicle = new ContentValues();
        vehicle.put(activity.getString(R.string.veh_name), "Blue van");
        vehicle.put(activity.getString(R.string.column_name_month), 7);
        dbHelper.getWritableDatabase().insertOrThrow(table, null, vehicle);
        String file = BackupUtils.createBackupFile(activity.getFilesDir().getPath(), activity, dbHelper);

        // The vehicle's owner field is made unreadable in the backup file.
        Method cipher = BackupUtils.class.getDeclaredMethod("createCipher", Context.class, int.class, String.class);
        // createCipher is private and is reached by reflection; the same cipher setup decrypts the
        // file here and encrypts it again below.
        cipher.setAccessible(true);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (InputStream in = new CipherInputStream(new FileInputStream(file), (Cipher) cipher.invoke(null, activity, Cipher.DECRYPT_MODE, null))) {
            in.transferTo(plain);
        }
        // The -1 limit keeps trailing empty strings, so joining the lines again rebuilds the
        // file's line breaks exactly.
        String[] lines = plain.toString(StandardCharsets.UTF_8.name()).split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            // Only lines tagged with the entries name are touched.
            if (lines[i].startsWith("<t>" + activity.getString(R.string.xml_export_entries) + "</t>")) {
                // Fields are Base64-encoded, so the swap is made on the encoded forms: the numeric
                // 7 becomes the non-numeric text seven, which the restore must reject.
                lines[i] = lines[i].replace("<f0>" + BackupUtils.encodeBase64("7") + "</f0>", "<f0>" + BackupUtils.encodeBase64("seven") + "</f0>");
            }
        }
        // Re-encrypting keeps the file readable to the restore, so only the field content is
        // broken.
        try (OutputStream out = new CipherOutputStream(new FileOutputStream(file), (Cipher) cipher.invoke(null, activity, Cipher.ENCRYPT_MODE, null))) {
            out.write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        }

        // The restore reports failure on the damaged field.
        assertFalse(BackupUtils.restoreBackup(false, BackupUtils.importMode, file, activity, dbHelper));
        // The vehicle row inserted before the backup is still there, so the failed restore left
        // the data as it was.
        assertEquals(1, dbHelper.getWritableDatabase().query(table, null, null, null, null, null, null).getCount());
    }
}
