/*
 * Shows the timeline of records for one item, given by the "pi" extra, limited to a date range and
 * an optional search text. onCreate sets the default range and wires the controls: the two date
 * labels open DatePickerAct, the search box reloads, and the add button opens
 * ActTimeLineEntryEdit. Every path then ends in loadEntries, which queries EntryDao and refreshes
 * one adapter over the shared items list. startDate and endDate are the state these share: picker
 * results rewrite them in onActivityResult, and both the query and the labels read them. onStart
 * reloads on every return to the screen, and the ad banner follows the activity lifecycle.
 */
package gmin.app.reservations.ts.free.timeline;

import app.ui.AdBannerFactory;
import app.ui.DatabaseHelper;
import app.ui.EntryDao;
import app.ui.ProductExpiry;
import app.ui.RecordEntry;
import app.ui.DurationFormatter;
import app.ui.ThemeUtils;
import app.ui.TimeFormatter;
import entrylist.TimelineAdapter;
import entrylist.TimelineEntry;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.ts.free.DatePickerAct;
import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.timeline_rsv.ActTimeLineRsv;

import java.util.ArrayList;
import java.util.Calendar;

public class ActTimeLine extends ComponentActivity {
    private Handler handler;
    private Calendar startDate;
    private Calendar endDate;
    private AdView adView;
    private DatabaseHelper dbHelper;
    /**
     * Request code for both date pickers; onActivityResult tells start from end by the "svi"
     * extra, not by this code. The entry editor uses 9301 instead.
     */
    private final int requestCode = 9300; //date picks
    private ComponentActivity context = this;
    private long itemId;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Handed once to the adapter and then cleared and refilled in place, so the adapter always
     * sees the current rows.
     */
    private ArrayList<TimelineEntry> items = new ArrayList();
    private String filter = null;
    private boolean flag = false;

    public ActTimeLine() {
    }


