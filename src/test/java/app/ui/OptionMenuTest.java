/*
 * Checks that a choice in the popup shown by OptionMenu.showStatusMenu reaches the caller's
 * handler, and that the chosen value then sets the alarm time ScheduleDao computes. The popup is
 * shown on a bare Robolectric activity and one entry is clicked. After the main looper delivers
 * the handler message, the message's arg1 is written as the C3_int_Alm1_M value of a row inserted
 * straight into the C3 table. ScheduleDao.buildReminderValues must then return exactly that row,
 * with an alarm time taken from the row's date, its time and the chosen mode.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionMenuTest {

    @Test
    public void chosenReminderIsTheAlarmModeTheScheduleRemindsAt() {
        // setup() takes the activity through create, start and resume, so it has a window that the
        // anchor view and the popup can attach to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout anchor = new FrameLayout(activity);
        activity.setContentView(anchor);
        // Slot 0 takes the message's arg1 and slot 1 its obj. An array is used because the lambda
        // can only capture effectively final locals.
        final Object[] chosen = new Object[2];
        OptionMenu.showStatusMenu(activity, anchor, "Reminder", R.layout.context_menu2,
                new int[]{R.id.statusNr, R.id.status4, R.id.status9}, message -> {
                    chosen[0] = message.arg1;
                    chosen[1] = message.obj;
                    return true;
                });
        // Robolectric records the last PopupWindow the application showed, which is how the test
        // reaches the popup's content without a handle from showStatusMenu.
        TextView fifteenBefore = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.status4);
        // The entry under R.id.status4 must carry the text that getStatusText gives for status 2.
        assertEquals(OptionMenu.getStatusText(activity, 2), fifteenBefore.getText().toString());
        fifteenBefore.performClick();
        // The choice reaches the handler as a message on the main looper, so the looper is drained
        // before the chosen values are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, chosen[0]);
        assertEquals(fifteenBefore.getText().toString(), chosen[1]);

        // an appointment tomorrow at 10:30 with that reminder is reminded at 10:15
        Context context = activity.getApplicationContext();
        new SettingsStore(context).initializeDatabase("en");
        DatabaseHelper db = new DatabaseHelper(context);
        Calendar day = Calendar.getInstance();
        // Tomorrow keeps the appointment in the future whatever time the test runs.
        day.add(Calendar.DAY_OF_YEAR, 1);
        ContentValues appointment = new ContentValues();
        appointment.put(context.getString(R.string.C3_int_A2_year), day.get(Calendar.YEAR));
        // The month is stored zero-based, as Calendar.MONTH returns it.
        appointment.put(context.getString(R.string.C3_int_A3_month), day.get(Calendar.MONTH));
        appointment.put(context.getString(R.string.C3_int_A4_day), day.get(Calendar.DAY_OF_MONTH));
        appointment.put(context.getString(R.string.C3_int_A6_hour), 10);
        appointment.put(context.getString(R.string.C3_int_A7_minute), 30);
        // The status number from the popup, 2 here, becomes the row's reminder mode.
        appointment.put(context.getString(R.string.C3_int_Alm1_M), (Integer) chosen[0]);
        long id = db.getWritableDatabase().insertOrThrow(context.getString(R.string.C3), null, appointment);

        // Only one row exists, so exactly one reminder is expected, and its REM_UID must be the
        // inserted row id.
        ArrayList<?> reminders = ScheduleDao.buildReminderValues(context, db);
        assertEquals(1, reminders.size());
        ContentValues reminder = (ContentValues) reminders.get(0);
        assertEquals(id, (long) reminder.getAsLong(context.getString(R.string.REM_UID)));
        // Expected alarm: tomorrow at 10:30 less 15 minutes gives 10:15. Seconds and milliseconds
        // are zeroed so the epoch values compare exactly.
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 15);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        assertEquals(day.getTimeInMillis(), (long) reminder.getAsLong(context.getString(R.string.REM_ALARM)));
        db.close();
    }
}
