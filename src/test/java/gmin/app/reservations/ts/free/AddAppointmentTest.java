/*
 * Drives AddAppointmentActivity end to end under Robolectric and checks what reaches the
 * appointment table, the main screen's grid, the alarm list and the intents it starts. main()
 * follows the start screen to the main screen. opened() builds the screen a click started from its
 * recorded intent, and back() returns that screen's result to its starter, so the two are called
 * in the order the clicks happened. Resources are entered through the employee editor, stored rows
 * are read directly with a query, and popups are reached as the application's latest popup window.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.Manifest;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.ui.AbsenceLoader;
import app.ui.AppointmentColorMapper;
import app.ui.RecordEntry;
import app.ui.RowQueries;
import app.ui.ScheduleDao;
import app.ui.TimeFormatter;
import app.ui.DatabaseHelper;
import app.ui.EventRepository;
import app.ui.TaggedButton;
import gmin.app.reservations.ts.free.vehicles.ActVehicle;
import gmin.app.reservations.ts.free.vehicles.ActVehiclesList;
import widget.DayCellButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The appointment editor's jobs, driven from the main screen the way a user does, or started with
 * the intents the main screen sends (edit item, free-slot item).
 */
@RunWith(RobolectricTestRunner.class)
public class AddAppointmentTest {

    /**
     * Kept so a test can pause and resume the main screen after a save, which gives it the chance
     * to reload its grid.
     */
    private ActivityController<CsAppMl21Activity> mainScreen;

    private CsAppMl21Activity main() {
        // The main screen is built from the intent the start screen recorded, so it receives
        // whatever extras the start screen set.
        Activity start = Robolectric.buildActivity(CsAppStartActivity.class).setup().get();
        mainScreen = Robolectric.buildActivity(CsAppMl21Activity.class, shadowOf(start).getNextStartedActivity()).setup();
        return mainScreen.get();
    }

