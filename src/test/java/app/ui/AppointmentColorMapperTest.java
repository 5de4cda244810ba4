/*
 * Checks AppointmentColorMapper against a seeded database: categories come back ordered by their
 * saved position, with their names and colour resources, and colour ids outside the palette map to
 * -1.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentValues;
import android.content.Context;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppointmentColorMapperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Inserts a shown category row with the given colour id and position and returns its row id;
     * the category columns live in the table named by tbl_appointments_name.
     */
    private long addCategory(DatabaseHelper db, String name, int colorId, int position) {
        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.category_table_description), name);
        values.put(context.getString(R.string.category_table_color), colorId);
        values.put(context.getString(R.string.category_table_show), 1);
        values.put(context.getString(R.string.BT_POSITION), position);
        return db.getWritableDatabase().insertOrThrow(context.getString(R.string.tbl_appointments_name), null, values);
    }

    @Test
    public void categoriesAreListedInSavedOrderWithTheirColours() {
        new SettingsStore(context).initializeDatabase("en");
        DatabaseHelper db = new DatabaseHelper(context);
        // Clears the seeded categories so the lists hold only the two rows below.
        db.getWritableDatabase().delete(context.getString(R.string.tbl_appointments_name), null, null);
        long red = addCategory(db, "red", 4, 0);
        long blue = addCategory(db, "blue", 2, 1);

        // the order screen moves "red" below "blue"
        ContentValues cv = new ContentValues();
        // Position 2 lies after blue's 1, so red should now sort second.
        cv.put(context.getString(R.string.BT_POSITION), 2);
        AppointmentColorMapper.updatePosition(red, cv, context, db);

        ArrayList<RecordEntry> entries = AppointmentColorMapper.loadEntries(context, db);
        assertEquals(blue, entries.get(0).getRowId());
        assertEquals(red, entries.get(1).getRowId());
        assertEquals("blue", AppointmentColorMapper.loadNames(context, db).get(blue));
        HashMap<Long, Integer> colours = AppointmentColorMapper.getColorMap(context, db);
        // Colour id 4, saved for red, comes back as the same resource getColorResource gives, and
        // blue's id 2 gives a different one.
        assertEquals(AppointmentColorMapper.getColorResource(context, 4), (int) colours.get(red));
        assertNotEquals(colours.get(red), colours.get(blue));
        db.close();
    }

    @Test
    public void colourIdsOutsideThePaletteHaveNoBackground() {
        // Id 1 is inside the palette; -1 and 16 fall outside it and yield -1 instead of a
        // resource.
        assertEquals(R.color.reporta1, AppointmentColorMapper.getColorResource(context, 1));
        assertEquals(-1, AppointmentColorMapper.getColorResource(context, -1));
        assertEquals(-1, AppointmentColorMapper.getColorResource(context, 16));
    }
}
