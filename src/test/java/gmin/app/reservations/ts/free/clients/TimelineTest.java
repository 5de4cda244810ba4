/*
 * Tests one record's timeline and the history timeline under Robolectric, reaching the record
 * timeline through VehiclesTest's helpers: add a record, press its row briefly to open the editor,
 * then open its timeline. Entries are added either through the entry editor or straight into the
 * database with EntryDao and EntryStore, and the screen then reads them back. RecyclerView rows
 * exist as child views only after layout, so every count or child lookup goes through rows, which
 * measures and lays the list out first.
 */
package gmin.app.reservations.ts.free.clients;

import android.app.Activity;
import android.content.ContentValues;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import app.ui.DatabaseHelper;
import app.ui.EntryDao;
import app.ui.EntryStore;
import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.history.ActEditHistoryEntry;
import gmin.app.reservations.ts.free.timeline.ActTimeLine;
import gmin.app.reservations.ts.free.timeline.ActTimeLineEntryEdit;
import gmin.app.reservations.ts.free.timeline_rsv.ActTimeLineRsv;
import gmin.app.reservations.ts.free.vehicles.ActVehicle;
import gmin.app.reservations.ts.free.vehicles.ActVehiclesList;

import static gmin.app.reservations.ts.free.clients.Screens.*;
import static org.junit.Assert.*;

