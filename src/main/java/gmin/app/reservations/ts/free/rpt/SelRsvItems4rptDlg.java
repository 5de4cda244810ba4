/*
 * Turns the period and column choices into a booking report export. onCreate builds firstDate and
 * lastDate from the extras, then adds the two date buttons, one checkbox per column setting and
 * the export button. Date picks and the storage-access grant both come back through
 * onActivityResult. firstDate and lastDate are the shared state that the date captions, the export
 * button's enabled check and ReportTask all read; both are edited in place, so each later step
 * sees the latest pick.
 */
package gmin.app.reservations.ts.free.rpt;

import storage.DocumentPicker;

import app.ui.DatabaseHelper;
import app.ui.SettingsStore;
import app.ui.ThemeUtils;
import app.ui.TimeFormatter;

import app.report.html.HtmlReports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import gmin.app.reservations.ts.free.R;

import java.util.Calendar;

/**
 * Report dialog of the main menu: the booking chart and list of the shown period. It takes the
 * day shown on the main screen (y/m/d, month 0-based), the number of shown days (vd) and the
 * selected resource (ei, -1 for all), lets the user change the start and end dates and pick the
 * columns (items) of the booking list, then exports HtmlReports.exportCalendarReport. The column
 * choices are the shared-preference flags the report reads.
 */
public class SelRsvItems4rptDlg extends Activity {
    Activity activity = this;
    /**
     * Start day from the extras or today; read only in onCreate, to build firstDate.
     */
    int selectedYear, selectedMonth, selectedDay;
    /**
     * firstDate sits at 00:00 of the first day and lastDate at 23:59 of the last, so the range
     * covers whole days.
     */
    Calendar firstDate, lastDate;
    /**
     * Resource handed to the export; -1, the default when extra ei is absent, stands for all
     * resources.
     */
    long selectedItemId = -1;
    Button btnFirstDate, btnLastDate, btnExport;

    /**
     * Index-aligned with COLUMN_LABELS: checkbox i shows label i and stores its flag under key i.
     * The loop sizes itself by this array, so the two arrays must keep the same length.
     */
    static final int[] COLUMN_SETTINGS = {
            R.string.setting_reports_column_dur_label,
            R.string.setting_reports_column_resource_label,
            R.string.setting_reports_column_services_label,
            R.string.setting_reports_column_people_label,
            R.string.setting_reports_column_clients_label,
            R.string.setting_reports_column_notes_label,
            R.string.setting_reports_column_remarks_label,
            R.string.setting_reports_column_total_label};
    static final int[] COLUMN_LABELS = {
            R.string.col_duration, R.string.col_reserved, R.string.col_service, R.string.col_people,
            R.string.col_clients, R.string.col_value, R.string.col_notes, R.string.rprt_sum};

