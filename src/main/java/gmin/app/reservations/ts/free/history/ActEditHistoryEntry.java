/*
 * Loads one history entry from EntryStore into the timeline editor layout, shows its date as
 * read-only text and writes the two edited text columns back. onCreate needs the "id" extra,
 * strips the header's delete and tag buttons and opens the DatabaseHelper that loadEntry and save
 * both use. It loads the entry last, once the views exist.
 */
package gmin.app.reservations.ts.free.history;

import app.ui.DatabaseHelper;
import app.ui.EntryStore;
import app.ui.PanelToggle;
import app.ui.ThemeUtils;
import app.ui.TimeFormatter;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.ts.free.R;

import java.util.Calendar;

/**
 * Edits the title and the info text of one service-history entry, given by the "id" extra, and
 * returns RESULT_OK after saving. It reuses the layout of the timeline entry editor.
 */
public class ActEditHistoryEntry extends Activity {
    private Activity activity = this;
    private PanelToggle helper;
    private long entryId = -1;
    private DatabaseHelper dbHelper;

    private void loadEntry() {
        ContentValues vals = EntryStore.getEntry(entryId, activity, dbHelper);
        // A missing entry leaves the layout's default texts, and OK still calls save for this id.
        if (vals == null) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        // The date column holds epoch milliseconds, which are turned into a Calendar for
        // TimeFormatter.
        cal.setTimeInMillis(vals.getAsLong(getString(R.string.tl_col_date)));
        ((TextView) findViewById(R.id.label_entry_time)).setText(TimeFormatter.formatDate(activity, cal));
        ((EditText) findViewById(R.id.text_desc)).setText(vals.getAsString(getString(R.string.tl_col_title)));
        ((EditText) findViewById(R.id.text_additional_info)).setText(vals.getAsString(getString(R.string.tl_col_info)));
    }

    private void save() {
        ContentValues values = new ContentValues();
        // Text is stored as typed, without trimming; the date column is not written, so it stays
        // as it was.
        values.put(getString(R.string.tl_col_title), ((EditText) findViewById(R.id.text_desc)).getText().toString());
        values.put(getString(R.string.tl_col_info), ((EditText) findViewById(R.id.text_additional_info)).getText().toString());
        EntryStore.updateEntry(entryId, values, activity, dbHelper);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applySavedTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_timeline_entry_edit);
        entryId = getIntent().getLongExtra("id", -1);
        // Finishing here, before the helper is opened, is why onDestroy checks dbHelper for null.
        if (entryId == -1) {
            finish();
            return;
        }
        // Entries are not deleted or tagged here.
        ((LinearLayout) findViewById(R.id.lbl_panel_header)).removeView(findViewById(R.id.btn_delete));
        ((LinearLayout) findViewById(R.id.lbl_panel_header)).removeView(findViewById(R.id.btn_add_tag));
        dbHelper = new DatabaseHelper(activity);
        findViewById(R.id.btn_ok).setOnClickListener((view) -> {
            save();
        });
        helper = new PanelToggle();
        helper.setupToggle(this);
        // Loading comes after setContentView and the header changes, since it fills views found by
        // id.
        loadEntry();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) {
            dbHelper.close();
        }
    }
}