    @Override
    protected void onActivityResult(int req_code, int res_code, Intent data) {
        super.onActivityResult(req_code, res_code, data);
        // A cancelled picker or editor changes nothing.
        if (res_code != RESULT_OK) return;
        if (data != null && data.hasExtra("y") && data.hasExtra("m") && data.hasExtra("d")) {
            // svi carries the id of the label that opened the picker; any other value, including
            // the -1 default, updates the end date.
            int disp_id = data.getIntExtra("svi", -1);
            if (disp_id == R.id.report_period_starttime) {
                // Month is the zero-based Calendar.MONTH value sent with the request, written back
                // as received. Milliseconds stay at the zero set in onCreate, so the start is
                // exactly midnight of the chosen day.
                startDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                startDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                startDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
                startDate.set(Calendar.HOUR_OF_DAY, 0);
                startDate.set(Calendar.MINUTE, 0);
                startDate.set(Calendar.SECOND, 0);
            } else {
                endDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                endDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                endDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
                // End snaps to the last second of the chosen day so that entries from the whole
                // day fall inside the range.
                endDate.set(Calendar.HOUR_OF_DAY, 23);
                endDate.set(Calendar.MINUTE, 59);
                endDate.set(Calendar.SECOND, 59);
            }
            updateDateLabels();
        } else {
            // No date extras: reload only for the editor's request code, which returns RESULT_OK
            // with an empty intent after a save or delete.
            if (req_code != 9301) {
                return;
            }
        }
        loadEntries();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration config) {
        super.onConfigurationChanged(config);
        // Insets are applied again because the window layout changes with the configuration.
        ThemeUtils.setupEdgeToEdge(context, R.id.main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applySavedTheme(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_timeline);
        ThemeUtils.setupEdgeToEdge(context, R.id.main);

        // The banner is loaded only while the subscription has not lapsed; otherwise adView stays
        // null and the lifecycle methods skip it.
        if (!ProductExpiry.isSubscriptionLapsed(this)) {
            AdBannerFactory adbf = new AdBannerFactory();
            adView = findViewById(R.id.adView);
            adView.loadAd(adbf.createBannerAd(this));
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.adView).setVisibility(View.GONE);
        // Without an item id there is nothing to show, so the screen closes before the database
        // helper, dates or listeners are set up.
        if (!getIntent().hasExtra("pi")) {
            finish();
            return;
        }
        //retrieve item and filtering parameters
        itemId = this.getIntent().getLongExtra("pi", -1);
        dbHelper = new DatabaseHelper(getApplicationContext());
        handler = new Handler();
        flag = false;
        boolean hasMd = (getIntent() != null) && getIntent().hasExtra("md");

        startDate = Calendar.getInstance();
        startDate.set(Calendar.MILLISECOND, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        // Default range runs from midnight 20 days back to the end of today. For example, when
        // today is the 25th, it runs from the 5th at 00:00:00 to the 25th at 23:59:50.
        startDate.add(Calendar.DAY_OF_MONTH, -20);
        endDate = Calendar.getInstance();
        endDate.set(Calendar.MILLISECOND, 0);
        endDate.set(Calendar.SECOND, 50);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        ((TextView) findViewById(R.id.label_item)).setText(DurationFormatter.loadText(itemId, this, dbHelper));
        updateDateLabels();
        findViewById(R.id.report_period_starttime).setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
            // The clicked view's id is sent as svi so the result can be routed back to the start
            // or end date.
            intent.putExtra("svi", view.getId());
            intent.putExtra("y", startDate.get(Calendar.YEAR));
            intent.putExtra("m", startDate.get(Calendar.MONTH));
            intent.putExtra("d", startDate.get(Calendar.DAY_OF_MONTH));
            startActivityForResult(intent, requestCode);
        });
        findViewById(R.id.report_period_endtime).setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
            intent.putExtra("svi", view.getId());
            intent.putExtra("y", endDate.get(Calendar.YEAR));
            intent.putExtra("m", endDate.get(Calendar.MONTH));
            intent.putExtra("d", endDate.get(Calendar.DAY_OF_MONTH));
            startActivityForResult(intent, requestCode);
        });
        ((AutoCompleteTextView) findViewById(R.id.text_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit of the search text, including each typed character, runs the query
                // again.
                loadEntries();
            }
        });
        findViewById(R.id.add_entry_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent actionIntent = new Intent(context, ActTimeLineEntryEdit.class);
                actionIntent.putExtra("pi", itemId);
                // The editor is opened for a new entry of this item: only pi is passed, no entry
                // id.
                startActivityForResult(actionIntent, 9301);
            }
        });
        // The view label switches to the history timeline of all items, which hides this label.
        findViewById(R.id.label_select_view).setOnClickListener(view -> {
            startActivity(new Intent(context, ActTimeLineRsv.class));
        });
        // The adapter is attached later, by the first loadEntries call.
        layoutManager = new LinearLayoutManager(this);
        recyclerView = findViewById(R.id.timeline_recycler_view);
        recyclerView.setLayoutManager(layoutManager);

    }

    @Override
    protected void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloaded on every start so that entries changed in the editor show up when the user
        // returns.
        items.clear();
        loadEntries();
    }

    private void loadEntries() {
        // The raw text is kept for the adapter's filter; only the pattern sent to the query is
        // escaped.
        String search = ((AutoCompleteTextView) findViewById(R.id.text_search)).getText().toString();
        String pattern;
        if (search != null && !search.isEmpty()) {
            // escape the LIKE wildcards of the search text
            pattern = search.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        } else {
            pattern = "";
        }
        items.clear();
        // Both bounds are epoch milliseconds read from startDate and endDate at call time.
        ArrayList<RecordEntry> queryEntries = EntryDao.queryEntries(context, dbHelper, itemId, startDate.getTimeInMillis(), endDate.getTimeInMillis(), pattern);
        for (RecordEntry en : queryEntries
        ) {
            TimelineEntry item = new TimelineEntry(en.getRowId(), en.getValues().getAsLong(getString(R.string.field_time)), en.getValues().getAsString(getString(R.string.field_title)), en.getValues().getAsString(getString(R.string.field_note)));
            // Inserting at index 0 reverses the query order, so the last row returned is shown
            // first.
            items.add(0, item);
        }
        // The adapter is created once, on the first load, and bound to items; later loads only
        // update its filter and notify it.
        if (adapter == null) {
            adapter = new TimelineAdapter(this, dbHelper, items, itemId);
            ((TimelineAdapter) adapter).setFilter(search);
            recyclerView.setAdapter(adapter);
        } else
            ((TimelineAdapter) adapter).setFilter(search);
        adapter.notifyDataSetChanged();
    }

    private void updateDateLabels() {
        ((TextView) findViewById(R.id.report_period_starttime)).setText(TimeFormatter.formatDate(context, startDate));
        ((TextView) findViewById(R.id.report_period_endtime)).setText(TimeFormatter.formatDate(context, endDate));

    }

}
