/*
 * Shows an employee absence calendar around one selected date and redraws it whenever that date
 * changes. The date lives in the static selectedDate, which the week arrows, the date picker
 * result and onStart all change or read. Each change follows the same order: update the date
 * button's label, cancel any running AbsenceLoadTask, then start a new one. The task disables the
 * navigation buttons and draws week columns and absences off the UI thread through
 * AbsenceCalendarView, then enables the buttons again. onCreate must run first, since it creates
 * selectedDate, the database helper and the settings store that the task uses.
 */
package gmin.app.reservations.ts.free;

import app.ui.AbsenceCalendarView;
import app.ui.DatabaseHelper;
import app.ui.PanelToggle;
import app.ui.SettingsStore;
import app.ui.ThemeUtils;

import storage.DocumentPicker;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;

import androidx.activity.ComponentActivity;

import gmin.app.reservations.ts.free.rpt.SelEmpl4absrptDlg;

import java.util.Calendar;
import java.util.Locale;

public class EmployeeAbsencesAct extends ComponentActivity {

    /**
     * Opened in onCreate, passed to the background drawing code, and closed in onDestroy.
     */
    DatabaseHelper dbHelper;
    /**
     * Static, so every instance of this activity shares it; it stays null until onCreate, and
     * every method here that reads it relies on onCreate having run.
     */
    private static Calendar selectedDate = null;
    SettingsStore cacheStore;
    ComponentActivity context = this;

    Calendar startCalendar = Calendar.getInstance(), endCalendar = Calendar.getInstance();

    /**
     * Handed to both AbsenceCalendarView drawing calls as the day count to draw.
     */
    private static int dayCount = 31;
    /**
     * Step size of the arrow buttons: changeDay moves the date by multiplier * 7 days.
     */
    private static int weekDays = 7;
    /**
     * Holds the latest loader only; each reload cancels the previous task before replacing it, so
     * a finished or cancelled task is simply dropped.
     */
    AbsenceLoadTask absenceLoader = null;
    private PanelToggle syncer;

    /**
     * The absence an editor screen has selected; EditAbsenceAct holds one, still unset.
     */
    static class AbsenceItem {
    }

    /**
     * Invoked directly by onActivityResult after storage access is granted; it returns true for
     * every message.
     */
    final Handler.Callback messageCallback = new Handler.Callback() {
        // messages are accepted without further handling
        @Override
        public boolean handleMessage(Message msg) {
            return true;
        }
    };
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread creating
     * the activity (the main thread) and its posted runnables run there.
     */
    Handler uiHandler = new Handler();



    //------------------------------------------------------------------------------------------------------------------
    // Functions without dependence on the date range (day,week,month) //
    //-----------------------------------------------------------------//

    public void setDate(int y, int m, int d) {
        // Month is zero-based, as Calendar.MONTH expects; the label and the calendar are then
        // rebuilt the same way as after any other date change.
        selectedDate.set(Calendar.YEAR, y);
        selectedDate.set(Calendar.MONTH, m);
        selectedDate.set(Calendar.DATE, d);

        refreshDateLabel();
        if (this.absenceLoader != null && this.absenceLoader.isCancelled() == false) {
            this.absenceLoader.cancel(true);
        }
        this.absenceLoader = new AbsenceLoadTask(uiHandler);
        this.absenceLoader.execute();
    }
    /**
     * Same refresh as setDate but keeps the current date; onStart uses it to draw the calendar
     * each time the activity becomes visible.
     */
    private void reloadData() {
        refreshDateLabel();
        if (this.absenceLoader != null && this.absenceLoader.isCancelled() == false) {
            this.absenceLoader.cancel(true);
        }
        this.absenceLoader = new AbsenceLoadTask(uiHandler);
        this.absenceLoader.execute();
    }

