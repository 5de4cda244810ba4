/*
 * Drives the employee screens through the Screens helpers under Robolectric. Each test installs
 * the app fresh, reaches the week grid from the settings menu and adds a test employee before
 * acting on it. The helpers chain: schedule opens the grid, addEmployee saves through the editor
 * and returns the grid once the editor's result is back, and absences builds on addEmployee to
 * open the absence calendar at day 1 of a month. Every screen a tap starts is opened with next and
 * closed with back, so the parent has its result and is resumed before the next assertion reads
 * its views.
 */
package gmin.app.reservations.ts.free.clients;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import gmin.app.reservations.ts.free.ActHtmlViewer;
import gmin.app.reservations.ts.free.AppConfigActivity;
import gmin.app.reservations.ts.free.DatePickerAct;
import gmin.app.reservations.ts.free.EditAbsenceAct;
import gmin.app.reservations.ts.free.EditEmployeeAct;
import gmin.app.reservations.ts.free.EmployeeAbsencesAct;
import gmin.app.reservations.ts.free.EmployeesSchedule;
import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.SearchGroupReservationActivity;
import gmin.app.reservations.ts.free.SetDayPeriodAct;
import gmin.app.reservations.ts.free.TimePickerDlgAct;
import gmin.app.reservations.ts.free.rpt.SelEmpl4absrptDlg;