/** A vehicle's timeline (from the vehicle editor) and the history timeline of all items. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    @Before
    public void setUp() {
        installApp();
    }

    static ActTimeLine vehicleTimeline() throws InterruptedException {
        // The 10 ms press counts as a tap that opens the editor, unlike the 800 ms hold that
        // selects rows in VehiclesTest.
        ActVehiclesList list = VehiclesTest.addVehicle(fromMenu(R.id.menu_customers_list, ActVehiclesList.class), "Van AB-123");
        VehiclesTest.press(row(VehiclesTest.rows(list), "Van AB-123"), 10);
        ActVehicle editor = next(list, ActVehicle.class);
        click(editor, R.id.btnShowTimeLine);
        return next(editor, ActTimeLine.class);
    }

    static RecyclerView rows(Activity screen) {
        RecyclerView rows = screen.findViewById(R.id.timeline_recycler_view);
        // Forcing measure and layout turns the adapter's items into child views before a test
        // reads them; 1000 by 2000 pixels leaves room for the few rows these tests create.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        return rows;
    }

    static void addEntry(ActTimeLine timeline, String title, String note) {
        click(timeline, R.id.add_entry_button);
        ActTimeLineEntryEdit editor = next(timeline, ActTimeLineEntryEdit.class);
        type(editor, R.id.text_desc, title);
        type(editor, R.id.text_additional_info, note);
        click(editor, R.id.btn_ok);
        // back returns the editor's result and resumes the timeline, which then lists the new
        // entry.
        back(timeline, editor);
    }

    @Test
    public void entriesAreAddedFilteredEditedAndDeleted() throws Exception {
        ActTimeLine timeline = vehicleTimeline();
        addEntry(timeline, "Oil change", "5W30");
        addEntry(timeline, "Tyres", "winter set");
        assertEquals(2, rows(timeline).getAdapter().getItemCount());
        // Typing in the search field filters at once: only the entry whose note contains winter is
        // left, so the count goes from 2 to 1.
        type(timeline, R.id.text_search, "winter");
        assertEquals(1, rows(timeline).getAdapter().getItemCount());

        // Child 0 is the one row the filter left.
        rows(timeline).getChildAt(0).performClick();
        ActTimeLineEntryEdit editor = next(timeline, ActTimeLineEntryEdit.class);
        assertEquals("Tyres", ((EditText) editor.findViewById(R.id.text_desc)).getText().toString());
        click(editor, R.id.btn_delete);
        confirm();
        back(timeline, editor);
        // Clearing the search shows every entry again: 2 added minus 1 deleted leaves 1.
        type(timeline, R.id.text_search, "");
        assertEquals(1, rows(timeline).getAdapter().getItemCount());
    }

    @Test
    public void emptyEntryIsNotSaved() throws Exception {
        ActTimeLine timeline = vehicleTimeline();
        click(timeline, R.id.add_entry_button);
        ActTimeLineEntryEdit editor = next(timeline, ActTimeLineEntryEdit.class);
        // With an empty title, OK is refused and the editor stays open.
        click(editor, R.id.btn_ok);
        assertFalse(editor.isFinishing());
    }

    @Test
    public void pickedEndDateKeepsTheLastMinutesOfTheDay() throws Exception {
        ActTimeLine timeline = vehicleTimeline();
        // An entry at 23:58 today lies at the very end of the day, so picking today as the end
        // date must still include it.
        Calendar late = Calendar.getInstance();
        late.set(Calendar.HOUR_OF_DAY, 23);
        late.set(Calendar.MINUTE, 58);
        late.set(Calendar.SECOND, 0);
        late.set(Calendar.MILLISECOND, 0);
        ContentValues entry = new ContentValues();
        entry.put(main.getString(R.string.field_title), "Night check");
        entry.put(main.getString(R.string.field_note), "");
        // The entry is tied to the record through the pi extra the timeline was started with.
        entry.put(main.getString(R.string.field_group_id), timeline.getIntent().getLongExtra("pi", -1));
        entry.put(main.getString(R.string.field_time), late.getTimeInMillis());
        EntryDao.insertEntry(entry, main, new DatabaseHelper(main));

        click(timeline, R.id.report_period_endtime);
        // pickDate answers the end-time picker with the entry's own day, and the list must still
        // count that one entry.
        pickDate(timeline, late.get(Calendar.YEAR), late.get(Calendar.MONTH), late.get(Calendar.DAY_OF_MONTH));
        assertEquals(1, rows(timeline).getAdapter().getItemCount());
    }

    @Test
    public void typedEntryTextSurvivesLeavingAndReturning() throws Exception {
        ActTimeLine timeline = vehicleTimeline();
        click(timeline, R.id.add_entry_button);
        // Built directly instead of through open, so the test keeps the controller and runs the
        // lifecycle itself.
        ActivityController<ActTimeLineEntryEdit> controller =
                Robolectric.buildActivity(ActTimeLineEntryEdit.class, started(timeline, ActTimeLineEntryEdit.class)).setup();
        ActTimeLineEntryEdit editor = controller.get();
        type(editor, R.id.text_desc, "Oil change");
        type(editor, R.id.text_additional_info, "5W30");
        // Stopping and restarting the editor is leaving the screen and coming back; the typed
        // texts must still be there afterwards.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals("Oil change", ((EditText) editor.findViewById(R.id.text_desc)).getText().toString());
        assertEquals("5W30", ((EditText) editor.findViewById(R.id.text_additional_info)).getText().toString());
    }

    /** History entries are written when a task or appointment is closed; one is stored as they are. */
    @Test
    public void historyEntriesAreListedAndEdited() throws Exception {
        // The history entry is stored directly with only a title and the current time, before the
        // timeline opens, so the history screen finds it on start.
        ContentValues entry = new ContentValues();
        entry.put(main.getString(R.string._title_), "Service done");
        entry.put(main.getString(R.string._date_), System.currentTimeMillis());
        EntryStore.saveEntry(entry, main, new DatabaseHelper(main));

        ActTimeLine timeline = vehicleTimeline();
        // label_select_view switches from the record's timeline to the history timeline.
        click(timeline, R.id.label_select_view);
        ActTimeLineRsv history = next(timeline, ActTimeLineRsv.class);
        assertEquals(1, rows(history).getAdapter().getItemCount());
        // The summary area is tapped and the looper drained before the same row's edit button is
        // pressed; after the edit, the same tap is repeated before the row's texts are read.
        rows(history).getChildAt(0).findViewById(R.id.TimelineRow_SummaryInfoBeginNowLayout).performClick();
        idle();
        rows(history).getChildAt(0).findViewById(R.id.TimelineRow_edit).performClick();
        ActEditHistoryEntry editor = next(history, ActEditHistoryEntry.class);
        assertEquals("Service done", ((EditText) editor.findViewById(R.id.text_desc)).getText().toString());
        type(editor, R.id.text_desc, "Service checked");
        click(editor, R.id.btn_ok);
        back(history, editor);
        rows(history).getChildAt(0).findViewById(R.id.TimelineRow_SummaryInfoBeginNowLayout).performClick();
        idle();
        // texts collects every text under the list, so the new title is found wherever the row
        // places it.
        assertTrue(texts(rows(history)).contains("Service checked"));
    }
}