    // move the selected date one week back or forward
    // callback of imagebutton less /more
    public boolean changeDay(View view) {

        int multiplier;

        // The less button steps back a week; any other view, including btn_more, steps forward.
        if (view.getId() == R.id.btn_less) {
            multiplier = -1;
        } else {
            multiplier = 1;
        }

        // Works on a copy so that a result outside the allowed years leaves selectedDate
        // unchanged.
        Calendar newDate = Calendar.getInstance();
        newDate.setTimeInMillis(selectedDate.getTimeInMillis());
        newDate.set(Calendar.SECOND, 0);
        newDate.set(Calendar.HOUR_OF_DAY, 1);
        // Example: Wednesday 10 Jan 2024 with btn_less gives Wednesday 3 Jan 2024; with btn_more,
        // Wednesday 17 Jan 2024.
        newDate.add(Calendar.DATE, multiplier * weekDays);


        // Same 1971 to 2100 window as the picker listener; returning false means the date did not
        // move and nothing is reloaded.
        if (newDate.get(Calendar.YEAR) < 1971 || newDate.get(Calendar.YEAR) > 2100) {
            return false;
        }

        // The time of day is reset to 00:01:00 before the new year, month and day are copied over.
        selectedDate.set(Calendar.SECOND, 0);
        selectedDate.set(Calendar.MINUTE, 1);
        selectedDate.set(Calendar.HOUR_OF_DAY, 0);
        selectedDate.set(Calendar.YEAR, newDate.get(Calendar.YEAR));
        selectedDate.set(Calendar.MONTH, newDate.get(Calendar.MONTH));
        // DATE and DAY_OF_MONTH are the same Calendar field, so this copies the day unchanged.
        selectedDate.set(Calendar.DATE, newDate.get(Calendar.DAY_OF_MONTH));


        // the day name is looked up but not used
        switch (newDate.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                this.context.getString(R.string.weekday_sunday);
                break;
            case Calendar.MONDAY:
                this.context.getString(R.string.weekday_monday);
                break;
            case Calendar.TUESDAY:
                this.context.getString(R.string.weekday_tuesday);
                break;
            case Calendar.WEDNESDAY:
                this.context.getString(R.string.weekday_wednesday);
                break;
            case Calendar.THURSDAY:
                this.context.getString(R.string.weekday_thursday);
                break;
            case Calendar.FRIDAY:
                this.context.getString(R.string.weekday_friday);
                break;
            case Calendar.SATURDAY:
                this.context.getString(R.string.weekday_saturday);
                break;
        }
        refreshDateLabel();
        if (this.absenceLoader != null && this.absenceLoader.isCancelled() == false) {
            this.absenceLoader.cancel(true);
        }
        this.absenceLoader = new AbsenceLoadTask(uiHandler);
        this.absenceLoader.execute();
        return true;
    }

    // date label update
    void refreshDateLabel() {
        String dayOfWeek;

        // The date button doubles as the label and as the way to open the date picker.
        Button tvSelectedDate = (Button) this.findViewById(R.id.btn_date);

        // %ta yields the locale's short weekday name; only its first letter (upper case) and
        // second letter (lower case) are kept. Example: "Mon" for 5 Feb 2024 becomes "Mo", and the
        // full label reads "Mo, 5-Feb-2024".
        dayOfWeek = String.format(Locale.getDefault(), "%ta", selectedDate);
        dayOfWeek = dayOfWeek.substring(0, 1).toUpperCase();
        // Guards weekday names only one character long, where substring(1, 2) would throw.
        if (String.format(Locale.getDefault(), "%ta", selectedDate).length() > 1) {
            dayOfWeek += String.format(Locale.getDefault(), "%ta", selectedDate).substring(1, 2).toLowerCase();
        }
        dayOfWeek += ", ";

        tvSelectedDate.setText(dayOfWeek + String.format(Locale.getDefault(),
                "%te-%tb-%tY", selectedDate, selectedDate, selectedDate));
    }