    /** Opens the screen the last click started. */
    private <T extends Activity> T opened(Activity from, Class<T> type) {
        // peek leaves the intent queued for back() to take later. The assert fails early when the
        // click opened a different screen.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private void back(Activity from, Activity done) {
        assertTrue(done.isFinishing());
        // getNextStartedActivity removes the starter's queued intent, the one opened() peeked.
        // receiveResult uses it to match the request and passes the finished screen's code and
        // data to the starter.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivity(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    private void idle() {
        // Advances the main looper's clock by 100 ms and runs the tasks due in that time,
        // including posted and shortly delayed UI work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Depth-first, parent before children, and the root itself is included when it matches.
     */
    private static void collect(View v, Class<?> type, ArrayList<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    private static View withText(View root, Class<?> type, String text) {
        ArrayList<View> views = new ArrayList<>();
        collect(root, type, views);
        // Returns the first exact text match in depth-first order. Collected views must be
        // TextView subclasses, or the cast fails.
        for (View v : views) if (((TextView) v).getText().toString().equals(text)) return v;
        throw new AssertionError("no " + text);
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** A bookable resource, entered on the employee screen; returns its id. */
    private long resource(Activity a, String name) {
        // The editor runs as a separate activity. Its done button writes the record that loadAll
        // then reads back.
        EditEmployeeAct editor = Robolectric.buildActivity(EditEmployeeAct.class).setup().get();
        ((EditText) editor.findViewById(R.id.et_edp_name)).setText(name);
        editor.findViewById(R.id.ebtn_dln_done).performClick();
        // Stays -1 when no record has the name. With duplicate names, the last one loaded wins.
        long id = -1;
        for (RecordEntry r : AbsenceLoader.loadAll(a, new DatabaseHelper(a)))
            if (name.equals(r.getValues().getAsString(a.getString(R.string.col_group_name)))) id = r.getRowId();
        return id;
    }

    /** Picks a resource in the event popup. */
    private void chooseEvent(AddAppointmentActivity add, String name) {
        // laySelectEvent opens a popup of resource buttons. The first button whose label equals
        // the name is clicked.
        add.findViewById(R.id.laySelectEvent).performClick();
        withText(popup(), Button.class, name).performClick();
        idle();
    }

    private void setTime(AddAppointmentActivity add, int layout, int hour, int minute) {
        add.findViewById(layout).performClick();
        // The time picker is a separate activity, and its choice reaches the editor only through
        // back().
        TimePickerDlgAct picker = opened(add, TimePickerDlgAct.class);
        picker.hourPicker.setValue(hour);
        // The minute picker is set by index minute / 5, so 30 gives 6 and 7 would give 1.
        picker.minutePicker.setValue(minute / 5);
        withText(picker.getWindow().getDecorView(), Button.class, picker.getString(android.R.string.ok)).performClick();
        back(add, picker);
    }

    private Cursor rows(Activity a, String where, String... args) {
        // Opens a new helper on each call and returns a cursor the caller must close.
        return new DatabaseHelper(a).getReadableDatabase().query(a.getString(R.string.tableAppointmentListName),
                null, where, args, null, null, null);
    }

    @Test
    public void createsAtDateAndTimeForResource() {
        CsAppMl21Activity main = main();
        long chair = resource(main, "Chair 1");
        main.findViewById(R.id.btnApptMakeNew).performClick();
        AddAppointmentActivity add = opened(main, AddAppointmentActivity.class);

        Calendar day = Calendar.getInstance();
        // Starting on the 10th and stepping forward to a Wednesday lands on a day from 10 to 16,
        // which stays within the current month.
        day.set(Calendar.DAY_OF_MONTH, 10);
        while (day.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) day.add(Calendar.DAY_OF_MONTH, 1);
        add.findViewById(R.id.etSelectDate).performClick();
        DatePickerAct dates = opened(add, DatePickerAct.class);
        // The day is picked by its number label among the picker's TaggedButton views.
        withText(dates.getWindow().getDecorView(), TaggedButton.class, "" + day.get(Calendar.DAY_OF_MONTH)).performClick();
        back(add, dates);
        setTime(add, R.id.layStartTime, 10, 30);
        chooseEvent(add, "Chair 1");
        // After the resource popup, the chosen name shows in etInterval.
        assertEquals("Chair 1", ((TextView) add.findViewById(R.id.etInterval)).getText().toString());
        ((EditText) add.findViewById(R.id.etAptTitle)).setText("Haircut");
        // a new appointment's description is typed in: the text editor stores only saved rows
        Intent before = shadowOf(add).peekNextStartedActivity();
        add.findViewById(R.id.etDescription).performClick();
        // The same intent object still heads the queue, which proves the click on the description
        // started no editor for this unsaved appointment.
        assertSame(before, shadowOf(add).peekNextStartedActivity());
        ((EditText) add.findViewById(R.id.etDescription)).setText("Wash first");
        add.findViewById(R.id.imSave).performClick();
        idle();

        // The new row's id is not known, so it is found by title.
        Cursor c = rows(add, add.getString(R.string.db_appt_title) + " = ?", "Haircut");
        assertTrue(c.moveToFirst());
        assertEquals("Wash first", c.getString(c.getColumnIndex(add.getString(R.string.db_appt_description))));
        // The stored month is zero-based, like Calendar.MONTH.
        assertEquals(day.get(Calendar.MONTH), c.getInt(c.getColumnIndex(add.getString(R.string.db_appt_month))));
        assertEquals(day.get(Calendar.DAY_OF_MONTH), c.getInt(c.getColumnIndex(add.getString(R.string.db_appt_day))));
        assertEquals(10, c.getInt(c.getColumnIndex(add.getString(R.string.db_appt_starthour))));
        assertEquals(30, c.getInt(c.getColumnIndex(add.getString(R.string.db_appt_startminute))));
        // 630 is 10:30 in minutes after midnight. The stored duration must equal end minus start,
        // for example 690 - 630 = 60 for an end at 11:30.
        assertEquals(c.getInt(c.getColumnIndex(add.getString(R.string.db_appt_endhour))) * 60 + c.getInt(c.getColumnIndex(add.getString(R.string.db_appt_endminute))) - 630,
                c.getInt(c.getColumnIndex(add.getString(R.string.db_appt_duration))));
        assertEquals(chair, c.getLong(c.getColumnIndex(add.getString(R.string.db_appt_eventid))));
        long id = c.getLong(c.getColumnIndex("_id"));
        c.close();
        // The result is handed back and the main screen is paused and resumed. One of its
        // AppointmentView cells must then carry the new id.
        back(main, add);
        mainScreen.pause().resume();
        idle();
        ArrayList<View> shown = new ArrayList<>();
        collect(main.getWindow().getDecorView(), AppointmentView.class, shown);
        boolean inGrid = false;
        // Several cells may be shown, and one carrying the id is enough.
        for (View v : shown) inGrid |= ((AppointmentView) v).getRecordId() == id;
        assertTrue(inGrid);
    }

    /** The new-appointment screen with a saved title, through the main screen's button. */
    private long create(CsAppMl21Activity main, String resource, String title) {
        // Sets only a resource and a title, and leaves every other field as the editor starts it.
        main.findViewById(R.id.btnApptMakeNew).performClick();
        AddAppointmentActivity add = opened(main, AddAppointmentActivity.class);
        chooseEvent(add, resource);
        ((EditText) add.findViewById(R.id.etAptTitle)).setText(title);
        add.findViewById(R.id.imSave).performClick();
        idle();
        back(main, add);
        // The row is found by title, so callers pass a title not used before in the same test.
        Cursor c = rows(main, main.getString(R.string.db_appt_title) + " = ?", title);
        assertTrue(c.moveToFirst());
        long id = c.getLong(c.getColumnIndex("_id"));
        c.close();
        return id;
    }

    /** Opens a stored appointment as the main screen's edit item does. */
    private AddAppointmentActivity edit(Activity main, long id) {
        Intent intent = new Intent(main, AddAppointmentActivity.class);
        // With appointment_db_id set, the editor loads the stored row, as the title check in
        // editsAndCancelKeepsData shows.
        intent.putExtra("appointment_db_id", id);
        return Robolectric.buildActivity(AddAppointmentActivity.class, intent).setup().get();
    }

    private String title(Activity a, long id) {
        Cursor c = rows(a, "_id = ?", "" + id);
        // Null means no row has that id, which is what deletesAfterConfirm checks after removal.
        String title = c.moveToFirst() ? c.getString(c.getColumnIndex(a.getString(R.string.db_appt_title))) : null;
        c.close();
        return title;
    }

    @Test
    public void editsAndCancelKeepsData() {
        CsAppMl21Activity main = main();
        resource(main, "Chair 1");
        long id = create(main, "Chair 1", "Haircut");

        AddAppointmentActivity add = edit(main, id);
        assertEquals("Haircut", ((EditText) add.findViewById(R.id.etAptTitle)).getText().toString());
        ((EditText) add.findViewById(R.id.etAptTitle)).setText("Colour");
        add.findViewById(R.id.ivRef).performClick();
        setTime(add, R.id.layStartTime, 15, 0);
        add.findViewById(R.id.imSave).performClick();
        idle();
        // Saving an edit reports RESULT_OK and rewrites the same id, so the new title and start
        // hour are read back under it.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("Colour", title(main, id));
        Cursor c = rows(main, "_id = ?", "" + id);
        assertTrue(c.moveToFirst());
        assertEquals(15, c.getInt(c.getColumnIndex(main.getString(R.string.db_appt_starthour))));
        // The description was not typed, and it is stored as "------".
        assertEquals("------", c.getString(c.getColumnIndex(main.getString(R.string.db_appt_description))));
        c.close();

        add = edit(main, id);
        ((EditText) add.findViewById(R.id.etAptTitle)).setText("Other");
        // Cancel reports RESULT_CANCELED, and the typed title "Other" does not reach the table.
        add.findViewById(R.id.imCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
        assertEquals("Colour", title(main, id));
    }

    @Test
    public void textFieldsAreEditedInTheTextEditor() {
        CsAppMl21Activity main = main();
        resource(main, "Chair 1");
        AddAppointmentActivity add = edit(main, create(main, "Chair 1", "Haircut"));
        // The description and the note of a saved appointment both open EditDescrTextAct. The
        // field id is added to the text so the two values differ.
        for (int field : new int[] { R.id.etDescription, R.id.et_note }) {
            add.findViewById(field).performClick();
            EditDescrTextAct editor = opened(add, EditDescrTextAct.class);
            ((EditText) editor.findViewById(R.id.et_dln_text)).setText("Short back " + field);
            editor.findViewById(R.id.ebtn_dln_done).performClick();
            back(add, editor);
            // The editor's result is written into the same field that opened it.
            assertEquals("Short back " + field, ((EditText) add.findViewById(field)).getText().toString());
        }
    }

    @Test
    public void deletesAfterConfirm() {
        CsAppMl21Activity main = main();
        resource(main, "Chair 1");
        long id = create(main, "Chair 1", "Haircut");

        AddAppointmentActivity add = edit(main, id);
        // Removal asks first. Only the dialog's yes button deletes the row and finishes the
        // editor.
        add.findViewById(R.id.btListRemove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_yes).performClick();
        idle();
        assertTrue(add.isFinishing());
        assertNull(title(main, id));
    }

    @Test
    public void slotDuringAbsenceIsRefused() {
        CsAppMl21Activity main = main();
        long chair = resource(main, "Chair 1");
        Calendar from = Calendar.getInstance();
        // The absence runs 4 hours from 08:00 on 6 May 2031, so until 12:00. The 10:00 slot
        // requested below falls inside it.
        from.set(2031, Calendar.MAY, 6, 8, 0, 0);
        ContentValues absence = new ContentValues();
        absence.put(main.getString(R.string.abs_col_owner_id), chair);
        absence.put(main.getString(R.string.abs_col_start), from.getTimeInMillis());
        // 4 * 3600000L is four hours in milliseconds. The L keeps the product in long arithmetic.
        absence.put(main.getString(R.string.abs_col_end), from.getTimeInMillis() + 4 * 3600000L);
        EventRepository.insertEntry(absence, main, new DatabaseHelper(main));

        // the main screen's free-slot item
        Intent intent = new Intent(main, AddAppointmentActivity.class);
        intent.putExtra("year", 2031);
        intent.putExtra("month", Calendar.MAY);
        intent.putExtra("day", 6);
        intent.putExtra("hour", 10);
        intent.putExtra("minute", 0);
        intent.putExtra("eid", chair);
        // The extras preset the date, the time and, through eid, the absent resource, as the main
        // screen's free-slot item does.
        AddAppointmentActivity add = Robolectric.buildActivity(AddAppointmentActivity.class, intent).setup().get();
        // The clash shows as a save button that cannot be clicked.
        assertFalse(add.findViewById(R.id.imSave).isClickable());

        // 13:00 is after the absence ends at 12:00, so save becomes clickable again.
        setTime(add, R.id.layStartTime, 13, 0);
        assertTrue(add.findViewById(R.id.imSave).isClickable());
    }

    @Test
    public void endBeforeStartIsNotSaved() {
        CsAppMl21Activity main = main();
        resource(main, "Chair 1");
        main.findViewById(R.id.btnApptMakeNew).performClick();
        AddAppointmentActivity add = opened(main, AddAppointmentActivity.class);
        chooseEvent(add, "Chair 1");
        ((EditText) add.findViewById(R.id.etAptTitle)).setText("Haircut");
        setTime(add, R.id.layStartTime, 14, 0);
        // An end at 13:00 before a start at 14:00 is -60 minutes. Save then keeps the editor open
        // and writes no row.
        setTime(add, R.id.layEndTime, 13, 0);
        add.findViewById(R.id.imSave).performClick();
        idle();
        assertFalse(add.isFinishing());
        Cursor c = rows(add, add.getString(R.string.db_appt_title) + " = ?", "Haircut");
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void picksClientFromCustomerList() {
        CsAppMl21Activity main = main();
        resource(main, "Chair 1");
        // The client row is inserted directly, with personal_parent set to the active row id that
        // RowQueries reports.
        ContentValues client = new ContentValues();
        client.put(main.getString(R.string.personal_name), "Ann");
        client.put(main.getString(R.string.personal_mailaddress), "Lee");
        client.put(main.getString(R.string.personal_mobile_1), "555 0100");
        client.put(main.getString(R.string.db_clist_email), "ann@example.com");
        client.put(main.getString(R.string.personal_parent), RowQueries.getActiveRowId(main));
        long ann = new DatabaseHelper(main).getWritableDatabase().insert(main.getString(R.string.perctn), null, client);
        main.findViewById(R.id.btnApptMakeNew).performClick();
        AddAppointmentActivity add = opened(main, AddAppointmentActivity.class);

        add.findViewById(R.id.etSelectCustomer).performClick();
        CustomersActivity customers = opened(add, CustomersActivity.class);
        // The editor opens the customer list with ppm set to true.
        assertTrue(customers.getIntent().getBooleanExtra("ppm", false));
        ArrayList<View> rows = new ArrayList<>();
        // Customer rows are found by their DayCellButton label, which begins with the name and the
        // personal_mailaddress value, "Ann Lee" here. The click goes to the label's parent.
        collect(customers.getWindow().getDecorView(), DayCellButton.class, rows);
        for (View row : rows)
            if (((TextView) row).getText().toString().startsWith("Ann Lee")) ((View) row.getParent()).performClick();
        back(add, customers);
        assertEquals("Ann Lee", ((TextView) add.findViewById(R.id.etCustomerName)).getText().toString());
        // Once a customer is set, clicking the field again shows a popup that holds a send-mail
        // button.
        add.findViewById(R.id.etSelectCustomer).performClick();
        popup().findViewById(R.id.btSendEmail).performClick();
        idle();
        Intent mail = shadowOf(add).getNextStartedActivity();
        // The mail goes through a chooser, and its wrapped intent carries the client's address in
        // EXTRA_EMAIL.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("ann@example.com", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        chooseEvent(add, "Chair 1");
        ((EditText) add.findViewById(R.id.etAptTitle)).setText("Haircut");
        add.findViewById(R.id.imSave).performClick();
        idle();
        Cursor c = rows(add, add.getString(R.string.db_appt_title) + " = ?", "Haircut");
        assertTrue(c.moveToFirst());
        // The customer id column is read as text, so the id is compared as a string.
        assertEquals("" + ann, c.getString(c.getColumnIndex(add.getString(R.string.db_appt_customerid))));
        c.close();
    }

    @Test
    public void choosesServicesWithTotals() {
        CsAppMl21Activity main = main();
        resource(main, "Chair 1");
        main.findViewById(R.id.btnApptMakeNew).performClick();
        AddAppointmentActivity add = opened(main, AddAppointmentActivity.class);
        add.findViewById(R.id.ivServices).performClick();
        ServiceSelectAct services = opened(add, ServiceSelectAct.class);
        // Each entry is name, duration in minutes and price. Together they make 15 + 30 = 45
        // minutes and 10 + 25.5 = 35.5.
        for (String[] service : new String[][]{{"Wash", "15", "10"}, {"Cut", "30", "25.5"}}) {
            services.findViewById(R.id.addReservation).performClick();
            ServiceEditAct editor = opened(services, ServiceEditAct.class);
            editor.nameEdit.setText(service[0]);
            editor.durationEdit.setText(service[1]);
            editor.priceEdit.setText(service[2]);
            withText(editor.getWindow().getDecorView(), Button.class, editor.getString(android.R.string.ok)).performClick();
            back(services, editor);
        }
        ArrayList<View> boxes = new ArrayList<>();
        collect(services.findViewById(R.id.view5), ServiceSelectAct.ServiceCheckBox.class, boxes);
        for (View box : boxes) {
            // each row: the box, then the name, duration and price
            TextView name = (TextView) ((ViewGroup) ((ViewGroup) box.getParent()).getChildAt(1)).getChildAt(0);
            if (name.getText().toString().equals("Wash") || name.getText().toString().equals("Cut"))
                ((CheckBox) box).setChecked(true);
        }
        // The total time must match TimeFormatter's text for 45 minutes. The price text only needs
        // to contain 35, which 35.5 does.
        assertEquals(TimeFormatter.formatDuration(services, 45), ((TextView) services.findViewById(R.id.servicestotalhours)).getText().toString());
        assertTrue(((TextView) services.findViewById(R.id.selectedTotalCurrency)).getText().toString().contains("35"));
        services.findViewById(R.id.saveServices).performClick();
        back(add, services);
        ArrayList<View> lines = new ArrayList<>();
        collect(add.findViewById(R.id.layDetail), TextView.class, lines);
        // After the two services come back, layDetail holds five TextViews.
        assertEquals(5, lines.size());

        chooseEvent(add, "Chair 1");
        ((EditText) add.findViewById(R.id.etAptTitle)).setText("Haircut");
        add.findViewById(R.id.imSave).performClick();
        idle();
        Cursor c = rows(add, add.getString(R.string.db_appt_title) + " = ?", "Haircut");
        assertTrue(c.moveToFirst());
        // The service id column holds a list read by parseEntryList, and two ticked services give
        // two entries.
        assertEquals(2, ScheduleDao.parseEntryList(c.getString(c.getColumnIndex(add.getString(R.string.db_appt_serviceids)))).size());
        c.close();
    }

    @Test
    public void serviceKeepsATypedPriceAndStaysOffOnceUnticked() {
        CsAppMl21Activity main = main();
        main.findViewById(R.id.btnApptMakeNew).performClick();
        AddAppointmentActivity add = opened(main, AddAppointmentActivity.class);
        add.findViewById(R.id.ivServices).performClick();
        ServiceSelectAct services = opened(add, ServiceSelectAct.class);
        services.findViewById(R.id.addReservation).performClick();
        ServiceEditAct editor = opened(services, ServiceEditAct.class);
        editor.nameEdit.setText("Wash");
        editor.durationEdit.setText("15");
        editor.priceEdit.setText("10");
        withText(editor.getWindow().getDecorView(), Button.class, editor.getString(android.R.string.ok)).performClick();
        back(services, editor);
        // the row: the box, then the name, duration and price
        ViewGroup row = (ViewGroup) withText(services.findViewById(R.id.view5), TextView.class, "Wash").getParent().getParent();
        // Child 2 of the inner group is the price field. Typing 12 there replaces the entered 10
        // before the box is ticked.
        ServiceSelectAct.ServiceCheckBox box = (ServiceSelectAct.ServiceCheckBox) row.getChildAt(0);
        ((EditText) ((ViewGroup) row.getChildAt(1)).getChildAt(2)).setText("12");
        box.setChecked(true);
        services.findViewById(R.id.saveServices).performClick();
        // The svi extra reads service id, 1 and the typed price 12.0, separated by colons.
        assertEquals(box.getServiceId() + ":1:12.0", shadowOf(services).getResultIntent().getStringExtra("svi"));
        back(add, services);

        add.findViewById(R.id.ivServices).performClick();
        // Built from the peeked intent, so the screen receives the svi selection saved before and
        // shows Wash ticked.
        ActivityController<ServiceSelectAct> again = Robolectric.buildActivity(ServiceSelectAct.class, shadowOf(add).peekNextStartedActivity()).setup();
        CheckBox wash = (CheckBox) ((ViewGroup) withText(again.get().findViewById(R.id.view5), TextView.class, "Wash").getParent().getParent()).getChildAt(0);
        assertTrue(wash.isChecked());
        wash.setChecked(false);
        // After the untick, the screen goes through stop and restart. Its result must still be an
        // empty svi string.
        again.pause().stop().restart().start().resume();
        again.get().findViewById(R.id.saveServices).performClick();
        assertEquals("", shadowOf(again.get()).getResultIntent().getStringExtra("svi"));
    }

    @Test
    public void savingArmsReminder() {
        CsAppMl21Activity main = main();
        long chair = resource(main, "Chair 1");
        // Notification permission, exact alarms and the battery optimisation exemption are all
        // granted before the save.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(main.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(main.getPackageName(), true);
        Calendar at = Calendar.getInstance();
        // Two days ahead keeps the 9:30 reminder in the future.
        at.add(Calendar.DAY_OF_MONTH, 2);
        Intent intent = new Intent(main, AddAppointmentActivity.class);
        intent.putExtra("year", at.get(Calendar.YEAR));
        intent.putExtra("month", at.get(Calendar.MONTH));
        intent.putExtra("day", at.get(Calendar.DAY_OF_MONTH));
        intent.putExtra("hour", 10);
        intent.putExtra("minute", 0);
        intent.putExtra("eid", chair);
        AddAppointmentActivity add = Robolectric.buildActivity(AddAppointmentActivity.class, intent).setup().get();

        add.findViewById(R.id.etSelectStatus1).performClick();
        popup().findViewById(R.id.status5).performClick(); // 30 minutes before
        idle();
        add.findViewById(R.id.imSave).performClick();
        idle();
        assertTrue(add.isFinishing());
        // 10:00 less 30 minutes is 9:30 on the same day. One scheduled alarm must trigger at
        // exactly that epoch time.
        at.set(Calendar.HOUR_OF_DAY, 9);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        boolean armed = false;
        // Other alarms may be scheduled as well, and one matching trigger is enough.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(main.getSystemService(AlarmManager.class)).getScheduledAlarms())
            armed |= alarm.getTriggerAtMs() == at.getTimeInMillis();
        assertTrue(armed);
    }

    @Test
    public void editsServantsAndShowsTheChosenOne() {
        CsAppMl21Activity main = main();
        main.findViewById(R.id.btnApptMakeNew).performClick();
        AddAppointmentActivity add = opened(main, AddAppointmentActivity.class);
        add.findViewById(R.id.btContact).performClick();
        UpdateServantActivity servants = opened(add, UpdateServantActivity.class);
        // servant_id names the row the screen edits. After OK, that row's first name must be the
        // typed text.
        long servant = servants.getIntent().getLongExtra("servant_id", -1);
        ArrayList<View> choices = new ArrayList<>();
        collect(servants.getWindow().getDecorView(), RadioButton.class, choices);
        // The name field is the second child of the checked radio button's parent.
        for (View choice : choices)
            if (((RadioButton) choice).isChecked())
                ((EditText) ((ViewGroup) choice.getParent()).getChildAt(1)).setText("Maria");
        withText(servants.getWindow().getDecorView(), Button.class, servants.getString(android.R.string.ok)).performClick();
        back(add, servants);
        assertEquals("Maria", ((Button) add.findViewById(R.id.etSelectEmployee)).getText().toString());
        assertEquals("Maria", AppointmentColorMapper.getAppointmentValues(servant, main, new DatabaseHelper(main))
                .getAsString(main.getString(R.string.db_slist_fname)));
    }

    @Test
    public void picksVehicleThenEditsAndRemovesIt() {
        CsAppMl21Activity main = main();
        ActVehicle record = Robolectric.buildActivity(ActVehicle.class).setup().get();
        ((EditText) record.findViewById(R.id.productName)).setText("Van AB-123");
        record.findViewById(R.id.btnYes).performClick();
        main.findViewById(R.id.btnApptMakeNew).performClick();
        AddAppointmentActivity add = opened(main, AddAppointmentActivity.class);

        add.findViewById(R.id.etSelectVehicle).performClick();
        ActVehiclesList list = opened(add, ActVehiclesList.class);
        View rows = list.findViewById(R.id.contentReservations);
        // The list is measured and laid out by hand so its rows have bounds and a touch at (1,1)
        // lands on a row.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        // The loop then climbs to the direct child of the list container, which is the row that
        // handles the touch.
        View row = withText(rows, TextView.class, "Van AB-123");
        while (row.getParent() != rows) row = (View) row.getParent();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point make a tap, and the list answers with the vehicle id
        // in its id extra.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        long van = shadowOf(list).getResultIntent().getLongExtra("id", -1);
        back(add, list);
        // The chosen vehicle's name shows in etServant.
        assertEquals("Van AB-123", ((TextView) add.findViewById(R.id.etServant)).getText().toString());

        add.findViewById(R.id.etSelectVehicle).performClick();
        // With a vehicle set, the field's popup offers edit and remove. Edit opens ActVehicle for
        // the same id.
        popup().findViewById(R.id.buttonEdit).performClick();
        idle();
        assertEquals(van, opened(add, ActVehicle.class).getIntent().getLongExtra("id", -1));
        add.findViewById(R.id.etSelectVehicle).performClick();
        popup().findViewById(R.id.btListRemove).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_yes).performClick();
        idle();
        // A confirmed removal hides the vehicle line.
        assertEquals(View.GONE, add.findViewById(R.id.etServant).getVisibility());
    }

    @Test
    public void callTimerTimeIsSavedWithTheAppointment() throws InterruptedException {
        CsAppMl21Activity main = main();
        resource(main, "Chair 1");
        main.findViewById(R.id.btnApptMakeNew).performClick();
        AddAppointmentActivity add = opened(main, AddAppointmentActivity.class);
        add.findViewById(R.id.btTimer).performClick();
        View timer = popup();
        timer.findViewById(R.id.popup_button_play_pause).performClick();
        Thread.sleep(1000); // the timer counts wall-clock time
        timer.findViewById(R.id.popup_button_play_pause).performClick();
        // Read after the second click, the counter shows about one second of elapsed time.
        assertEquals(" 0 : 01", ((TextView) timer.findViewById(R.id.popup_timer_counter)).getText().toString());
        // The running time is held in milliseconds on row 0, the draft of the unsaved appointment.
        long timed = ScheduleDao.getEntryValues(0, add, new DatabaseHelper(add)).getAsLong(add.getString(R.string.db_appt_timer2));
        assertTrue(timed >= 1000);
        // The timer popup is dismissed before the resource popup is opened.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        chooseEvent(add, "Chair 1");
        ((EditText) add.findViewById(R.id.etAptTitle)).setText("Call");
        add.findViewById(R.id.imSave).performClick();
        idle();
        Cursor c = rows(add, add.getString(R.string.db_appt_title) + " = ?", "Call");
        assertTrue(c.moveToFirst());
        // Saving copies the draft's timer value onto the new row unchanged.
        assertEquals(timed, c.getLong(c.getColumnIndex(add.getString(R.string.db_appt_timer2))));
        c.close();
        // the draft the next new appointment times in starts from zero again
        assertEquals(0L, (long) ScheduleDao.getEntryValues(0, add, new DatabaseHelper(add)).getAsLong(add.getString(R.string.db_appt_timer2)));
    }
}
