/*
 * Shows records of all items in one date range, reusing the act_timeline layout with the
 * single-item controls hidden. onCreate sets a default range around today and wires the two date
 * labels to DatePickerAct. onActivityResult writes the picked day into startDate or endDate, then
 * reloads. loadReservations fills the shared items list from EntryStore.listBetween and refreshes
 * one TimelineAdapter bound to that list. The ad banner is paused, resumed and destroyed along
 * with the activity.
 */
package gmin.app.reservations.ts.free.timeline_rsv;

import app.ui.AdBannerFactory;
import app.ui.DatabaseHelper;
import app.ui.EntryStore;
import app.ui.ProductExpiry;
import app.ui.ThemeUtils;
import app.ui.TimeFormatter;
import timeline.adapter.TimelineAdapter;
import timeline.adapter.TimelineItem;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.ts.free.DatePickerAct;
import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;

public class ActTimeLineRsv extends ComponentActivity {
    private Handler handler;
    private Calendar startDate;
    private Calendar endDate;
    private AdView adView;
    private DatabaseHelper dbHelper;
    /**
     * Request code of both date pickers; the svi extra, not this code, tells which date was
     * picked.
     */
    private final int requestCode = 9300; //date picks
    private ComponentActivity context = this;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private ArrayList<TimelineItem> items = new ArrayList();
    private String filter = null;
    private boolean flag = false;

    public ActTimeLineRsv() {
    }


    @Override
    protected void onActivityResult(int req_code, int res_code, Intent data) {
        super.onActivityResult(req_code, res_code, data);
        // A cancelled picker leaves the range as it is.
        if (res_code != RESULT_OK) return;
        if (data != null && data.hasExtra("y") && data.hasExtra("m") && data.hasExtra("d")) {
            // Any svi other than the start label's id, including the -1 default, updates the end
            // date.
            int disp_id = data.getIntExtra("svi", -1);
            if (disp_id == R.id.report_period_starttime) {
                // Month is written back as the zero-based Calendar.MONTH value sent with the
                // request, and the start becomes midnight of the picked day.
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
                // End becomes 23:59:50 of the picked day, the same time of day onCreate uses.
                endDate.set(Calendar.HOUR_OF_DAY, 23);
                endDate.set(Calendar.MINUTE, 59);
                endDate.set(Calendar.SECOND, 50);
            }
            updateDateLabels();
        } else {
            // Results without date extras reload only for request 9301.
            if (req_code != 9301) {
                return;
            }
        }
        loadReservations();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        ThemeUtils.setupEdgeToEdge(context, R.id.main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applySavedTheme(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_timeline);
        ThemeUtils.setupEdgeToEdge(context, R.id.main);

        // Views of the shared layout not used on this screen are hidden: this one here, and the
        // view switch and item label below.
        findViewById(R.id.copy_resarrv).setVisibility(View.GONE);
        // The banner is loaded only while the subscription has not lapsed; otherwise adView stays
        // null and the lifecycle methods skip it.
        if (!ProductExpiry.isSubscriptionLapsed(this)) {
            AdBannerFactory adbf = new AdBannerFactory();
            adView = findViewById(R.id.adView);
            adView.loadAd(adbf.createBannerAd(this));
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.adView).setVisibility(View.GONE);
        dbHelper = new DatabaseHelper(getApplicationContext());
        handler = new Handler();
        flag = false;
        boolean hasMd = (getIntent() != null) && getIntent().hasExtra("md");

        startDate = Calendar.getInstance();
        startDate.set(Calendar.MILLISECOND, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        // Default window runs from midnight 20 days back to 23:59:50 twenty days ahead, 41
        // calendar days centred on today. For the 25th of a 31-day month, that is from the 5th to
        // the 14th of the next month.
        startDate.add(Calendar.DAY_OF_MONTH, -20);
        endDate = Calendar.getInstance();
        endDate.set(Calendar.MILLISECOND, 0);
        endDate.set(Calendar.SECOND, 50);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.add(Calendar.DAY_OF_MONTH, 20);
        findViewById(R.id.label_select_view).setVisibility(View.GONE);
        findViewById(R.id.label_item).setVisibility(View.GONE);
        updateDateLabels();
        findViewById(R.id.report_period_starttime).setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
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
        findViewById(R.id.add_entry_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            }
        });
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
        // Reloaded on every start so the list matches the database whenever the screen returns.
        items.clear();
        loadReservations();
    }

    private void loadReservations() {
        items.clear();
        int pos = 0;
        // Not limited to an item: every record between the two epoch-millisecond bounds is
        // returned.
        ArrayList<TimelineItem> queryEntries = EntryStore.listBetween(context, dbHelper, startDate.getTimeInMillis(), endDate.getTimeInMillis());
        for (TimelineItem en : queryEntries
        ) {
            // Appending at pos keeps the order returned by listBetween, unlike the single-item
            // timeline, which reverses it.
            items.add(pos, en);
            pos++;
        }
        // The adapter is created once and keeps a reference to items, so later loads only refill
        // the list and notify it.
        if (adapter == null) {
            adapter = new TimelineAdapter(this, dbHelper, items);
            recyclerView.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
    }

    private void updateDateLabels() {
        ((TextView) findViewById(R.id.report_period_starttime)).setText(TimeFormatter.formatDate(context, startDate));
        ((TextView) findViewById(R.id.report_period_endtime)).setText(TimeFormatter.formatDate(context, endDate));

    }

}