import static gmin.app.reservations.ts.free.clients.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Employees' working hours, absences and the absence report, from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class EmployeesTest {

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from a newly launched main screen with its
        // own database; fromMenu and the helpers below rely on Screens.main being set here.
        installApp();
    }

    /** The settings screen (main screen menu) opens the employees' week grid. */
    static EmployeesSchedule schedule() {
        // next asserts that the started screen is of the given class, so a menu entry that opened
        // something else fails here.
        AppConfigActivity settings = fromMenu(R.id.menu_cfg, AppConfigActivity.class);
        click(settings, R.id.btnCfgEmployees);
        return next(settings, EmployeesSchedule.class);
    }

    /**
     * Saves a new employee with the given name and a fixed phone number, and returns the grid
     * after the editor's result has been handed back to it.
     */
    static EmployeesSchedule addEmployee(String name) {
        EmployeesSchedule schedule = schedule();
        click(schedule, R.id.plusButton);
        EditEmployeeAct editor = next(schedule, EditEmployeeAct.class);
        type(editor, R.id.et_edp_name, name);
        type(editor, R.id.et_edp_phone, "5550199");
        click(editor, R.id.ebtn_dln_done);
        // back stops the grid, delivers the editor's result and restarts it, so the new name and
        // week row are present when the caller looks.
        back(schedule, editor);
        return schedule;
    }

    /** The grid row beside the employee's name button. */
    static LinearLayout week(EmployeesSchedule schedule, String name) {
        // Name buttons and week rows are parallel lists: the index of the name among the buttons
        // selects the grid row at the same index, and a missing name fails at once instead of
        // reading a wrong row.
        int i = indexOf(schedule.findViewById(R.id.employeesViewLayout), name);
        assertTrue(i >= 0);
        return (LinearLayout) ((LinearLayout) schedule.findViewById(R.id.scheduleViewLayout)).getChildAt(i);
    }

    @Test
    public void addedEmployeeGetsAWeekRow() {
        // Seven children, one cell per weekday.
        assertEquals(7, week(addEmployee("Eve Hart"), "Eve Hart").getChildCount());
    }

    @Test
    public void weekdayPeriodIsSet() {
        EmployeesSchedule schedule = addEmployee("Eve Hart");
        // Child 0 is the first weekday cell; the period screen receives it as extra d, which must
        // equal Calendar.MONDAY (2).
        week(schedule, "Eve Hart").getChildAt(0).performClick();
        SetDayPeriodAct period = next(schedule, SetDayPeriodAct.class);
        assertEquals(Calendar.MONDAY, period.getIntent().getIntExtra("d", -1));
        click(period, R.id.fromTime);
        Intent picker = started(period, TimePickerDlgAct.class);
        // The time picker is answered without being opened: the reply puts fromTime's id under svi
        // with hour 10 and minute 30, and the period screen fills that field.
        shadowOf(period).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("svi", R.id.fromTime).putExtra("h", 10).putExtra("m", 30));
        click(period, R.id.okBtn);
        back(schedule, period);
        // Reopening with the same intent reads the stored period back, so the check covers what
        // was saved and not just the field that was on screen.
        period = open(SetDayPeriodAct.class, period.getIntent());
        assertTrue(texts(period.findViewById(R.id.fromTime)).get(0).contains("10:30"));
    }

    static EditEmployeeAct edit(EmployeesSchedule schedule, String name) {
        // A tap on the name button shows a popup, and its editCustomerViewRipple entry starts the
        // editor.
        row(schedule.findViewById(R.id.employeesViewLayout), name).performClick();
        popup(R.id.editCustomerViewRipple);
        return next(schedule, EditEmployeeAct.class);
    }

    @Test
    public void employeeIsEditedShownAndDeleted() {
        EmployeesSchedule schedule = addEmployee("Eve Hart");
        EditEmployeeAct editor = edit(schedule, "Eve Hart");
        type(editor, R.id.et_edp_name, "Eve Stone");
        click(editor, R.id.ebtn_dln_done);
        back(schedule, editor);
        row(schedule.findViewById(R.id.employeesViewLayout), "Eve Stone").performClick();
        popup(R.id.showCustomerViewRipple);
        // The show entry starts SearchGroupReservationActivity with m set to 1; the intent is only
        // checked, and the screen is never opened.
        assertEquals(1, started(schedule, SearchGroupReservationActivity.class).getIntExtra("m", -1));
        editor = edit(schedule, "Eve Stone");
        click(editor, R.id.ebtn_dlr_delete);
        // The delete asks first, and confirm taps yes in the dialog shown last.
        confirm();
        back(schedule, editor);
        // row yields null here because indexOf returns -1 and ViewGroup.getChildAt gives null for
        // a negative index.
        assertNull(row(schedule.findViewById(R.id.employeesViewLayout), "Eve Stone"));
    }

    /** Adds an absence in June 2030 for Eve Hart from the calendar's name button. */
    static void addAbsence(EmployeeAbsencesAct calendar, int fromDay, int toDay, String comment) {
        // A tap on the employee's name button in the absence list starts a new absence for that
        // employee.
        row(calendar.findViewById(R.id.employee_absences_list_layout), "Eve Hart").performClick();
        EditAbsenceAct editor = next(calendar, EditAbsenceAct.class);
        click(editor, R.id.buttonDateStart);
        // pickDate answers the DatePickerAct the date button started, so no picker screen is
        // opened.
        pickDate(editor, 2030, Calendar.JUNE, fromDay);
        click(editor, R.id.buttonDateEnd);
        pickDate(editor, 2030, Calendar.JUNE, toDay);
        type(editor, R.id.etQty, comment);
        click(editor, R.id.ibSave);
        // A true isFinishing shows the save was accepted; a refused save leaves the editor open,
        // which endBeforeStartIsNotSaved relies on.
        assertTrue(editor.isFinishing());
        back(calendar, editor);
    }

    static EmployeeAbsencesAct absences() {
        EmployeesSchedule schedule = addEmployee("Eve Hart");
        // settingsButton on the grid opens the absence calendar.
        click(schedule, R.id.settingsButton);
        EmployeeAbsencesAct calendar = next(schedule, EmployeeAbsencesAct.class);
        click(calendar, R.id.btn_date);
        // Picking day 1 moves the calendar to the month the absences are added in, so day n sits
        // at child n-1 of each employee's row.
        pickDate(calendar, 2030, Calendar.JUNE, 1);
        return calendar;
    }

    /** 6 June 2030 is a Thursday, one of the working days (work_days) the calendar opens for absences. */
    @Test
    public void absenceShowsInTheCalendar() {
        EmployeeAbsencesAct calendar = absences();
        addAbsence(calendar, 6, 6, "Dentist");
        int eve = indexOf(calendar.findViewById(R.id.employee_absences_list_layout), "Eve Hart");
        LinearLayout days = (LinearLayout) ((LinearLayout) calendar.findViewById(R.id.employee_absence_list)).getChildAt(eve);
        // Day 6 is child 5 because the row starts at day 1, and a saved absence marks its cell
        // with the content description as_0.
        assertEquals("as_0", days.getChildAt(5).getContentDescription());
        days.getChildAt(5).performClick();
        EditAbsenceAct editor = next(calendar, EditAbsenceAct.class);
        assertEquals("Dentist", texts(editor.findViewById(R.id.etQty)).get(0));
        // The empty Wednesday before it opens a new absence for 5 June.
        days.getChildAt(4).performClick();
        Intent added = started(calendar, EditAbsenceAct.class);
        // The free cell starts the editor with ai -1 together with the tapped day 5 and the month,
        // which makes it a new absence.
        assertEquals(-1, added.getIntExtra("ai", 0));
        assertEquals(5, added.getIntExtra("d", -1));
        assertEquals(Calendar.JUNE, added.getIntExtra("m", -1));
        // After btn_more, the cell at child 5 no longer carries the mark, so the calendar has
        // moved away from the days of the absence.
        click(calendar, R.id.btn_more);
        days = (LinearLayout) ((LinearLayout) calendar.findViewById(R.id.employee_absence_list)).getChildAt(eve);
        assertNull(days.getChildAt(5).getContentDescription());
    }

    /** The picker covers the editor, so each pick stops and restarts it before the date comes back. */
    @Test
    public void pickedDatesAndTypedCommentOfAnAbsenceAreSaved() {
        EmployeeAbsencesAct calendar = absences();
        addAbsence(calendar, 6, 6, "Dentist");
        int eve = indexOf(calendar.findViewById(R.id.employee_absences_list_layout), "Eve Hart");
        LinearLayout days = (LinearLayout) ((LinearLayout) calendar.findViewById(R.id.employee_absence_list)).getChildAt(eve);
        days.getChildAt(5).performClick();
        EditAbsenceAct editor = next(calendar, EditAbsenceAct.class);
        type(editor, R.id.etQty, "Dentist and rest");
        click(editor, R.id.buttonDateStart);
        DatePickerAct picker = next(editor, DatePickerAct.class);
        // The picker is opened for real here: the outer row finds the table row holding the text
        // 10, and the inner one finds the cell inside it.
        row(row(picker.findViewById(R.id.tlDatePicker), "10"), "10").performClick();
        // back stops and restarts the editor before the picked date reaches it, which is the order
        // the method's note describes.
        back(editor, picker);
        click(editor, R.id.buttonDateEnd);
        picker = next(editor, DatePickerAct.class);
        row(row(picker.findViewById(R.id.tlDatePicker), "12"), "12").performClick();
        back(editor, picker);
        click(editor, R.id.ibSave);
        back(calendar, editor);

        days = (LinearLayout) ((LinearLayout) calendar.findViewById(R.id.employee_absence_list)).getChildAt(eve);
        // Moving the absence to days 10 to 12 clears day 6 (child 5), and day 10 (child 9) now
        // opens the same absence with the new comment.
        assertNull(days.getChildAt(5).getContentDescription());
        days.getChildAt(9).performClick();
        editor = next(calendar, EditAbsenceAct.class);
        assertEquals("Dentist and rest", texts(editor.findViewById(R.id.etQty)).get(0));
    }

    @Test
    public void endBeforeStartIsNotSaved() {
        EmployeeAbsencesAct calendar = absences();
        row(calendar.findViewById(R.id.employee_absences_list_layout), "Eve Hart").performClick();
        EditAbsenceAct editor = next(calendar, EditAbsenceAct.class);
        click(editor, R.id.buttonDateEnd);
        // The end is set to January (month 0) of an earlier year than the calendar's month, so
        // save must refuse and the editor stays open.
        pickDate(editor, 2020, 0, 1);
        click(editor, R.id.ibSave);
        assertFalse(editor.isFinishing());
    }

    @Test
    public void absenceReportFileHoldsTheAbsence() throws Exception {
        EmployeeAbsencesAct calendar = absences();
        addAbsence(calendar, 1, 2, "Dentist");
        // btn_sync opens the report dialog for absences.
        click(calendar, R.id.btn_sync);
        SelEmpl4absrptDlg report = next(calendar, SelEmpl4absrptDlg.class);
        click(report, R.id.abs_rpt_date_from);
        pickDate(report, 2030, Calendar.JUNE, 1);
        click(report, R.id.abs_rpt_date_to);
        pickDate(report, 2030, Calendar.JUNE, 30);
        RelativeLayout employee = (RelativeLayout) row(report.findViewById(R.id.abs_rpt_employee_list), "Eve Hart");
        ((CheckBox) employee.getChildAt(1)).setChecked(true);
        click(report, R.id.abs_rpt_export);
        // The first export asks for the report folder; the answer starts the export.
        Intent folder = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, folder.getAction());
        // The reply with a document-tree URI lets the export go on; idle then drains the main
        // looper, and installApp already made background tasks run inline.
        shadowOf(report).receiveResult(folder, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AReports")));
        idle();
        Intent viewer = started(report, ActHtmlViewer.class);
        // The viewer receives the written file's URI in fp, and the file is read from disk as
        // UTF-8 to check that both the name and the comment are in it.
        String html = new String(Files.readAllBytes(new File(Uri.parse(viewer.getStringExtra("fp")).getPath()).toPath()), "UTF-8");
        assertTrue(html.contains("Eve Hart"));
        assertTrue(html.contains("Dentist"));
    }
}
