/*
 * Edits or creates one timeline record of the item passed as pi, and deletes it after a confirm
 * dialog. The presence of an "id" extra chooses edit mode: entryId is set, the delete button is
 * wired, and loadEntry fills the fields from EntryDao. Without that extra the delete button is
 * removed and the fields start empty. save writes the title, note and item id through EntryDao,
 * and both save and delete end with RESULT_OK so the caller reloads its list.
 */
package gmin.app.reservations.ts.free.timeline;

import app.ui.ConfirmDialogs;
import app.ui.DatabaseHelper;
import app.ui.EntryDao;
import app.ui.PanelToggle;
import app.ui.ThemeUtils;
import app.ui.TimeFormatter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.ts.free.R;

import java.util.Calendar;

public class ActTimeLineEntryEdit extends Activity {
    private Activity activity = this;
    private PanelToggle helper;
    private long itemId = -1;
    private long entryId = -1;
    private boolean entryLoaded = false;
    private DatabaseHelper dbHelper;
    /**
     * Passed to ConfirmDialogs.showConfirmDialog; it reads entryId and dbHelper only when the user
     * answers, by which time onCreate has set both.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Acts only when the confirm dialog reports its yes button, and always returns false.
            if (message.arg1 != R.id.confirm_yes) {
                return false;
            }
            if (entryId != -1) {
                EntryDao.deleteEntry(entryId, activity, dbHelper);
                setResult(RESULT_OK);
                finish();
            }
            return false;
        }
    };

    private void loadEntry() {
        Calendar cal = Calendar.getInstance();
        // For an existing entry the label shows its stored time; for a new one cal keeps the
        // current time.
        if (entryId != -1) {
            ContentValues vals = EntryDao.getEntry(entryId, activity, dbHelper);
            cal.setTimeInMillis(vals.getAsLong(getString(R.string.field_time)));
            ((android.widget.EditText) findViewById(R.id.text_desc)).setText(vals.getAsString(getString(R.string.field_title)));
            ((android.widget.EditText) findViewById(R.id.text_additional_info)).setText(vals.getAsString(getString(R.string.field_note)));
        } else {
            ((android.widget.EditText) findViewById(R.id.text_desc)).setText("");
            ((android.widget.EditText) findViewById(R.id.text_additional_info)).setText("");

        }
        ((TextView) findViewById(R.id.label_entry_time)).setText(TimeFormatter.formatDate(activity, cal));
    }


    /**
     * Only the OK button saves; any other view, such as the tag button, falls through and returns
     * true without writing anything.
     */
    public boolean save(View view) {

        Intent intent = new Intent();
        if (view.getId() == R.id.btn_ok) {
            ContentValues values = new ContentValues();
            String desc = ((android.widget.EditText) findViewById(R.id.text_desc)).getText().toString();
            if (desc == null) desc = "";
            values.put(getString(R.string.field_title), desc);
            String addiinfo = ((android.widget.EditText) findViewById(R.id.text_additional_info)).getText().toString();
            if (addiinfo == null) addiinfo = "";
            // An entry needs text in at least one field. When both are empty, a dialog is shown,
            // nothing is written and the screen stays open.
            if (desc.length() + addiinfo.length() == 0) {
                ThemeUtils.showProgressDialog(activity, "?");
                return false;
            }
            values.put(getString(R.string.field_note), addiinfo);
            // The group id links the entry to the item whose timeline opened this screen.
            values.put(getString(R.string.field_group_id), itemId);
            if (entryId != -1) {
                // Updates do not put field_time, so an edited entry keeps its original time.
                EntryDao.updateEntry(entryId, values, activity, dbHelper);
            } else {
                // new entries are stamped with the current minute
                Calendar nowCal = Calendar.getInstance();
                nowCal.set(Calendar.MILLISECOND, 0);
                nowCal.set(Calendar.SECOND, 0);
                values.put(getString(R.string.field_time), nowCal.getTimeInMillis());
                EntryDao.insertEntry(values, this, dbHelper);
            }
            // The result carries no date extras, which sends ActTimeLine down its reload path for
            // request 9301.
            setResult(RESULT_OK, intent);
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate finished early for a missing pi, before the helper was created.
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applySavedTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_timeline_entry_edit);
        Intent intent = getIntent();
        if (intent != null) {
            itemId = intent.getLongExtra("pi", -1);
        }
        // An entry cannot be saved without its item, so the screen closes.
        if (itemId == -1) {
            finish();
            return;
        }
        if ((getIntent() != null) && getIntent().hasExtra("id")) {
            entryId = getIntent().getLongExtra("id", -1);
            findViewById(R.id.btn_delete).setOnClickListener((view) -> {
                ConfirmDialogs.showConfirmDialog(view, "?", "", deleteCallback, false);
            });

        } else {
            ((LinearLayout) findViewById(R.id.lbl_panel_header)).removeView(findViewById(R.id.btn_delete));

        }
        dbHelper = new DatabaseHelper(activity);
        findViewById(R.id.btn_ok).setOnClickListener((view) -> {
            save(view);
        });
        findViewById(R.id.btn_add_tag).setOnClickListener((view) -> {
            save(view);
        });
        helper = new PanelToggle();
        helper.setupToggle(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fills the fields on the first start only, so text typed before the screen was left
        // is kept. For a new entry the label shows the current time.
        if (!entryLoaded) {
            loadEntry();
            entryLoaded = true;
        }
    }

}
