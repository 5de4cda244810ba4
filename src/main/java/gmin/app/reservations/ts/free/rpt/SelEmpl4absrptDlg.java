/*
 * Lets the user choose employees and a date range and export an HTML report for them. Each record
 * that loadEmployees reads through AbsenceLoader becomes a row with a name and an
 * EmployeeCheckBox, and every check change rebuilds selectedEmployeeIds from all boxes. The range
 * lives in SharedPreferences under two keys and in startMillis and endMillis. It is edited through
 * DatePickerAct with request codes 17415 and 17416 and handled in onActivityResult. Export needs
 * storage access from DocumentPicker; without it, access is requested, and a granted result under
 * request code 17032 clicks export again. With access, a ReportTask runs
 * HtmlReports.exportReservationsReport in the background while the controls are disabled.
 */
package gmin.app.reservations.ts.free.rpt;

import storage.DocumentPicker;

import app.ui.AbsenceLoader;
import app.ui.DatabaseHelper;
import app.ui.RecordEntry;
import app.ui.SettingsStore;
import app.ui.ThemeUtils;
import app.ui.TimeFormatter;

import app.report.html.HtmlReports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;

public class SelEmpl4absrptDlg extends Activity {
    Activity activity = this;
    /**
     * -1 until setupDateControls loads the stored range. After that, start is at 00:00:00 of its
     * day and end at 23:59:00 of its day, and both are the bounds handed to the export.
     */
    long startMillis = -1, endMillis = -1;
    /**
     * A raw list of boxed employee ids that the check listener replaces in full. The export click
     * treats an empty list as nothing to export.
     */
    ArrayList selectedEmployeeIds = new ArrayList();
    /**
     * Taken in onCreate from the starting intent's "y", "m" and "d" extras, with today's fields
     * used for any that are missing.
     */
    int selectedYear, selectedMonth, selectedDay;

    /**
     * Carries the row id of the record it was built for, so the check listener can collect ids
     * without looking up names.
     */
    class EmployeeCheckBox extends CheckBox {
        private long employeeId;

        public long getEmployeeId() {
            return this.employeeId;
        }

        public EmployeeCheckBox(Context context, long id) {
            super(context);
            employeeId = id;
        }
    }

    /**
     * An alpha of 0.79 dims the date buttons and the export button while a report runs. Each
     * CheckBox inside a row's RelativeLayout is enabled or disabled as well, while the name views
     * stay as they are.
     */
    private void setControlsEnabled(boolean enabled) {
        float alpha;
        if (enabled) {
            alpha = 1.0f;
        } else {
            alpha = 0.79f;
        }
        this.findViewById(R.id.abs_rpt_date_from).setEnabled(enabled);
        this.findViewById(R.id.abs_rpt_date_from).setAlpha(alpha);
        this.findViewById(R.id.abs_rpt_date_to).setEnabled(enabled);
        this.findViewById(R.id.abs_rpt_date_to).setAlpha(alpha);
        this.findViewById(R.id.abs_rpt_export).setEnabled(enabled);
        this.findViewById(R.id.abs_rpt_export).setAlpha(alpha);

        for (int i = 0; i < ((LinearLayout) findViewById(R.id.abs_rpt_employee_list))
                .getChildCount(); i++) {
            if (((LinearLayout) findViewById(R.id.abs_rpt_employee_list))
                    .getChildAt(i) instanceof RelativeLayout) {
                RelativeLayout rl = (RelativeLayout) ((LinearLayout) findViewById(R.id.abs_rpt_employee_list))
                        .getChildAt(i);
                for (int j = 0; j < rl.getChildCount(); j++) {
                    if (rl.getChildAt(j) instanceof CheckBox) {
                        rl.getChildAt(j).setEnabled(enabled);
                    }
                }
            }
        }
    }

