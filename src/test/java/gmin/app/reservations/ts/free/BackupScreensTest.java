/*
 * Covers a round trip through the settings screen. A customer and an employee are entered, a
 * backup is written through the file manager screen, and the database file is deleted. Launching
 * again recreates the database empty. The backup is then picked from the restore list and
 * confirmed. The count helper opens its own database connection and checks rows by name, so each
 * check sees what is stored rather than what is shown. The final column lookup shows that the
 * restored employee reaches the main grid.
 */
package gmin.app.reservations.ts.free;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.ui.DatabaseHelper;

import static gmin.app.reservations.ts.free.MainUi.*;
import static org.junit.Assert.*;

/** Settings → backup, then settings → restore of that file into a fresh database. */
@RunWith(RobolectricTestRunner.class)
public class BackupScreensTest {

    /**
     * Counts rows with the given name: the table name is part of the SQL text, the name is bound
     * as a parameter, and the cursor and helper are closed before returning.
     */
    private static int count(CsAppMl21Activity main, String table, String name) {
        DatabaseHelper db = new DatabaseHelper(main);
        Cursor c = db.getReadableDatabase().rawQuery("SELECT _id FROM " + table + " WHERE name = ?", new String[] {name});
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    @Test
    public void aBackupMadeInSettingsRestoresTheEnteredRowsIntoAnEmptyDatabase() {
        CsAppMl21Activity main = launch();
        addCustomer(main, "Ann Lee", "555 0101", "ann@example.com");
        addEmployee(main, "Eve Hart");
        menu(main, R.id.menu_cfg);
        AppConfigActivity cfg = next(main, AppConfigActivity.class);
        click(cfg, R.id.btnCfgBackup);
        FileManagerActivity folder = next(cfg, FileManagerActivity.class);
        click(folder, R.id.submitButton);
        back(cfg, folder);
        // The backup screen reports the written file's path in a toast, so the latest toast text
        // is the file to restore.
        File backup = new File(ShadowToast.getTextOfLatestToast());
        assertTrue(backup.isFile());

        // an empty database: the file removed, the launcher makes it again
        main.deleteDatabase(main.getString(R.string.db_file_name));
        // Relaunching rebuilds the schema, giving tables without the two rows entered above.
        main = launch();
        assertEquals(0, count(main, "clients", "Ann Lee"));
        assertEquals(0, count(main, "resources", "Eve Hart"));

        menu(main, R.id.menu_cfg);
        cfg = next(main, AppConfigActivity.class);
        click(cfg, R.id.btnCfgRestore);
        FileManagerActivity files = next(cfg, FileManagerActivity.class);
        // Looks through the file list for the row whose name text matches the backup file's name.
        for (TextView name : find(files.findViewById(R.id.listContainer), TextView.class)) {
            if (name.getText().toString().equals(backup.getName())) {
                ((View) name.getParent()).performClick(); // the row takes the touch
            }
        }
        // Picking a file closes the file manager; the restore runs only after the confirmation
        // dialog below is accepted.
        assertTrue(files.isFinishing());
        back(cfg, files);
        confirm();
        assertEquals(cfg.getString(R.string.cfg_restore_done), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(main, "clients", "Ann Lee"));
        assertEquals(1, count(main, "resources", "Eve Hart"));
        cfg.finish();
        back(main, cfg);
        column(main, "Eve Hart");
    }
}
