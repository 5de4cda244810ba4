/*
 * Exercises the main schedule screen end to end. Each test launches it and adds an employee
 * through the screens. The tests then drive date navigation, the employee filter, booking, the
 * appointment and free-slot popup menus, and the waiting list panel. They also cover contacting a
 * client, whole-day actions, backup and purge on exit, and the menu entries. Results are read from
 * the views and straight from the reservations table through times(). The shown date comes from
 * the renderer's static day state. WorkManager is initialized once per process because its state
 * carries over between tests.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.database.Cursor;

import app.ui.DatabaseHelper;
import app.ui.DayState;
import app.ui.ProductExpiry;
import gmin.app.reservations.ts.free.ntbcp.BgWorkerDrive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.concurrent.Executors;

import app.ui.SettingsStore;
import gmin.app.reservations.ts.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.ts.free.srch2.SearchResourceRsv_v2;
import gmin.app.reservations.ts.free.srch2.SearchRsv_v2;
import gmin.app.reservations.ts.free.tdl.ToDoTasksActivity;
import gmin.app.reservations.ts.free.vehicles.ActVehiclesList;
import widget.DayCellButton;
import widget.WeekDayButton;

import static gmin.app.reservations.ts.free.MainUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs, each driven from the launcher on data entered through the screens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * A fresh main screen for each test, with one employee already added in setUp.
     */
    CsAppMl21Activity main;

    @Before
    public void setUp() {
        main = launch();
        addEmployee(main, "Ann Lee");
    }

    /**
     * Column index of the employee added in setUp, found by name on the current grid.
     */
    private int ann() {
        return column(main, "Ann Lee");
    }

    private static int day() {
        // The day state is read statically, so it reflects whichever main screen last navigated.
        return DayScheduleRenderer.getDayState().day;
    }

    /** The employee names heading the day columns. */
    private static java.util.List<String> cells(Activity main) {
        java.util.List<String> names = new java.util.ArrayList<>();
        // Each day cell button heading a column carries an employee name.
        for (DayCellButton cell : find(main.findViewById(R.id.day_scrollcontainer_rows), DayCellButton.class)) {
            names.add(cell.getText().toString());
        }
        return names;
    }

    /** WorkManager, set up once for the whole run: it outlives a test. */
    private WorkManager work() {
        // WorkManager.initialize may run only once per process, so it is skipped once an earlier
        // test has done it; the single-thread executors run queued work off the test thread.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(main, new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(Executors.newSingleThreadExecutor()).build());
        }
        return WorkManager.getInstance(main);
    }

    private String setting(int key) {
        return SettingsStore.querySetting(main, main.getString(key));
    }

    @Test
    public void gridShowsTodayThenAGivenDate() {
        Calendar today = Calendar.getInstance();
        // Without date extras the grid opens on today.
        assertEquals(today.get(Calendar.DAY_OF_MONTH), day());
        assertTrue(slot(main, 0).getText().length() > 0);
        assertTrue(cells(main).contains("Ann Lee"));
        // The extras y, m and d open the grid on that date, and the day state holds them
        // unchanged.
        CsAppMl21Activity dated = open(CsAppMl21Activity.class, new Intent(main, CsAppMl21Activity.class)
                .putExtra("y", 2027).putExtra("m", 1).putExtra("d", 3));
        assertEquals(2027, DayScheduleRenderer.getDayState().year);
        assertEquals(1, DayScheduleRenderer.getDayState().month);
        assertEquals(3, day());
        // The first week day button's label includes the day number.
        assertTrue(find(dated.findViewById(R.id.day_scrollcontainer_rows), WeekDayButton.class).get(0).getText().toString().contains("3"));
    }

    @Test
    public void arrowsMoveBySpanAndThePickerOpensADate() {
        // A span under a week steps to the next working day (Monday 1 .. Sunday 7), a longer one jumps the span.
        int span = Integer.parseInt(setting(R.string.item_cfg_date_interval));
        Calendar expected = Calendar.getInstance();
        // Replays the stepping rule. With span 1 and working days 12345, starting on a Friday:
        // Saturday (DAY_OF_WEEK 7 maps to (7+5)%7+1=6) is not listed, nor is Sunday (1 maps to 7),
        // but Monday (2 maps to 1) is, so the loop stops there.
        do {
            // With a span of a week or more the condition is false at once, so the loop runs once
            // and jumps the whole span.
            expected.add(Calendar.DAY_OF_MONTH, span >= 7 ? span : 1);
        } while (span < 7 && !setting(R.string.item_cfg_ws_day).contains("" + ((expected.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1)));
        click(main, R.id.btnRight);
        assertEquals(expected.get(Calendar.DAY_OF_MONTH), day());
        click(main, R.id.btnApptLabel);
        DatePickerAct picker = next(main, DatePickerAct.class);
        // Tapping 12 in the picker's table chooses that day in the shown month.
        tap(picker.findViewById(R.id.tlDatePicker), "12");
        back(main, picker);
        assertEquals(12, day());
    }

    @Test
    public void filterByEmployeeAndSwitchTheSpan() {
        addEmployee(main, "Eve Hart");
        click(main, R.id.btnSelUser);
        // Picking an employee from the popup relabels the button and limits the columns to that
        // employee.
        tap(popupRoot(), "Eve Hart");
        assertEquals("Eve Hart", ((TextView) main.findViewById(R.id.btnSelUser)).getText().toString());
        assertTrue(cells(main).contains("Eve Hart"));
        assertFalse(cells(main).contains("Ann Lee"));
        menu(main, R.id.menu_cfg);
        AppConfigActivity cfg = next(main, AppConfigActivity.class);
        // After returning and switching to the day view, the test expects a stored interval of 14
        // and 14 week day buttons on the grid.
        tap(cfg.findViewById(R.id.rgCfgSpan), "7");
        cfg.finish();
        back(main, cfg);
        menu(main, R.id.mnuVwDay);
        assertEquals("14", setting(R.string.item_cfg_date_interval));
        assertEquals(14, find(main.findViewById(R.id.day_scrollcontainer_rows), WeekDayButton.class).size());
    }

    @Test
    public void newAppointmentFromTheButtonAndFromAFreePlace() {
        click(main, R.id.btnApptMakeNew);
        // Starting from the button passes no hour extra to the editor.
        assertFalse(started(main, AddAppointmentActivity.class).hasExtra("hour"));
        addCustomer(main, "Abe Stone", "5550102", "bob@example.com");
        // Booking at slot index 4 leaves exactly one appointment in this employee's column.
        book(main, ann(), 4);
        assertEquals(1, booked(main, ann()).size());
    }

    @Test
    public void appointmentDetailsAndItsMenu() {
        addCustomer(main, "Abe Stone", "5550102", "bob@example.com");
        book(main, ann(), 4);
        booked(main, ann()).get(0).performClick();
        idle();
        // A tap shows the appointment in the detail panel, whose top line includes its start time.
        assertEquals(View.VISIBLE, main.findViewById(R.id.cacheControlApptModeLayout).getVisibility());
        assertTrue(((TextView) main.findViewById(R.id.mnl_list_item_name_cache_inner_top)).getText().toString().contains("11:00"));
        // The day info button hides the detail panel again.
        click(main, R.id.btnDayInfo);
        assertEquals(View.GONE, main.findViewById(R.id.cacheControlApptModeLayout).getVisibility());
        longClick(booked(main, ann()).get(0));
        popup(R.id.mi_add_new);
        // Opening from an appointment's menu gives the editor that appointment's database id.
        assertTrue(started(main, AddAppointmentActivity.class).hasExtra("appointment_db_id"));
        longClick(booked(main, ann()).get(0));
        popup(R.id.mi_appt_mark_as_performed);
        // Marking as performed puts one entry in the panel; sending the appointment to the waiting
        // list adds a second and empties the column.
        assertEquals(1, children(main, R.id.pnlApptList).size());
        longClick(booked(main, ann()).get(0));
        popup(R.id.mi_appt_make_mobile);
        assertEquals(2, children(main, R.id.pnlApptList).size());
        assertEquals(0, booked(main, ann()).size());
        book(main, ann(), 6);
        longClick(booked(main, ann()).get(0));
        popup(R.id.mi_appt_delete);
        // Deletion happens only after the confirmation dialog is accepted.
        confirm();
        assertEquals(0, booked(main, ann()).size());
    }

    @Test
    public void waitingListEntryIsPlacedCopiedAndDeleted() {
        addCustomer(main, "Abe Stone", "5550102", "bob@example.com");
        book(main, ann(), 4);
        longClick(booked(main, ann()).get(0));
        popup(R.id.mi_appt_make_mobile);
        // The appointment taken off the grid is the panel's first child.
        AppointmentView waiting = (AppointmentView) children(main, R.id.pnlApptList).get(0);
        waiting.performClick();
        idle();
        // Tapping selects the waiting entry, which is then shown in yellow.
        assertEquals(Color.YELLOW, waiting.getCurrentTextColor());
        longClick(touch(main, ann(), 8));
        popup(R.id.mi_make_quick_appt);
        // A quick appointment is a new booking, so the waiting entry stays in the panel.
        assertEquals(1, booked(main, ann()).size());
        longClick(touch(main, ann(), 2));
        popup(R.id.cache_appt_cg_time);
        // Placing the waiting entry at slot 2 moves it from the panel onto the grid.
        assertEquals(2, booked(main, ann()).size());
        assertEquals(0, children(main, R.id.pnlApptList).size());
        longClick(booked(main, ann()).get(0));
        popup(R.id.mi_appt_make_mobile);
        longClick(children(main, R.id.pnlApptList).get(0));
        popup(R.id.cache_appt_make_quick_appointment);
        // The panel item for the entry acts only once confirmed, after which the panel is empty.
        confirm();
        assertEquals(0, children(main, R.id.pnlApptList).size());
    }

    @Test
    public void waitingListEntryIsPlacedOnAJanuaryDay() {
        CsAppMl21Activity dated = open(CsAppMl21Activity.class, new Intent(main, CsAppMl21Activity.class)
                .putExtra("y", 2027).putExtra("m", 1).putExtra("d", 9));
        int ann = column(dated, "Ann Lee");
        addCustomer(dated, "Abe Stone", "5550102", "bob@example.com");
        book(dated, ann, 4);
        longClick(booked(dated, ann).get(0));
        popup(R.id.mi_appt_make_mobile);
        click(dated, R.id.btnApptLabel);
        DatePickerAct picker = next(dated, DatePickerAct.class);
        // Stepping back one month from m=1 gives month 0 in the day state, so the entry lands in a
        // different month from the one where it was booked.
        click(picker, R.id.imgButtonPrev);
        tap(picker.findViewById(R.id.tlDatePicker), "12");
        back(dated, picker);
        assertEquals(0, DayScheduleRenderer.getDayState().month);
        assertEquals(12, day());
        longClick(touch(dated, ann, 2));
        popup(R.id.cache_appt_cg_time);
        assertEquals(0, children(dated, R.id.pnlApptList).size());
        assertEquals(1, booked(dated, ann).size());
        // The new day has exactly one row in the table, so the entry was stored there once.
        assertEquals(1, times().size());
    }

    /** Start and end of each reservation of the shown day, as "hh:mm-hh:mm", in start order. */
    private java.util.List<String> times() {
        java.util.List<String> out = new java.util.ArrayList<>();
        DayState d = DayScheduleRenderer.getDayState();
        // Uses its own helper and cursor, both closed by try-with-resources; the day state of the
        // shown date selects the rows.
        try (DatabaseHelper db = new DatabaseHelper(main); Cursor c = db.getReadableDatabase().rawQuery("SELECT hour, minute, end_hour, end_minute FROM reservations"
                + " WHERE year = ? AND month = ? AND day = ? ORDER BY hour, minute", new String[]{"" + d.year, "" + d.month, "" + d.day})) {
            while (c.moveToNext()) {
                // Zero-pads each value, so a row of 9, 5, 9, 20 becomes 09:05-09:20.
                out.add(String.format("%02d:%02d-%02d:%02d", c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3)));
            }
        }
        return out;
    }

    @Test
    public void waitingEntryCopiedIntoASlotKeepsItsDuration() {
        addCustomer(main, "Abe Stone", "5550102", "bob@example.com");
        java.util.List<String> before = times();
        book(main, ann(), 4);
        java.util.List<String> added = times();
        // Removing the rows that existed before leaves just the one added by this booking.
        added.removeAll(before);
        String booked = added.get(0);
        longClick(booked(main, ann()).get(0));
        popup(R.id.mi_appt_make_mobile);
        // Slot 8 is touched first; the panel item below then adds a row starting at that slot's
        // time.
        touch(main, ann(), 8);
        before = times();
        longClick(children(main, R.id.pnlApptList).get(0));
        popup(R.id.cache_appt_delete);
        added = times();
        added.removeAll(before);
        int start = slot(main, 8).hour * 60 + slot(main, 8).minute;
        // Length in minutes from the fixed positions of hh:mm-hh:mm: for 11:00-11:15 it is
        // 11*60+15-11*60-0 = 15.
        int length = Integer.parseInt(booked.substring(6, 8)) * 60 + Integer.parseInt(booked.substring(9)) - Integer.parseInt(booked.substring(0, 2)) * 60 - Integer.parseInt(booked.substring(3, 5));
        // The only new row must start at slot 8 and last as long as the original, for example
        // 13:00 plus 15 minutes gives 13:00-13:15.
        assertEquals(java.util.List.of(String.format("%02d:%02d-%02d:%02d", start / 60, start % 60, (start + length) / 60, (start + length) % 60)), added);
    }

    @Test
    public void deleteAllAtATimeRemovesOnlyThatTime() {
        addCustomer(main, "Abe Stone", "5550102", "bob@example.com");
        addEmployee(main, "Cy Dunn");
        book(main, ann(), 4);
        book(main, column(main, "Cy Dunn"), 4);
        book(main, ann(), 8);
        longClick(booked(main, ann()).get(1));
        // One appointment goes to the waiting list first; it must survive the delete-all below.
        popup(R.id.mi_appt_make_mobile);
        // Every row starting at slot 4's time, across both employees, should go; the check ensures
        // at least two exist.
        String at = String.format("%02d:%02d-", slot(main, 4).hour, slot(main, 4).minute);
        java.util.List<String> left = times();
        left.removeIf(t -> t.startsWith(at));
        assertTrue(times().size() - left.size() >= 2);
        longClick(slot(main, 4));
        // Delete-all from the time label removes only rows at that start time and leaves the
        // waiting entry.
        popup(R.id.cache_appt_delete_all_bt);
        assertEquals(left, times());
        assertEquals(1, children(main, R.id.pnlApptList).size());
    }

    @Test
    public void clientIsCalledFromTheAppointmentPopup() {
        addCustomer(main, "Abe Stone", "5550102", "bob@example.com");
        book(main, ann(), 4);
        longClick(booked(main, ann()).get(0));
        assertEquals(View.VISIBLE, popupView(R.id.mi_appt_call_layout).getVisibility());
        popup(R.id.mi_appt_call);
        // the contact popup offers the appointment's client; tapping the row opens the dialer on the number
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550102"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "dialer.Dial";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        TextView row = find(popupRoot(), TextView.class).stream().filter(t -> t.getText().toString().contains("Abe Stone")).findFirst().get();
        ((View) row.getParent()).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:5550102", started.getDataString());
    }

    @Test
    public void clientWithOnlyAMailAddressIsMailedFromTheAppointmentPopup() {
        // An empty phone number leaves the mail address as the only contact.
        addCustomer(main, "Abe Stone", "", "bob@example.com");
        // A non-empty mail pattern is stored before the mail item is used.
        SettingsStore.updateSetting(main, main.getString(R.string.settingsemailpattern), "See you");
        book(main, ann(), 4);
        longClick(booked(main, ann()).get(0));
        popup(R.id.mi_appt_send_email);
        TextView row = find(popupRoot(), TextView.class).stream().filter(t -> t.getText().toString().contains("Abe")).findFirst().get();
        assertTrue(((View) row.getParent()).isEnabled());
        ((View) row.getParent()).performClick();
        // The started intent wraps the mail intent as EXTRA_INTENT, as a chooser does; its
        // recipient is the client's address.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("bob@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void aWholeDayIsCopiedMessagedAndDeleted() {
        addCustomer(main, "Abe Stone", "5550102", "bob@example.com");
        book(main, ann(), 4);
        // The target is always a day other than today: the 11th when today is the 10th, otherwise
        // the 10th.
        int target = day() == 10 ? 11 : 10;
        longClick(find(main.findViewById(R.id.day_scrollcontainer_rows), WeekDayButton.class).get(0));
        popup(R.id.mi_move);
        DatePickerAct picker = next(main, DatePickerAct.class);
        tap(picker.findViewById(R.id.tlDatePicker), "" + target);
        back(main, picker);
        // Moving the day carries the appointment to the target day.
        assertEquals(target, day());
        assertEquals(1, booked(main, ann()).size());
        // the SMS app that sends the texts is installed
        ServiceInfo sms = new ServiceInfo();
        sms.packageName = "gmin.app.libsms";
        sms.name = "gmin.app.libsms.CsLibSmsSrvc";
        // Registers the SMS service so the day's texts can be started; the started intent carries
        // the client numbers under tn.
        shadowOf(main.getPackageManager()).addOrUpdateService(sms);
        longClick(find(main.findViewById(R.id.day_scrollcontainer_rows), WeekDayButton.class).get(0));
        popup(R.id.mi_appt_sms);
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_edit).performClick();
        // Lets the submitted send run before the started service is read.
        idle();
        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals("gmin.app.libsms.CsLibSmsSrvc", service.getComponent().getClassName());
        assertTrue(service.getStringArrayListExtra("tn").contains("5550102"));
        longClick(find(main.findViewById(R.id.day_scrollcontainer_rows), WeekDayButton.class).get(0));
        popup(R.id.mi_delete);
        confirm();
        assertEquals(0, booked(main, ann()).size());
    }

    @Test
    public void exitBacksUpChangedDataAndPurgesPastReservations() throws Exception {
        // Counts jobs already queued by earlier tests, since WorkManager outlives each test.
        int queued = work().getWorkInfosByTag(BgWorkerDrive.class.getName()).get().size();
        // The Drive backup is a paid product; the stand-in stamp makes it bought.
        main.getSharedPreferences(main.getPackageName(), 0).edit().putLong(ProductExpiry.getNtbcpKey(), System.currentTimeMillis()).commit();
        menu(main, R.id.menu_cfg);
        AppConfigActivity cfg = next(main, AppConfigActivity.class);
        click(cfg, R.id.cbCfgDriveBackup);
        // A one-day retention makes a booking on the 1st of the previous month old enough to be
        // purged on exit.
        tap(cfg.findViewById(R.id.rgCfgRetention), "A day");
        cfg.finish();
        back(main, cfg);
        addCustomer(main, "Abe Stone", "5550102", "bob@example.com");
        click(main, R.id.btnApptLabel);
        DatePickerAct picker = next(main, DatePickerAct.class);
        click(picker, R.id.imgButtonPrev);
        tap(picker.findViewById(R.id.tlDatePicker), "1");
        back(main, picker);
        DayState past = DayScheduleRenderer.getDayState();
        book(main, ann(), 4);
        // Back finishes the main screen, which should queue one Drive backup job and remove past
        // bookings.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertEquals(queued + 1, work().getWorkInfosByTag(BgWorkerDrive.class.getName()).get().size());
        destroy(main);
        CsAppMl21Activity again = open(CsAppMl21Activity.class, new Intent(RuntimeEnvironment.getApplication(), CsAppMl21Activity.class)
                .putExtra("y", past.year).putExtra("m", past.month).putExtra("d", past.day));
        // Reopened on that past day after the old instance is destroyed, the grid shows no
        // appointments.
        assertEquals(0, booked(again).size());
    }

    @Test
    public void exitQueuesNoBackupWithoutTheDrivePurchase() throws Exception {
        // The preference alone, with the purchase never made, then lapsed.
        main.getSharedPreferences(main.getPackageName(), 0).edit().putBoolean("ntbcp", true).commit();
        addCustomer(main, "Abe Stone", "5550102", "bob@example.com");
        int queued = work().getWorkInfosByTag(BgWorkerDrive.class.getName()).get().size();
        // A zero stamp first, then one 200 days old; 200*24*3600*1000 ms exceeds the int range,
        // hence the long literal.
        for (long bought : new long[]{0, System.currentTimeMillis() - 200L * 24 * 3600 * 1000}) {
            main.getSharedPreferences(main.getPackageName(), 0).edit().putLong(ProductExpiry.getNtbcpKey(), bought).commit();
            book(main, ann(), 4);
            main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Neither stamp lets exit queue a backup, so the count is unchanged.
            assertEquals(queued, work().getWorkInfosByTag(BgWorkerDrive.class.getName()).get().size());
        }
    }

    @Test
    public void menuEntriesOpenTheirScreens() {
        // Pairs of a menu id and the activity it should start.
        Object[][] entries = {
                {R.id.menu_cfg, AppConfigActivity.class}, {R.id.menu_customers, CustomersActivity.class},
                {R.id.menu_task_manager, ToDoTasksActivity.class}, {R.id.menu_report, SelRsvItems4rptDlg.class},
                {R.id.menu_customers_list, ActVehiclesList.class}, {R.id.mi_mass_message, MassMessageActivity2.class}};
        for (Object[] entry : entries) {
            menu(main, (Integer) entry[0]);
            started(main, (Class<?>) entry[1]);
        }
        // The quick queries sit in a popup, so menu_quick_queries is reopened for each; searches
        // and screens are matched by index.
        int[] searches = {R.id.menu_quick_srch_rvnts, R.id.menu_quick_srch_place_special, R.id.menu_quick_srch_place_advanced, R.id.menu_quick_srch_rvnts_adv};
        Class<?>[] screens = {SearchRsv_v2.class, SearchResourceRsv_v2.class, SearchResourceRsv_v2.class, SearchRsv_v2.class};
        for (int i = 0; i < searches.length; i++) {
            menu(main, R.id.menu_quick_queries);
            popup(searches[i]);
            started(main, screens[i]);
        }
    }

    /** The seed's first appointment: Employee-1's, today 10:00, 15 minutes. */
    @Test
    public void seededAppointmentShowsItsLengthAndSavesUnchanged() throws InterruptedException {
        java.util.List<String> seeded = times();
        booked(main).get(0).performClick();
        idle();
        // The detail panel's lower line shows the appointment's length.
        assertEquals("15 min", ((TextView) main.findViewById(R.id.mnl_list_item_name_cache_inner_bottom)).getText().toString());
        longClick(booked(main).get(0));
        popup(R.id.mi_add_new);
        AddAppointmentActivity editor = next(main, AddAppointmentActivity.class);
        click(editor, R.id.imSave);
        // Advances the looper clock so delayed work after saving runs before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(editor.isFinishing());
        // Saving without edits leaves the day's rows exactly as they were.
        assertEquals(seeded, times());
        menu(main, R.id.menu_cfg);
        AppConfigActivity cfg = next(main, AppConfigActivity.class);
        click(cfg, R.id.btnCfgEmployees);
        EmployeesSchedule schedule = next(cfg, EmployeesSchedule.class);
        ((android.view.ViewGroup) schedule.findViewById(R.id.employeesViewLayout)).getChildAt(0).performClick();
        popup(R.id.showCustomerViewRipple);
        SearchGroupReservationActivity search = next(schedule, SearchGroupReservationActivity.class);
        // the results are read on a background thread
        for (int i = 0; i < 100 && find(search.findViewById(R.id.manageAppointmentsDetailsLinearLayout), TextView.class).isEmpty(); i++) {
            // Polls up to 100 times at 50 ms each, about 5 seconds, idling the looper so results
            // posted back get shown.
            Thread.sleep(50);
            idle();
        }
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (TextView v : find(search.findViewById(R.id.manageAppointmentsDetailsLinearLayout), TextView.class)) {
            shown.add(v.getText().toString());
        }
        assertTrue(shown.contains("15 min"));
    }
}