    /**
     * Writes the report off the UI thread; the controls stay disabled while it runs.
     */
    class ReportTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            setControlsEnabled(false);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The task opens a helper of its own and closes it in finally, so the database is
            // released even when the export throws.
            DatabaseHelper dh = new DatabaseHelper(activity.getApplicationContext());
            try {
                // The export gets clones, so the pickers editing firstDate and lastDate later
                // cannot reach the Calendars the running export holds.
                HtmlReports.exportCalendarReport(activity, dh, new SettingsStore(activity.getApplicationContext()),
                        selectedItemId, (Calendar) firstDate.clone(), (Calendar) lastDate.clone(), true);
            } finally {
                dh.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            setControlsEnabled(true);
        }
    }

    private void setControlsEnabled(boolean enabled) {
        btnFirstDate.setEnabled(enabled);
        btnLastDate.setEnabled(enabled);
        // Export comes back on only for a valid range, so a start after the end keeps it off even
        // after the task ends.
        btnExport.setEnabled(enabled && !firstDate.after(lastDate));
    }

    private void showDates() {
        btnFirstDate.setText(TimeFormatter.formatDate(activity, firstDate));
        btnLastDate.setText(TimeFormatter.formatDate(activity, lastDate));
        // Runs after every date change; for example, a first date of 10 May with a last date of 9
        // May disables export until one of the dates moves.
        btnExport.setEnabled(!firstDate.after(lastDate));
    }

    /**
     * Sends the button's view id as svi and the current y/m/d, with the month 0-based as Calendar
     * keeps it; the answer returns to onActivityResult under requestCode.
     */
    private void pickDate(View v, Calendar c, int requestCode) {
        Intent intent = new Intent(activity, gmin.app.reservations.ts.free.DatePickerAct.class);
        intent.putExtra("svi", v.getId());
        intent.putExtra("y", c.get(Calendar.YEAR));
        intent.putExtra("m", c.get(Calendar.MONTH));
        intent.putExtra("d", c.get(Calendar.DATE));
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a refused grant leaves the dates and controls as they were.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Once storage access is granted, the export runs without a second tap.
        if (requestCode == 17032) {
            DocumentPicker docPicker = new DocumentPicker();
            docPicker.handleResult(activity, data);
            // Storage is relocated and the export click repeated only when access is reported
            // after the grant; otherwise nothing more happens.
            if (docPicker.hasAccess(this.getApplicationContext())) {
                SettingsStore.relocateStorage(this.getApplicationContext());
                btnExport.callOnClick();
            }
            return;
        }
        // A missing intent or a year of 0 or less counts as a cancelled picker.
        if (data == null || data.getIntExtra("y", -1) <= 0) {
            return;
        }
        // The start keeps 00:00:00 and the end 23:59:00; for example, picking 3 June to 5 June
        // covers 3 June 00:00 through 5 June 23:59.
        if (requestCode == 17415) {
            firstDate.set(data.getIntExtra("y", -1), data.getIntExtra("m", -1), data.getIntExtra("d", -1), 0, 0, 0);
        } else if (requestCode == 17416) {
            lastDate.set(data.getIntExtra("y", -1), data.getIntExtra("m", -1), data.getIntExtra("d", -1), 23, 59, 0);
        }
        showDates();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(this.activity);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Same date contract as SelEmpl4absrptDlg: y, m and d together, otherwise today.
        Calendar c = Calendar.getInstance();
        selectedYear = c.get(Calendar.YEAR);
        selectedMonth = c.get(Calendar.MONTH);
        selectedDay = c.get(Calendar.DATE);
        if (getIntent().hasExtra("y") && getIntent().hasExtra("m") && getIntent().hasExtra("d")
                && getIntent().getIntExtra("y", -1) > 0) {
            selectedYear = getIntent().getIntExtra("y", -1);
            selectedMonth = getIntent().getIntExtra("m", -1);
            selectedDay = getIntent().getIntExtra("d", -1);
        }
        // vd defaults to 1, and any value below 1 is treated as 1 when lastDate is built.
        int viewDays = getIntent().getIntExtra("vd", 1);
        selectedItemId = getIntent().getLongExtra("ei", -1);

        firstDate = Calendar.getInstance();
        firstDate.set(selectedYear, selectedMonth, selectedDay, 0, 0, 0);
        // lastDate starts as a copy of firstDate, so 28 Jan with vd 7 gives 3 Feb 23:59;
        // Calendar.add carries the day over into the next month or year.
        lastDate = (Calendar) firstDate.clone();
        lastDate.add(Calendar.DATE, Math.max(viewDays, 1) - 1);
        lastDate.set(Calendar.HOUR_OF_DAY, 23);
        lastDate.set(Calendar.MINUTE, 59);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        btnFirstDate = new Button(this);
        btnFirstDate.setId(R.id.btnDateFrom);
        btnFirstDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(v, firstDate, 17415);
            }
        });
        ll.addView(btnFirstDate);
        btnLastDate = new Button(this);
        btnLastDate.setId(R.id.btnDateTo);
        btnLastDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(v, lastDate, 17416);
            }
        });
        ll.addView(btnLastDate);

        // The flags live in the preference file named after the package, and a key never written
        // shows as checked.
        final SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        for (int i = 0; i < COLUMN_SETTINGS.length; i++) {
            final String key = getString(COLUMN_SETTINGS[i]);
            CheckBox cb = new CheckBox(this);
            cb.setText(getString(COLUMN_LABELS[i]).replace(":", ""));
            cb.setChecked(sp.getBoolean(key, true));
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // commit writes synchronously, so the flag is stored before an export started
                    // right after the tap.
                    sp.edit().putBoolean(key, isChecked).commit();
                }
            });
            ll.addView(cb);
        }

        btnExport = new Button(this);
        btnExport.setId(R.id.btnExport);
        btnExport.setText(R.string.rprt_export);
        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without storage access the click only asks for it; a granted result repeats
                // this click from onActivityResult.
                DocumentPicker docPicker = new DocumentPicker();
                if (!docPicker.hasAccess(activity)) {
                    docPicker.requestAccess(activity);
                } else {
                    new ReportTask().execute(new Object[0]);
                }
            }
        });
        ll.addView(btnExport);

        ScrollView sv = new ScrollView(this);
        sv.addView(ll);
        setContentView(sv);
        // Fills the date captions only after every button exists, because showDates also sets the
        // export button's enabled state.
        showDates();
    }
}