    private void loadEmployees() {
        ((LinearLayout) this.findViewById(R.id.abs_rpt_employee_list)).removeAllViews();
        DatabaseHelper dh = new DatabaseHelper(this.activity);

        RelativeLayout rl;
        TextView tv;

        // Looks up the platform's own check box drawable by name; getIdentifier returns 0 when
        // there is none.
        int checkBox = Resources.getSystem().getIdentifier("btn_check", "drawable", "android");

        ArrayList<RecordEntry> empls = AbsenceLoader.loadAll(activity, dh);
        for (RecordEntry re : empls) {
            long id = re.getRowId();
            String fn = re.getValues().getAsString(
                    getString(R.string.res_col_name));
            // Records with no name get no row, so they can never be selected.
            if (fn == null || fn.isEmpty()) {
                continue;
            }

            // Create the Relative layout container for textbox and checkbox
            rl = new RelativeLayout(this.activity);

            // Create textbox and add to the relative layout
            tv = new TextView(this.activity);
            tv.setPadding(this.getResources().getDimensionPixelSize(R.dimen.text_padding_start), 0, 0, 0);

            ThemeUtils.setTextViewAppearance(this.activity, tv, R.style.CellText);
            tv.setText(fn);
            tv.setTextColor(ThemeUtils.resolveThemeColor(this.activity, R.attr.textPrimaryColor));

            tv.setSingleLine(true);
            tv.setMaxEms(12);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            rl.addView(tv);
            // The view only holds RelativeLayout.LayoutParams after addView; before that,
            // getLayoutParams returns null. The cast and the added rules therefore depend on this
            // order.
            RelativeLayout.LayoutParams lpb = (RelativeLayout.LayoutParams) tv
                    .getLayoutParams();
            lpb.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lpb.addRule(RelativeLayout.CENTER_VERTICAL);
            tv.setLayoutParams(lpb);

            EmployeeCheckBox cb = new EmployeeCheckBox(this.activity, id);
            cb.setButtonDrawable(checkBox);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Go through all check boxes, fill the list of selected employees again
                    selectedEmployeeIds.clear();

                    for (int i = 0; i <
                            ((LinearLayout) findViewById(R.id.abs_rpt_employee_list)).getChildCount(); i++) {
                        if (((LinearLayout) findViewById(R.id.abs_rpt_employee_list))
                                .getChildAt(i) instanceof RelativeLayout) {
                            RelativeLayout rl = (RelativeLayout) ((LinearLayout) findViewById(R.id.abs_rpt_employee_list))
                                    .getChildAt(i);
                            for (int j = 0; j < rl.getChildCount(); j++) {
                                if (rl.getChildAt(j) instanceof EmployeeCheckBox) {
                                    boolean checked = ((EmployeeCheckBox) rl
                                            .getChildAt(j)).isChecked();
                                    if (!checked) {
                                        continue;
                                    }
                                    selectedEmployeeIds
                                            .add(((EmployeeCheckBox) rl.getChildAt(j))
                                                    .getEmployeeId());
                                }
                            }
                        }
                    }

                    // Only the icon reflects the selection here; the click handler checks the list
                    // itself.
                    if (selectedEmployeeIds.size() == 0) {
                        ((ImageButton) findViewById(R.id.abs_rpt_export))
                                .setImageResource(R.drawable.ic_export_disabled);
                    } else {
                        ((ImageButton) findViewById(R.id.abs_rpt_export))
                                .setImageResource(R.drawable.ic_export_enabled);
                    }
                }

            });
            ((ImageButton) findViewById(R.id.abs_rpt_export))
                    .setImageResource(R.drawable.ic_export_disabled);
            rl.addView(cb);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cb.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            cb.setLayoutParams(lp);

            LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            ((LinearLayout) this.findViewById(R.id.abs_rpt_employee_list)).addView(rl, lllp);
        }

        dh.close();
    }

    /**
     * doInBackground hands off to runReport and onPostExecute to onReportFinished. onPreExecute
     * disables the controls, and onReportFinished enables them again.
     */
    class ReportTask extends AsyncTask {
        Activity activity;
        String title;
        String message = "";
        String errorMessage = "";

        public ReportTask(Activity owningActivity, String dlgTitle) {
            this.activity = owningActivity;
            this.title = dlgTitle;
        }

        @Override
        protected void onPreExecute() {
            if (activity == null) {
                return;
            }

            setControlsEnabled(false);
        }

        /**
         * Returns 1 on every path, so a failure is reported only through errorMessage.
         */
        protected Integer runReport(Void... params) {
            DatabaseHelper dh = new DatabaseHelper(SelEmpl4absrptDlg.this.getApplicationContext());
            SettingsStore sd = new SettingsStore(SelEmpl4absrptDlg.this.getApplicationContext());
           

            int result = 1;

            if (activity != null) {
                try {
                    Thread.sleep(250);

                    DocumentPicker docPicker = new DocumentPicker();
                    // Access is checked again on the worker thread. When it is missing, the task
                    // asks for it and ends without exporting, and the export runs only once a
                    // later click finds access.
                    if (!docPicker.hasAccess(SelEmpl4absrptDlg.this.activity)) {
                        docPicker.requestAccess(SelEmpl4absrptDlg.this.activity);
                        dh.close();
                        return result;
                    }
                    
                    HtmlReports.exportReservationsReport(this.activity, dh,
                        selectedEmployeeIds, startMillis, endMillis);

                } catch (Exception ex) {
                    // Any exception leaves this generic message, which is shown as a long toast
                    // once the task ends.
                    errorMessage = activity.getString(R.string.report_export_failed);
                }
            }

            dh.close();
            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runReport((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onReportFinished((Integer) result);
        }

        protected void onReportFinished(Integer result) {
            setControlsEnabled(true);
            if (!errorMessage.isEmpty()) {
                Toast.makeText(SelEmpl4absrptDlg.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads the rows, then reads or creates the stored range and wires up the three buttons.
     */
    void setupDateControls() {
        loadEmployees();

        SharedPreferences sp = getSharedPreferences(
                this.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();

        Calendar c = Calendar.getInstance();
        // Start date
        startMillis = sp.getLong(this.getString(R.string.abs_rpt_start_pref_key),
                0);
        // 0 is the stored default and means no start has been saved yet. On that first run,
        // today's date at 00:00:00 is stored.
        if (startMillis > 0) {
            c.setTimeInMillis(startMillis);
        } else {
            // When dlg is runs for the first time, set date default to
            // today
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.HOUR_OF_DAY, 0);

            e.putLong(this.getString(R.string.abs_rpt_start_pref_key),
                    c.getTimeInMillis());
            e.commit();
            startMillis = c.getTimeInMillis();
        }

        ((Button) findViewById(R.id.abs_rpt_date_from))
                .setText(TimeFormatter.formatDate(this.activity, c));

        // End date
        endMillis = sp.getLong(this.getString(R.string.abs_rpt_end_pref_key), 0);
        // c still holds the start date at this point, so a missing end defaults to 23:59:00 thirty
        // days after the start day, not after today. With a stored start on day D, the end becomes
        // day D + 30 at 23:59.
        if (endMillis > 0) {
            c.setTimeInMillis(endMillis);
        } else {
            // When dlg is runs for the first time, set date limit default to
            // 30 days later
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.add(Calendar.DATE, 30);

            e.putLong(this.getString(R.string.abs_rpt_end_pref_key), c.getTimeInMillis());
            e.commit();
            endMillis = c.getTimeInMillis();
        }
        ((Button) findViewById(R.id.abs_rpt_date_to))
                .setText(TimeFormatter.formatDate(this.activity, c));

        findViewById(R.id.abs_rpt_date_from)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity,
                                gmin.app.reservations.ts.free.DatePickerAct.class);
                        // The current start goes out as "y", "m" and "d", with "m" as Calendar's
                        // zero-based month, plus the button id as "svi". The result arrives in
                        // onActivityResult under 17415.
                        intent.putExtra("svi", v.getId());
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(startMillis);
                        intent.putExtra("y",
                                c.get(Calendar.YEAR));
                        intent.putExtra("m",
                                c.get(Calendar.MONTH));
                        intent.putExtra("d", c.get(Calendar.DATE));
                        startActivityForResult(intent, 17415);
                    }
                });

        findViewById(R.id.abs_rpt_date_to)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity,
                                gmin.app.reservations.ts.free.DatePickerAct.class);
                        intent.putExtra("svi", v.getId());
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(endMillis);
                        intent.putExtra("y",
                                c.get(Calendar.YEAR));
                        intent.putExtra("m",
                                c.get(Calendar.MONTH));
                        intent.putExtra("d", c.get(Calendar.DATE));
                        startActivityForResult(intent, 17416);
                    }
                });

        findViewById(R.id.abs_rpt_export)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing is exported while no employee is checked.
                        if (selectedEmployeeIds == null
                                || selectedEmployeeIds.isEmpty()) {
                           return;
                        }
                        
                        DocumentPicker docPicker = new DocumentPicker();
                        // Without access, the request's result comes back to onActivityResult
                        // under 17032, which clicks this button again.
                        if (!docPicker.hasAccess(activity)) {
                            docPicker.requestAccess(activity);
                            
                        }else{
                            new ReportTask(activity, "...").execute(new Void[0]);
                        }
                       
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result of any request is dropped here, before the range check
        // below.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == 17032) {
            DocumentPicker docPicker = new DocumentPicker();
            docPicker.handleResult(activity, data);

            if (docPicker.hasAccess(this.getApplicationContext())) {
                // After a grant, the storage location is updated and the export button is clicked
                // again. That click now finds access and starts a ReportTask.
                SettingsStore.relocateStorage(this.getApplicationContext());

                setControlsEnabled(false);
                this.findViewById(R.id.abs_rpt_export).callOnClick();
            }
            return;
        }

        Calendar cal;
        if (requestCode == 17415) {
            // A missing intent or a year of 0 or less counts as a cancel and leaves the stored
            // start unchanged.
            if (data == null || data.getIntExtra("y", -1) <= 0) {
                // Datepicker has been canceled, do nothing
            } else {
                cal = Calendar.getInstance();

                // "m" comes back zero-based, as it went out, and is passed straight to
                // Calendar.set.
                cal.set(data.getIntExtra("y", -1),
                        data.getIntExtra("m", -1), data.getIntExtra("d", -1));
                // Set time to the start of the day
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 0);

                startMillis = cal.getTimeInMillis();

                SharedPreferences sp = getSharedPreferences(
                        this.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                e.putLong(this.getString(R.string.abs_rpt_start_pref_key),
                        cal.getTimeInMillis());
                e.commit();
                ((Button) findViewById(R.id.abs_rpt_date_from))
                        .setText(TimeFormatter.formatDate(this.activity, cal));
            }
        } else if (requestCode == 17416) {
            if (data == null || data.getIntExtra("y", -1) <= 0) {
                // Datepicker canceled
            } else {
                cal = Calendar.getInstance();

                cal.set(data.getIntExtra("y", -1),
                        data.getIntExtra("m", -1), data.getIntExtra("d", -1));
                // Set time to the end of the day
                cal.set(Calendar.SECOND, 0);
                // The stored end is 23:59:00 of the chosen day, matching the default end made in
                // setupDateControls.
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.HOUR_OF_DAY, 23);

                endMillis = cal.getTimeInMillis();

                SharedPreferences sp = getSharedPreferences(
                        this.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                e.putLong(getString(R.string.abs_rpt_end_pref_key), cal.getTimeInMillis());
                e.commit();
                ((Button) findViewById(R.id.abs_rpt_date_to))
                        .setText(TimeFormatter.formatDate(this.activity, cal));
            }
        }

        // Runs after either date result. A start after the end disables the export button and
        // fades its image to alpha 100 out of 255. For example, a start on day 10 at 00:00 and an
        // end on day 9 at 23:59 disable it, while the same day for both, 00:00 to 23:59, enables
        // it.
        if (startMillis > endMillis) {
            ((ImageButton) findViewById(R.id.abs_rpt_export)).setEnabled(false);
            ((ImageButton) findViewById(R.id.abs_rpt_export)).setImageAlpha(100);
        } else {
            ((ImageButton) findViewById(R.id.abs_rpt_export)).setEnabled(true);
            ((ImageButton) findViewById(R.id.abs_rpt_export)).setImageAlpha(255);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(this.activity);

        // requestWindowFeature must come before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.dlg_sel_empl4absrpt);

        selectedYear = selectedMonth = selectedDay = -1;
        if (this.getIntent() != null) {
            // Take the year, month day
            if (this.getIntent().hasExtra("y")
                    && this.getIntent().hasExtra("m")
                    && this.getIntent().hasExtra("d")) {
                selectedYear = this.getIntent().getIntExtra("y", -1);
                selectedMonth = this.getIntent().getIntExtra("m", -1);
                selectedDay = this.getIntent().getIntExtra("d", -1);
            }
        }
        // Reached when any of the three extras is missing. Each field then takes its extra if
        // present and today's value otherwise; with only "y" in the intent, the year comes from it
        // and the month and day from today.
        if (selectedYear == -1) {
            Calendar c = Calendar.getInstance();
            selectedYear = this.getIntent()
                    .getIntExtra("y", c.get(Calendar.YEAR));
            selectedMonth = this.getIntent().getIntExtra("m",
                    c.get(Calendar.MONTH));
            selectedDay = this.getIntent().getIntExtra("d",
                    c.get(Calendar.DATE));
        }

        setupDateControls();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
