package gmin.app.reservations.ts.free;

import app.ui.AbsenceLoader;
import app.ui.BlockRepository;
import app.ui.ConfirmDialogs;
import app.ui.DatabaseHelper;
import app.ui.EventRepository;
import app.ui.PanelToggle;
import app.ui.SettingsStore;
import app.ui.ThemeUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.activity.ComponentActivity;

import java.util.Calendar;

/**
 * Activity pentru editare, actualizare, inserare persoana.
 */
public class EditEmployeeAct extends ComponentActivity {

    DatabaseHelper dbHelper;
    private PanelToggle helper;
    private ContentValues defaults = null;
    ComponentActivity activity = this;
    /**
     * -1 marks a new employee. It is set from the "e" extra in onCreate and checked by save, load
     * and delete.
     */
    long employeeId = -1;

    /*
     * Confirm dialog callback: deletes the employee together with its events and blocks.
     */
    Handler.Callback messageCallback =
    new Handler.Callback() {
        // The dialog reports the pressed button in arg1, and only its yes button's id triggers
        // the deletion. False is returned on every path.
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == R.id.confirm_yes) {
                // A new employee has no rows to delete.
                if (employeeId == -1) {
                    return false;
                }

                // Events and blocks linked to this id are removed before the employee row, which
                // AbsenceLoader also inserts, loads and updates.
                EventRepository.deleteByEventId(employeeId,activity, dbHelper);
                BlockRepository.deleteByEventId(employeeId,activity, dbHelper);
                AbsenceLoader.delete(employeeId,activity, dbHelper);
                // -1 is the value of Activity.RESULT_OK.
                setResult(-1);
                finish();
            }

            return false;
        }
    };
    
    /**
     * Create new employee or update an existing one
     */
    private void saveEmployee() {
        ContentValues ead = new ContentValues();
        // Each field is stored trimmed. On update only the keys put here are passed on.
        if (((EditText) findViewById(R.id.et_edp_name)).getText() != null) ead.put(getString(R.string.a_employee_name), ((EditText) findViewById(R.id.et_edp_name)).getText().toString().trim());
        if (((EditText) findViewById(R.id.et_edp_phone)).getText() != null) ead.put(getString(R.string.b_employee_phone), ((EditText) findViewById(R.id.et_edp_phone)).getText().toString().trim());
        if (employeeId != -1) { // update employee data
            AbsenceLoader.update(employeeId, ead,activity, dbHelper);
        } else { // new employee
            // Calendar constants run from SUNDAY=1 to SATURDAY=7, so the stored weekdays for
            // Monday to Sunday are 2, 3, 4, 5, 6, 7, 1.
            int[] layoutDays = new int[]{
                Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, 
                Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY
            };
            // Default field values for building
            ContentValues defaultDayData = new ContentValues();
            // start and end interval in hours	
            SettingsStore store = new SettingsStore(activity);
            String startOfInterval = store.getSetting(getString(R.string.settings_block_start));
            String endOfInterval   = store.getSetting(getString(R.string.settings_block_finished));
            // Only the hour before the colon is used, and minutes are stored as 0, so "08:30"
            // gives 8. A value whose hour part is not an integer throws here, before the employee
            // is inserted, so no partial record is left.
            int blockStart         = Integer.parseInt(startOfInterval.split(":")[0].trim());
            int blockFinished      = Integer.parseInt(endOfInterval.split(":")[0].trim());

            // save the employee now
            long rid = AbsenceLoader.insert(ead,activity, dbHelper);

            // create blocks for this employee
            for (int i = 0; i < 7; i++) {
                // One ContentValues is reused for all seven rows, so it is cleared first.
                defaultDayData.clear();
                defaultDayData.put(getString(R.string.day_segment_weekday), layoutDays[i]);
				// The new employee's row id links each block to the employee. The same id is later
				// passed to BlockRepository.deleteByEventId.
				defaultDayData.put(getString(R.string.day_segment_event_id), rid);
                defaultDayData.put(getString(R.string.day_segment_start), blockStart);
                defaultDayData.put(getString(R.string.day_segment_start_minute), 0);
                defaultDayData.put(getString(R.string.day_segment_end), blockFinished);
                defaultDayData.put(getString(R.string.day_segment_end_minute), 0);
                // Every weekday starts active with the same hours.
                defaultDayData.put(getString(R.string.day_segment_active), 1);
                BlockRepository.insert(defaultDayData,activity, dbHelper);
            }
        }

        // RESULT_OK is returned after both an insert and an update.
        setResult(-1);
        finish();
    }

    private void loadEmployee() {
        if (this.employeeId != -1) {
            // Name and phone are read with the same keys saveEmployee writes.
            ContentValues image = AbsenceLoader.loadById(this.employeeId,activity, dbHelper);
            ((EditText) findViewById(R.id.et_edp_name)).setText(image.getAsString(getString(R.string.a_employee_name)));
            ((EditText) findViewById(R.id.et_edp_phone)).setText(image.getAsString(getString(R.string.b_employee_phone)));
        }
    }

    @Override
    protected void onActivityResult(int type, int resultCode, Intent resultIntent) {
        super.onActivityResult(type, resultCode, resultIntent);
    }
	
    /**
     * This method is invoked by the system if AndroidManifest includes android:configChanges.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ThemeUtils.setupEdgeToEdge(activity, R.id.main_layout);
    }

    /**
     * Called when the activity is starting. This is where most initialization should
     * go: calling setContentView(int) to inflate the activity's UI, and using findViewById(int) 
     * to programmatically interact with widgets in the UI.
     * Always followed by onStart().
     *
     * @param bundle object that contains the activity's previous state, or null if it had no state
     */
	@Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ThemeUtils.applySavedTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_edit_employee);
        ThemeUtils.setupEdgeToEdge(this, R.id.main_layout);
        if (getIntent() != null) {
            this.employeeId = getIntent().getLongExtra("e", -1);
        }
 
        this.dbHelper = new DatabaseHelper(activity);
        this.defaults = SettingsStore.readAllSettings(getApplicationContext());

        ((ImageButton) findViewById(R.id.ebtn_dln_done)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveEmployee();
                }
            });

        // delete button
        if (this.employeeId != -1) {
            ((ImageButton) findViewById(R.id.ebtn_dlr_delete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show confirm dialog
                    ConfirmDialogs.showConfirmDialog(v, "?","", messageCallback, false);
                }
            });
        } else { // hide delete button for a new employee
            ((ImageButton) findViewById(R.id.ebtn_dlr_delete)).setVisibility(View.GONE);
        }

        // cancel button
        ((ImageButton) findViewById(R.id.ebtn_dlr_cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result is set explicitly so the caller can tell cancel from save.
                    activity.setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });

        this.helper = new PanelToggle();
        this.helper.setupToggle(activity);
    }

    @Override
    protected void onDestroy() {
        if (this.dbHelper != null) {
            this.dbHelper.close();
        }
        super.onDestroy();
    }
	
    /**
     * Called when paused 
     */
    @Override
    protected void onPause() {
        super.onPause();
    }
	
    @Override
    protected void onResume() {
        super.onResume();
    }

	/**
     * Loads the employee data.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen reloads the stored name and phone
        // over any unsaved edits.
        loadEmployee();
    }
}
