/*
 * Works the to-do list from the main menu and the task editor, checking both the list and the
 * stored rows. setUp records how many tasks the list already shows, and every count check is
 * relative to that number. Saving in the editor does not refresh the list here; the test hands the
 * editor's start intent back to the list as an OK result, as happens when the editor finishes.
 * Rows are found by laying out the RecyclerView at a fixed size and reading each child's title
 * view.
 */
package gmin.app.reservations.ts.free.tdl;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import app.ui.DatabaseHelper;
import app.ui.EntryStore;
import app.ui.EventDao;
import gmin.app.reservations.ts.free.ActHtmlViewer;
import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.history.DlgAddHistClosingComment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The to-do list, opened from the main screen's menu: tasks are entered in the task editor, listed,
 * ticked done (closing history entry and comment), deleted, reported and armed as reminders.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoTasksTest {
    Application app;
    ToDoTasksActivity todo;
    /**
     * Item count right after opening, so tests do not depend on which tasks the app starts with.
     */
    int seeded;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void openToDoListFromMainMenu() {
        app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(gmin.app.reservations.ts.free.CsAppStartActivity.class, launch).setup().get();
        Activity main = Robolectric.buildActivity(gmin.app.reservations.ts.free.CsAppMl21Activity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.ibtnMenu).performClick();
        idle();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.menu_task_manager).performClick();
        idle();
        todo = Robolectric.buildActivity(ToDoTasksActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        seeded = todo.recyclerView.getAdapter().getItemCount();
    }

    /** Opens the task editor with "+", types the title and saves; the list gets the result. */
    private CreateTaskActivity enterTask(String title, boolean save) {
        todo.findViewById(R.id.tdl_add).performClick();
        Intent started = shadowOf(todo).getNextStartedActivity();
        CreateTaskActivity editor = Robolectric.buildActivity(CreateTaskActivity.class, started).setup().get();
        // The title field is written directly; the editor's other fields keep their defaults.
        editor.etTitle.setText(title);
        if (save) {
            editor.findViewById(R.id.btnOK).performClick();
            // The result is delivered only when the editor is finishing, so a rejected save leaves
            // the list untouched.
            if (editor.isFinishing()) {
                shadowOf(todo).receiveResult(started, Activity.RESULT_OK, null);
            }
        }
        return editor;
    }

    /** The list row showing this task title. */
    private View row(String title) {
        RecyclerView rv = todo.recyclerView;
        // A RecyclerView has no children until it is measured and laid out; rows bound beyond the
        // 5000 px height would not be found.
        rv.measure(1000, 5000);
        rv.layout(0, 0, 1000, 5000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Matches the full title exactly; null is returned when no bound row shows it.
            if (title.equals(((TextView) rv.getChildAt(i).findViewById(R.id.td_descr)).getText().toString())) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void enteredTaskIsListed() {
        enterTask("Call the supplier", true);
        assertEquals(seeded + 1, todo.recyclerView.getAdapter().getItemCount());
        // The new task's day field shows 0.
        assertEquals("0", ((TextView) row("Call the supplier").findViewById(R.id.td_day)).getText().toString());
    }

    @Test
    public void rowOpensTaskEditorAndEditIsListed() {
        enterTask("Call the supplier", true);
        row("Call the supplier").findViewById(R.id.todo_ll2).performClick();
        row("Call the supplier").findViewById(R.id.bt_edit).performClick();
        Intent edit = shadowOf(todo).getNextStartedActivity();
        CreateTaskActivity editor = Robolectric.buildActivity(CreateTaskActivity.class, edit).setup().get();
        assertEquals("Call the supplier", editor.etTitle.getText().toString());
        editor.etTitle.setText("Call the printer");
        editor.findViewById(R.id.btnOK).performClick();
        // The result is delivered without the isFinishing check because the edited title is not
        // blank.
        shadowOf(todo).receiveResult(edit, Activity.RESULT_OK, null);
        assertNotNull(row("Call the printer"));
    }

    @Test
    public void emptyTitleIsCaught() {
        // A title of two spaces must keep the editor open and show a dialog; counting stored tasks
        // checks the database, not just the list.
        CreateTaskActivity editor = enterTask("  ", true);
        assertFalse(editor.isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog());
        DatabaseHelper db = new DatabaseHelper(app);
        assertEquals(seeded, EventDao.loadTasks(app, db).size());
    }

    @Test
    public void tickedTaskGetsClosingEntryAndCanBeDeleted() {
        enterTask("Order paper", true);
        ((CheckBox) row("Order paper").findViewById(R.id.td_yn)).setChecked(true);
        idle();
        // Ticking starts the closing-comment screen, and its id extra points at an entry that
        // already holds the task's title.
        Intent comment = shadowOf(todo).getNextStartedActivity();
        assertEquals(DlgAddHistClosingComment.class.getName(), comment.getComponent().getClassName());
        DatabaseHelper db = new DatabaseHelper(app);
        long entryId = comment.getLongExtra("id", -1);
        assertEquals("Order paper", EntryStore.getEntry(entryId, app, db).getAsString(app.getString(R.string._title_)));

        DlgAddHistClosingComment dlg = Robolectric.buildActivity(DlgAddHistClosingComment.class, comment).setup().get();
        ((TextView) dlg.findViewById(R.id.text_additional_info)).setText("delivered");
        // OK saves the typed text into that entry's info column.
        dlg.findViewById(R.id.btn_ok).performClick();
        assertEquals("delivered", EntryStore.getEntry(entryId, app, db).getAsString(app.getString(R.string.tl_col_info)));

        // A confirm dialog follows the comment; yes removes the task from both the database and
        // the list, back to the seeded count.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_yes).performClick();
        idle();
        assertEquals(seeded, EventDao.loadTasks(app, db).size());
        assertEquals(seeded, todo.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void taskReportHoldsTheTask() throws Exception {
        enterTask("Renew licence", true);
        todo.findViewById(R.id.tdl_report).performClick();
        Intent viewer = shadowOf(todo).getNextStartedActivity();
        assertEquals(ActHtmlViewer.class.getName(), viewer.getComponent().getClassName());
        // The report path reaches the viewer as a URI string in fp and is read back from disk as
        // UTF-8.
        String html = new String(Files.readAllBytes(new File(android.net.Uri.parse(viewer.getStringExtra("fp")).getPath()).toPath()), "UTF-8");
        assertTrue(html.contains("Renew licence"));
    }

    /** Whether a task reminder is armed for this time. */
    private boolean armed(long time) {
        boolean armed = false;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // An alarm counts only if its saved intent has the action AT and its trigger equals
            // the given millis; once any alarm matches, the result stays true.
            armed |= "AT".equals(shadowOf(a.operation).getSavedIntent().getAction()) && a.getTriggerAtMs() == time;
        }
        return armed;
    }

    @Test
    public void taskLaterTodayIsArmedOnSaveAndDisarmedOnDelete() {
        // The editor is left unsaved so that its time can be moved five minutes ahead before OK,
        // keeping the reminder in the future.
        CreateTaskActivity editor = enterTask("Visit", false);
        editor.taskTime.add(Calendar.MINUTE, 5);
        editor.findViewById(R.id.btnOK).performClick();
        // editor.getIntent() is the intent the list started, so the result answers that same
        // request.
        shadowOf(todo).receiveResult(editor.getIntent(), Activity.RESULT_OK, null);
        // The reminder must be set for exactly the task's time in milliseconds.
        assertTrue(armed(editor.taskTime.getTimeInMillis()));

        ((CheckBox) row("Visit").findViewById(R.id.td_yn)).setChecked(true);
        idle();
        // Confirming the delete after ticking must remove the alarm for that time.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_yes).performClick();
        idle();
        assertFalse(armed(editor.taskTime.getTimeInMillis()));
    }
}
