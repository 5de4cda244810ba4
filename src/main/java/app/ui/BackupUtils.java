/*
 * Writes the app's stored data to an AES-encrypted, line-based backup file and restores it from
 * such a file. createBackupFile gets a cipher from createCipher, writes a Base64 header line and
 * then each store's lines in a fixed order, and finally deletes the other backup files in the same
 * folder. restoreBackup opens a database transaction, clears the stores through exportAll, and
 * decrypts the file line by line. It parses each record and hands it to dispatchRecord, which
 * routes it by table name to the matching restore method. Both directions only meet if
 * createCipher builds the same key from the same password with the fixed IV.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.reminder.AlarmScheduler;

import gmin.app.reservations.ts.free.R;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class BackupUtils {
    /**
     * Fixed 16-byte IV, one AES block, used for both encryption and decryption. A file only
     * decrypts with the IV it was written with, so changing these bytes makes every existing
     * backup unreadable.
     */
    private static final byte[] iv = new byte[] {(byte) 94,
        (byte) 129,
        (byte) 83,
        (byte) 219,
        (byte) 149,
        (byte) 84,
        (byte) 96,
        (byte) 78,
        (byte) 252,
        (byte) 232,
        (byte) 112,
        (byte) 44,
        (byte) 57,
        (byte) 39,
        (byte) 219,
        (byte) 81};

    /**
     * Only a mode equal to importMode makes restoreBackup hand parsed records to dispatchRecord.
     * With any other value the file is still read and parsed, but no record is written.
     */
    public static int exportMode = 1;

    public static int importMode = 2;

    private static int defaultMode = 1;

    /**
     * Writes exactly one line before any data, because restoreBackup reads and discards the first
     * line unchecked. Any I/O error is rethrown as a RuntimeException so that createBackupFile's
     * catch deletes the partial file.
     */
    private static void writeHeader(CipherOutputStream cos) {
        try {
            cos.write((encodeBase64("hr3lb") + "\n").getBytes());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null list writes nothing, and null elements are skipped. Each element becomes one line, so
     * an element that itself contains a newline would be read back as two records.
     */
    private static void writeLines(CipherOutputStream cos, ArrayList lines) {
        if (lines != null) {
            for (String line : (ArrayList<String>) lines) {
                if (line != null) {
                    try {
                        cos.write((line + "\n").getBytes());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * Inverse of encodeBase64, using the same flag value 2, so a string passed through both comes
     * back unchanged.
     */
    public static String decodeBase64(String encodedString) {
        return new String(Base64.decode(encodedString.getBytes(), 2));
    }

    // -- -- --
    private static void exportAll(Activity act, DatabaseHelper db, boolean restoreFiles) {
        // Clears fourteen stores before restoreBackup reads any record; SettingsStore is the one
        // written store not cleared here. It runs inside the transaction restoreBackup opened on
        // db, so the clearing only becomes permanent when the whole file parses.
        EventDao.clearAll(act, db);
        ScheduleDao.deleteAll(act, db);
        DescriptionDao.clearAll(act, db);
        ContactDao.clearAll(act, db);
        AppointmentColorMapper.clearAll(act, db);
        EventRepository.deleteAll(act, db);
        BlockRepository.clearAll(act, db);
        AbsenceLoader.clearAll(act, db);
        ItemLookup.clearAll(act, db);
        EntryStore.clearAll(act, db);
        ValueWriter.clearAll(act, db);
        TagWriter.clearAll(act, db);
        EntryDao.clearAll(act, db);
        DurationFormatter.deleteAll(act, db);
    }

    /**
     * Passing a null secret makes createCipher use the password stored in the preferences.
     */
    public static String createBackupFile(String store, Context act, DatabaseHelper db) {
        return createBackupFile(store, act, db, null);
    }

    /**
     * secret is the backup password; null takes the one kept in the preferences.
     */
    public static String createBackupFile(String store, Context act, DatabaseHelper db, String secret) {
        act.getResources();

        // The timestamp has the form yyyyMMdd-HHmm in local time. Two backups made in the same
        // minute therefore get the same name, and the earlier one is deleted just below.
        Calendar now = Calendar.getInstance();
        String bcpExportDate = String.format(Locale.getDefault(), "%tY%tm%td-%tH%tM",
            now,
            now,
            now,
            now,
            now);
        String bcpFn = "bcp-" + bcpExportDate + act.getString(R.string.bcp_file_suffix);
        String bcpf = store + "/" + bcpFn;
        // An existing file with this exact name is removed before writing, and the stream below
        // also opens with append set to false.
        File bcpFile = new File(bcpf);
        if (bcpFile.exists()) {
            bcpFile.delete();
        }
        FileOutputStream fos;
        CipherOutputStream cos;
        try {
            // If cipher or stream setup throws, no file content has been written yet, so returning
            // null is the only cleanup needed.
            Cipher encodingCipher = BackupUtils.createCipher(act, Cipher.ENCRYPT_MODE, secret);
            fos = new FileOutputStream(bcpf, false);
            cos = new CipherOutputStream(fos, encodingCipher);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Each section is written in this order, and restore reads the lines back in the same
        // order. Any RuntimeException closes the stream, deletes the half-written file and returns
        // null.
        try {
            writeHeader(cos);

            writeLines(cos, SettingsStore.getSettingsLines(act, db));
            writeLines(cos, ItemLookup.getItemLines(act, db));
            writeLines(cos, AppointmentColorMapper.getColorLines(act, db));
            writeLines(cos, AbsenceLoader.getAbsenceLines(act, db));
            writeLines(cos, ContactDao.getContactLines(act, db));

            writeLines(cos, ScheduleDao.exportEntries(act, db));
            writeLines(cos, DescriptionDao.getDescriptionLines(act, db));
            writeLines(cos, EventDao.getEventLines(act, db));
            writeLines(cos, BlockRepository.getBlockLines(act, db));
            writeLines(cos, EventRepository.getAllEntries(act, db));

            writeLines(cos, EntryStore.getEntryLines(act, db));
            writeLines(cos, EntryDao.getEntryRowLines(act, db));
            writeLines(cos, ValueWriter.getValueLines(act, db));
            writeLines(cos, TagWriter.getTagLines(act, db));
            writeLines(cos, DurationFormatter.exportAll(act, db));
        } catch (RuntimeException re) {
            try {
                cos.close();
            } catch (Exception ce) {
            }
            bcpFile.delete();
            return null;
        }

        // close finishes the cipher stream; if flushing or closing fails, the file may be
        // incomplete, so it is deleted.
        try {
            cos.flush();
            cos.close();
        } catch (Exception ee) {
            bcpFile.delete();
            return null;
        }
        // -- delete older backup files (except this one) --
        try {
            // Every other file in store whose name ends with the backup suffix is deleted, so only
            // the newest backup stays. Errors are swallowed, including a null result from list, so
            // cleanup never turns a successful backup into a failure.
            String[] fnStrings = new File(store).list();
            for (String fns : fnStrings) {
                if (fns.endsWith(act.getString(R.string.bcp_file_suffix)) && (!fns.endsWith(bcpFn))) {
                    File f = new File(store + "/" + fns);
                    f.delete();
                }
            }
        } catch (Exception e) {
        }
        return bcpf;
    }

    // -- -- --
    private static Cipher createCipher(Context ctx, int mode, String secret) {
        // The password's UTF-8 bytes overwrite the leading bytes of this fixed key array. For
        // example, a 3-byte password replaces bytes 0 to 2 and keeps the rest, while a password
        // longer than the array is cut to its length.
        byte[] keyBytes = "REPLACE_WITH_32_BYTE_BACKUP_KEY!".getBytes();
        Cipher cipher = null;
        try {
            SharedPreferences sharedPreferencesPublic =
                ctx.getSharedPreferences(ctx.getPackageName(), 0);
            // restoreBackup always passes null here, so a restore uses only the stored preference.
            // A backup written with an explicit secret that differs from it will not decrypt.
            String mySecret = secret != null ? secret : sharedPreferencesPublic.getString(ctx.getString(R.string.bcp_secret_pref_key), "");
            if (!mySecret.isEmpty()) {
                byte[] mySecretBytes = mySecret.getBytes("UTF-8");
                System.arraycopy(mySecretBytes,
                    0,
                    keyBytes,
                    0,
                    mySecretBytes.length < keyBytes.length ? mySecretBytes.length : keyBytes.length);
            }

            SecretKeySpec newKey = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivs = new IvParameterSpec(iv);
            // CFB8 encrypts byte by byte without padding, so the ciphertext is as long as the
            // plaintext. The cipher streams also need no block alignment when they are flushed or
            // read line by line.
            cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            cipher.init(mode, newKey, ivs);
        } catch (Exception e2) {
            e2.printStackTrace();
            return cipher;
        }
        return cipher;
    }

    /**
     * Table names are compared with string resources in order, and the first match wins. A name
     * that matches none is ignored silently, and the settings, history, notes, entries and value
     * and tag branches do not receive the restoreFiles flag.
     */
    private static void dispatchRecord(Activity act, DatabaseHelper db, String tableName, long rowId, String[] valuePairs, boolean restoreFiles) {
        if (tableName.equals(act.getResources().getString(R.string.bcp_tbl_settings))) {
            SettingsStore.restoreSettings(act, db, valuePairs);
        } else if (tableName.equals(act.getResources().getString(R.string.bcp_tbl_colors))) {
            AppointmentColorMapper.restoreColors(act, db, rowId, valuePairs, restoreFiles);
        } else if (tableName.equals(act.getResources().getString(R.string.bcp_tbl_clients))) {
            ContactDao.restoreContacts(act, db, rowId, valuePairs, restoreFiles);
        } else if (tableName.equals(act.getResources().getString(R.string.FILE_Fileseparator))) {
            ScheduleDao.saveParsedEntries(act, db, rowId, valuePairs, restoreFiles);
        } else if (tableName.equals(act.getResources().getString(R.string.bcp_tbl_descriptions))) {
            DescriptionDao.restoreDescriptions(act, db, rowId, valuePairs, restoreFiles);
        } else if (tableName.equals(act.getResources().getString(R.string.bcp_tbl_events))) {
            EventDao.restoreEvents(act, db, rowId, valuePairs, restoreFiles);
        } else if (tableName.equals(act.getResources().getString(R.string.bcp_tbl_resources))) {
            AbsenceLoader.restoreAbsences(act, db, rowId, valuePairs, restoreFiles);
        } else if (tableName.equals(act.getResources().getString(R.string.bcp_tbl_working_hours))) {
            BlockRepository.restoreBlocks(act, db, rowId, valuePairs, restoreFiles);
        } else if (tableName.equals(act.getResources().getString(R.string.bcp_tbl_absences))) {
            EventRepository.saveFromStrings(act, db, rowId, valuePairs, restoreFiles);
        } else if (tableName.equals(act.getResources().getString(R.string.bcp_tbl_services))) {
            ItemLookup.restoreItems(act, db, rowId, valuePairs, restoreFiles);
        } else if (tableName.equals(act.getResources().getString(R.string.bcp_tbl_history))) {
            EntryStore.restoreEntries(act, db, rowId, valuePairs);
        } else if (tableName.equals(act.getResources().getString(R.string.bcp_tbl_notes))) {
            EntryDao.restoreEntryRows(act, db, rowId, valuePairs);
        } else if (tableName.equals(act.getResources().getString(R.string.xml_export_entries))) {
            DurationFormatter.importLines(act, db, rowId, valuePairs);
        } else if (tableName.equals(act.getResources().getString(R.string.bcp_tbl_history_values))) {
            ValueWriter.restoreValues(act, db, rowId, valuePairs);
        } else if (tableName.equals(act.getResources().getString(R.string.bcp_tbl_history_tags))) {
            TagWriter.restoreTags(act, db, rowId, valuePairs);
        }
    }

    /**
     * Returns true only if the whole file was read to its end without a rejected line or an
     * exception. onlyFromStart is passed on as the restoreFiles flag to exportAll and the restore
     * methods.
     */
    public static boolean restoreBackup(boolean onlyFromStart, int mode, String loadf, Activity act, DatabaseHelper db) {
        FileInputStream fis = null;
        CipherInputStream cis = null;

        boolean failed;
        try {
            // An unreadable file returns false before the database is touched.
            if (!new File(loadf).canRead()) {
                return false;
            }
        } catch (Exception e) {
        }
        try {
            // If the transaction cannot begin, the method returns before any store is cleared.
            db.getWritableDatabase().beginTransaction();
        } catch (Exception ebt) {
            ebt.printStackTrace();
            return false;
        }
        try {
            Cipher decodingCipher = BackupUtils.createCipher(act, Cipher.DECRYPT_MODE, null);
            fis = new FileInputStream(loadf);
            cis = new CipherInputStream(fis, decodingCipher);

            BufferedReader bis = new BufferedReader(new InputStreamReader(cis));

            // The stores are cleared before the first record is read. Because this runs inside the
            // open transaction, it is rolled back unless setTransactionSuccessful is reached.
            exportAll(act, db, onlyFromStart);

            bis.readLine(); // skip file type line
            String restoreTableName = null;
            // failed turns false only when the loop reaches the end of the file. Every break
            // leaves it true, so the transaction is rolled back.
            failed = true;
            while (true) {
                String line = bis.readLine();
                if (line == null) {
                    failed = false;
                    break;
                }
                // A tag line sets the table name for itself and for later lines without a tag. The
                // record on the same line is still parsed below, and a name outside a0f to a49f
                // stops the restore as a failure.
                if (line.startsWith("<t>")) {
                    restoreTableName = line.substring(line.indexOf("<t>") + 3, line.indexOf("</t>"));
                    // only table names "a0f" .. "a49f" are accepted
                    int i;
                    for (i = 0; i < 50 && !restoreTableName.equals("a" + i + "f"); i++) {
                    }
                    if (i >= 50) {
                        break;
                    }
                }
                // Takes the text after "<dr=" and drops one separator character before "<f0>". For
                // example, "<dr=12 <f0>" yields "12". A line without these markers throws, and
                // that throw is caught below as a failure.
                String lpart = line.substring(line.indexOf("<dr=") + 4, line.indexOf("<f0>") - 1);
                String recValuesStr = line.substring(line.indexOf("<f0>"), line.length());
                Long itemId = null;
                try {
                    itemId = Long.parseLong(lpart);
                } catch (Exception e3) {
                }
                if (itemId == null) {
                    break;
                }
                // For example, "<f0>x</f0><f1>y</f1></dr>" splits into "<f0>x" and "<f1>y". The
                // opening tags stay on each value, and the trailing empty piece is dropped by
                // split.
                Pattern fieldSepPattern = Pattern.compile("</t>|</f[0-9]+>|</dr>");
                String[] valueStrings = fieldSepPattern.split(recValuesStr);
                for (String val3 : valueStrings) {
                }
                // Lines read before any table tag have a null table name and are not dispatched.
                if ((mode == importMode) && (restoreTableName != null) && !restoreTableName.equals("")) {
                    dispatchRecord(act, db, restoreTableName, itemId, fieldSepPattern.split(recValuesStr), onlyFromStart);
                }
            }
            if (!failed) {
                db.getWritableDatabase().setTransactionSuccessful();
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            failed = true;
        } finally {
            // Always ends the transaction, which commits only if it was marked successful above
            // and otherwise rolls back the clearing and any partial restore.
            db.getWritableDatabase().endTransaction();
        }
        try {
            // Alarms are rescheduled from whatever state the database now holds, including after a
            // failed restore.
            new AlarmScheduler().rescheduleAll(act, db);
        } catch (Exception asEx) {
            asEx.printStackTrace();
        }
        // cis stays null when setup threw before the stream existed, so the result is forced to
        // failure.
        if (cis == null) {
            failed = true;
        }
        try {
            if (cis != null) {
                cis.close();
            }
            if (fis != null) {
                fis.close();
            }
        } catch (Exception e5) {
        }
        return !failed;
    }

    /**
     * Used for the header line. The result is a single line, which matters because restoreBackup
     * skips exactly one line.
     */
    public static String encodeBase64(String strToEncode) {
        return Base64.encodeToString(strToEncode.getBytes(), 2);
    }
}