    // Callback of a date picker dialog, upon the selection of a date
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int month, int day) {

            // Years outside 1971 to 2100 are ignored silently, leaving the date and calendar as
            // they were.
            if (year < 1971 || year > 2100) return;
            selectedDate.set(Calendar.YEAR, year);
            selectedDate.set(Calendar.MONTH, month);
            selectedDate.set(Calendar.DATE, day);

            if (EmployeeAbsencesAct.this.absenceLoader != null && EmployeeAbsencesAct.this.absenceLoader.isCancelled() == false) {
                EmployeeAbsencesAct.this.absenceLoader.cancel(true);
            }
            EmployeeAbsencesAct.this.absenceLoader = new AbsenceLoadTask(uiHandler);
            EmployeeAbsencesAct.this.absenceLoader.execute();

        }
    };


    //------------------------------------------------------------------------------------------------------------------
    //  Elementary Event Handling           //
    //--------------------------------------//

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results change nothing, whatever the request code.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Request 17032 carries a storage folder choice; when access is granted, storage is
        // relocated and the callback is told. This branch always returns without redrawing the
        // calendar.
        if (requestCode == 17032) {
            DocumentPicker documentPicker = new DocumentPicker();
            documentPicker.handleResult(context, data);
            if (documentPicker.hasAccess(getApplicationContext())) {
                SettingsStore.relocateStorage(getApplicationContext());
                Message msg = new Message();
                msg.arg1 = R.id.dataDirectoryAccessEnabled;
                messageCallback.handleMessage(msg);
            }
            return;
        }

        if (data != null && data.hasExtra("y") && data.hasExtra("m")) {
            data.hasExtra("d");
        }
        // Request 13926 is read the same way as the picker result below; a result missing y, m or
        // d returns before any reload.
        if (data != null && requestCode == 13926) {
            if (!data.hasExtra("y") || !data.hasExtra("m") || !data.hasExtra("d")) {
                return;
            }
            selectedDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
            selectedDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
            selectedDate.set(Calendar.DATE, data.getExtras().getInt("d"));
        }

        // The picker answers with y/m/d. If any of these is missing, the method returns without
        // reloading.
        if (data != null && requestCode == this.getResources().getInteger(R.integer.RequestDatePicker)) {
            if (!data.hasExtra("y") || !data.hasExtra("m") || !data.hasExtra("d")) {
                return;
            }
            selectedDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
            selectedDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
            selectedDate.set(Calendar.DATE, data.getExtras().getInt("d"));
        }
        // Reached for every OK result except 17032, including the report dialog's 17412 and
        // results with no data, so the calendar is redrawn even when the date did not change.
        refreshDateLabel();
        if (this.absenceLoader != null && this.absenceLoader.isCancelled() == false) {
            this.absenceLoader.cancel(true);
        }
        this.absenceLoader = new AbsenceLoadTask(uiHandler);
        this.absenceLoader.execute();


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only for configuration changes the activity declares it handles, so the
        // edge-to-edge insets are set up again here rather than by recreation.
        ThemeUtils.setupEdgeToEdge(context, R.id.main_layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // The theme must be applied, and the no-title feature requested, before setContentView;
        // Android rejects requestWindowFeature once content has been set.
        ThemeUtils.applySavedTheme(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_employee_absences);


        ThemeUtils.setupEdgeToEdge(context, R.id.main_layout);

        cacheStore = new SettingsStore(context);
        dbHelper = new DatabaseHelper(context);

        // Reset to now on each creation, so a date left in the static field by an earlier instance
        // is not kept.
        selectedDate = Calendar.getInstance();


        // Both arrow listeners delegate to changeDay, which picks the direction from the clicked
        // view's id.
        View.OnClickListener listenerLess = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmployeeAbsencesAct.this.changeDay(v);
            }
        };
        View.OnClickListener listenerMore = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmployeeAbsencesAct.this.changeDay(v);
            }
        };

        ((ImageButton) findViewById(R.id.btn_less)).setOnClickListener(listenerLess);
        ((ImageButton) findViewById(R.id.btn_more)).setOnClickListener(listenerMore);

        View.OnClickListener dateButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker gets the current date and the date button's id; its answer comes back
                // to onActivityResult under RequestDatePicker.
                Intent intent = new Intent(context, DatePickerAct.class);
                intent.putExtra("svi", R.id.btn_date);
                intent.putExtra("y", EmployeeAbsencesAct.selectedDate.get(Calendar.YEAR));
                intent.putExtra("m", EmployeeAbsencesAct.selectedDate.get(Calendar.MONTH));
                intent.putExtra("d", EmployeeAbsencesAct.selectedDate.get(Calendar.DAY_OF_MONTH));
                EmployeeAbsencesAct.this.startActivityForResult(intent, EmployeeAbsencesAct.this.getResources().getInteger(R.integer.RequestDatePicker));
            }
        };
        ((Button) findViewById(R.id.btn_date)).setOnClickListener(dateButtonListener);


        findViewById(R.id.btn_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report dialog's OK result reaches the shared reload at the end of
                // onActivityResult.
                Intent myIntent = new Intent(context, SelEmpl4absrptDlg.class);
                startActivityForResult(myIntent, 17412);

            }
        });

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller always receives RESULT_OK when the screen is closed with this button.
                EmployeeAbsencesAct.this.setResult(RESULT_OK);
                EmployeeAbsencesAct.this.finish();
            }
        });


        ScreenSetup.apply(context);
        ThemeSetup.apply(context);

        syncer = new PanelToggle();
        syncer.setupToggle(context);
    }

    @Override
    protected void onDestroy() {
        // The loader is cancelled before the database is closed, since the task hands dbHelper to
        // the drawing code.
        if (this.absenceLoader != null) {
            this.absenceLoader.cancel(true);
        }
        if (dbHelper != null) {
            dbHelper.close();
        }

        // Call the base class method
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Call the base class method
        super.onPause();

    }

    @Override
    protected void onResume() {
        // Call the base class method
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Also covers the first start after onCreate, which is when the calendar is drawn
        // initially.
        reloadData();


    }

    // draw the absence calendar (background thread)
    class AbsenceLoadTask extends AsyncTask<Void, Void, Integer> {

        /**
         * When null, every phase of the task returns at once and nothing is drawn or disabled.
         */
        private Handler handler;

        public AbsenceLoadTask(Handler handler) {
            super();
            this.handler = handler;
        }


        /**
         * Disables close, both arrows and the date button so none can be pressed while the
         * calendar is being drawn.
         */
        protected void onPreExecute() {
            if (this.handler == null) {
                return;
            }
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    ((ImageButton) findViewById(R.id.btn_close)).setEnabled(false);
                    ((ImageButton) findViewById(R.id.btn_less)).setEnabled(false);
                    ((ImageButton) findViewById(R.id.btn_more)).setEnabled(false);
                    ((Button) findViewById(R.id.btn_date)).setEnabled(false);
                }
            });

        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            if (handler == null) {
                return 0;
            }

            // Week columns are drawn before absences; both calls receive the UI handler and the
            // shared selectedDate.
            AbsenceCalendarView.drawWeekColumns(context, cacheStore, handler, selectedDate, dayCount);
            AbsenceCalendarView.drawAbsenceCalendar(context, dbHelper, cacheStore, handler, selectedDate, dayCount);

            return 0;
        }

        /**
         * AsyncTask skips onPostExecute for a cancelled task, so after a cancel the buttons stay
         * disabled until the replacing task finishes.
         */
        protected void onPostExecute(Integer result) {
            if (this.handler == null) {
                return;
            }
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    ((ImageButton) findViewById(R.id.btn_close)).setEnabled(true);
                    ((ImageButton) findViewById(R.id.btn_less)).setEnabled(true);
                    ((ImageButton) findViewById(R.id.btn_more)).setEnabled(true);
                    ((Button) findViewById(R.id.btn_date)).setEnabled(true);
                }
            });

        }
    }
}
