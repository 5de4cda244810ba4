/*
 * Edits one row of the event table as a to-do task. onCreate reads td and rd, builds the three
 * text fields and the date, time and OK buttons, and loads an existing row's texts and time into
 * them. taskTime holds the chosen moment, and the results of both pickers edit it in place. save
 * writes the fields back, inserting a new row with starting status values or updating the row by
 * id. It then calls ChangeTriggers.touchUpdatedAt and AlarmScheduler.rescheduleAll before
 * returning RESULT_OK.
 */
package gmin.app.reservations.ts.free.tdl;

import app.reminder.AlarmScheduler;
import app.ui.ChangeTriggers;
import app.ui.DatabaseHelper;
import app.ui.EventDao;
import app.ui.ThemeUtils;
import app.ui.TimeFormatter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import gmin.app.reservations.ts.free.DatePickerAct;
import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.TimePickerDlgAct;

import java.util.Calendar;

/**
 * Creates a to-do task (extra "td" -1) or edits one (its task id), with title, description,
 * remarks and date and time. Extra "rd" is the appointment the task belongs to (-1 for none).
 * Returns RESULT_OK once saved; a task without title is not saved.
 */
public class CreateTaskActivity extends Activity {
    DatabaseHelper dbHelper;
    /**
     * -1 means none: in taskId a task not yet stored, in appointmentId no linked appointment.
     */
    long taskId = -1, appointmentId = -1;
    /**
     * Starts at now; onCreate clears its seconds and millis, and a loaded task's stored time
     * replaces it.
     */
    Calendar taskTime = Calendar.getInstance();
    EditText etTitle, etDescription, etRemarks;
    Button btnDate, btnTime, btnSave;

    /**
     * Fields are added to ll in call order, so they appear as title, description, remarks.
     */
    private EditText addEditText(LinearLayout ll, int hint) {
        EditText et = new EditText(this);
        et.setHint(hint);
        ll.addView(et);
        return et;
    }

    private void showTime() {
        btnDate.setText(TimeFormatter.formatDate(this, taskTime));
        btnTime.setText(TimeFormatter.formatTime(this, taskTime));
    }

    /**
     * Writes the task. A new task starts open (not done, no completion time).
     */
    void save() {
        String title = etTitle.getText().toString();
        // A blank or whitespace-only title is refused and the activity stays open; the title is
        // stored trimmed, while description and remarks are stored as typed.
        if (title.trim().isEmpty()) {
            ThemeUtils.showProgressDialog(this, getString(R.string.empty_name));
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put(getString(R.string._time_tx_), title.trim());
        cv.put(getString(R.string._td_descr_), etDescription.getText().toString());
        cv.put(getString(R.string._td_remarks_), etRemarks.getText().toString());
        // The time is stored as millis from taskTime, whole minutes unless a loaded time carried
        // seconds.
        cv.put(getString(R.string._time_), taskTime.getTimeInMillis());
        if (taskId == -1) {
            // Only a new row gets the appointment link and the starting status fields; an update
            // writes just the four fields above and leaves the rest as stored.
            cv.put(getString(R.string._td_aiu_), appointmentId);
            cv.put(getString(R.string._td_aiu_till_), -1L);
            cv.put(getString(R.string._yn_), 0);
            cv.put(getString(R.string._yi_), -1L);
            // TaskListAdapter offers editing only for own tasks whose repeat reference is not -1.
            cv.put(getString(R.string._ri_), 0);
            // The returned row id replaces -1, so taskId names the inserted row from here on.
            taskId = EventDao.insertEvent(cv, this, dbHelper);
        } else {
            EventDao.updateEvent(taskId, cv, this, dbHelper);
        }
        // Runs after both insert and update, and before the result is set and the activity
        // finishes.
        ChangeTriggers.touchUpdatedAt(this, dbHelper);
        new AlarmScheduler().rescheduleAll(getApplicationContext(), dbHelper);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dbHelper = new DatabaseHelper(this);

        taskId = getIntent().getLongExtra("td", -1);
        appointmentId = getIntent().getLongExtra("rd", -1);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        etTitle = addEditText(ll, R.string.tdl_task_title);
        etDescription = addEditText(ll, R.string.tdl_task_description);
        etRemarks = addEditText(ll, R.string.tdl_task_remarks);

        // With seconds and millis cleared, a new task's time is a whole minute, for example
        // 14:30:00.000.
        taskTime.set(Calendar.SECOND, 0);
        taskTime.set(Calendar.MILLISECOND, 0);
        if (taskId != -1) {
            ContentValues cv = EventDao.getEvent(taskId, this, dbHelper);
            // A null row leaves the fields empty and the time at the current minute.
            if (cv != null) {
                etTitle.setText(cv.getAsString(getString(R.string._time_tx_)));
                etDescription.setText(cv.getAsString(getString(R.string._td_descr_)));
                etRemarks.setText(cv.getAsString(getString(R.string._td_remarks_)));
                taskTime.setTimeInMillis(cv.getAsLong(getString(R.string._time_)));
            }
        }

        btnDate = new Button(this);
        btnDate.setId(R.id.btnDateFrom);
        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateTaskActivity.this, DatePickerAct.class);
                intent.putExtra("svi", v.getId());
                intent.putExtra("y", taskTime.get(Calendar.YEAR));
                intent.putExtra("m", taskTime.get(Calendar.MONTH));
                intent.putExtra("d", taskTime.get(Calendar.DATE));
                // The month goes out 0-based, as Calendar keeps it; 9300 is the request code
                // onActivityResult checks for the date.
                startActivityForResult(intent, 9300);
            }
        });
        ll.addView(btnDate);
        btnTime = new Button(this);
        btnTime.setId(R.id.btnDateTo);
        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current hour and minute; the answer returns under 12763.
                Intent intent = new Intent(CreateTaskActivity.this, TimePickerDlgAct.class);
                intent.putExtra("svi", v.getId());
                intent.putExtra("h", taskTime.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("m", taskTime.get(Calendar.MINUTE));
                intent.putExtra("mg", 5);
                intent.putExtra("tt", "");
                startActivityForResult(intent, 12763);
            }
        });
        ll.addView(btnTime);
        btnSave = new Button(this);
        btnSave.setId(R.id.btnOK);
        btnSave.setText(android.R.string.ok);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        ll.addView(btnSave);
        setContentView(ll);
        showTime();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returns no data, leaves taskTime unchanged.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // The key m means the month in date results and the minute in time results. A date result
        // needs a year above 0 and changes only the day, keeping the time. A time result needs an
        // hour of 0 or more and changes only the hour and minute.
        if (requestCode == 9300 && data.getIntExtra("y", -1) > 0) {
            taskTime.set(data.getIntExtra("y", -1), data.getIntExtra("m", -1), data.getIntExtra("d", -1));
        } else if (requestCode == 12763 && data.getIntExtra("h", -1) >= 0) {
            taskTime.set(Calendar.HOUR_OF_DAY, data.getIntExtra("h", 0));
            taskTime.set(Calendar.MINUTE, data.getIntExtra("m", 0));
        }
        showTime();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }
}
