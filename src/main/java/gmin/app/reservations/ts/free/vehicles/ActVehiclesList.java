/*
 * Lists the records from DurationFormatter.listRows in a RecyclerView, filtered by an optional
 * owner and by name text typed in the search box. The user can delete a selection or open
 * ActVehicle to create a record. reloadList rebuilds the whole adapter each time it runs: on
 * resume, after each search change and after a delete, and each run also hides the delete overlay.
 * showSelection shows or hides that overlay from the adapter's selected ids, and the overlay's yes
 * button leads to deleteCallback.
 */
package gmin.app.reservations.ts.free.vehicles;

import display.DisplayUtils;

import app.ui.ThemeUtils;
import app.ui.ClickDialogs;
import app.ui.ContactDao;
import app.ui.DatabaseHelper;
import app.ui.RecordEntry;
import app.ui.DurationFormatter;

import app.reservations.list.ReservationItem;
import app.reservations.list.VehicleListAdapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;

public class ActVehiclesList extends Activity {

    private Activity activity = this;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    /**
     * Stays null until the search box first changes. Null or "" means no name filter.
     */
    private String searchText = null;
    private boolean loaded = false;
    private Handler handler;
    /**
     * Comes from the "md" extra and is passed unchanged to each new adapter.
     */
    private int listMode = 0;
    /**
     * -2 means no owner filter; any other value keeps only rows whose vehicle_owner_id equals it.
     */
    private long ownerId = -2;
    private DatabaseHelper dbHelper;
    private RecyclerView recyclerView;

    /**
     * Acts only when arg1 is btnYes. It deletes every selected id through
     * DurationFormatter.deleteById, then reloads, and the new adapter starts with no selection.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (msg.arg1 != R.id.btnYes)
                return false;

            ArrayList<Long> selectedIDs = ((VehicleListAdapter) adapter).getSelectedIds();
            for (Long id : selectedIDs) {
                DurationFormatter.deleteById(id, activity, dbHelper);
            }
            reloadList();
            return false;
        }
    };
    final Handler.Callback noOpCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return true;
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applySavedTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_vehicle_list);
        findViewById(R.id.contentOverlay)
                .setVisibility(View.GONE);
        dbHelper = new DatabaseHelper(getApplicationContext());
        handler =  new Handler();
        loaded = false;
        if (getIntent() != null && getIntent().hasExtra("md"))
        {
            listMode = getIntent().getIntExtra("md", 0);
        }
        if (getIntent() != null && getIntent().hasExtra("oid"))
            ownerId = getIntent().getLongExtra("oid", -2);
        // In owner mode, the owner's name fills the search box and the box is disabled. The
        // watcher is added only after this setText, so the name is never used as a search filter.
        if (ownerId != -2) {
            findViewById(R.id.contentUserName).setVisibility(View.GONE);
            findViewById(R.id.contentSearch).setEnabled(false);
            ((EditText) findViewById(R.id.contentSearch)).setText(
                    ContactDao.formatName(activity, dbHelper, ownerId, 2));
        }
        layoutManager =  new LinearLayoutManager(this);
        recyclerView = (RecyclerView) findViewById(R.id.contentReservations);
        recyclerView.setLayoutManager(layoutManager);
        ((EditText) findViewById(R.id.contentSearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString() == null)
                    return;
                // Fewer than 2 characters clears the filter. For example, typing "a" shows every
                // row, while "ab" keeps names containing "ab", matched case-sensitively by
                // String.contains.
                if (editable.toString().length() >= 2) {
                    searchText =  editable.toString();
                } else {
                    searchText = "";
                }
                reloadList();
            }
        });
        ((EditText) findViewById(R.id.contentSearch)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                hideOverlay(activity);
            }
        });
        findViewById(R.id.btnCreateNew).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new record starts with the filtered owner. With no filter it starts with none
                // (-1), as -2 is the key a client editor keeps its unsaved client's vehicles under.
                Intent intent = new Intent(ActVehiclesList.this, ActVehicle.class);
                intent.putExtra("oid", ownerId == -2 ? -1L : ownerId);
                startActivityForResult(intent, 20010);
            }
        });
        // The overlay's yes button deletes the selected rows through deleteCallback.
        findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClickDialogs.sendViewClick(view, deleteCallback);
            }
        });
    }

    /**
     * Called by the adapter when a long press changes the selection: the overlay with the delete
     * button shows while any row is selected.
     */
    public void showSelection() {
        if (((VehicleListAdapter) adapter).getSelectedIds().isEmpty()) {
            hideOverlay(activity);
        } else {
            findViewById(R.id.contentOverlay).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the list to 40 % of the screen height, both as minimum and as layout height; for
     * example, 2000 px gives 800. Heights of 20 or less are ignored.
     */
    private void adjustHeight() {
        final int density = DisplayUtils.getScreenHeight(activity);
        if (density > 20) {
            findViewById(R.id.contentList).setMinimumHeight((int) (density * 0.4f));
        }
        if (density > 20) {
            findViewById(R.id.contentList).getLayoutParams().height =
                    (int) (density * 0.4f);
        }
    }
    /**
     * Sets the list's minimum width to the screen width minus twice list_margin; for example, 1080
     * and 16 give 1048. Widths of 10 or less are ignored.
     */
    private void adjustWidth() {
        final int density = DisplayUtils.getScreenWidth(activity);
        if (density > 10) {
            findViewById(R.id.contentReservations).setMinimumWidth(
                    density -
                            (getResources().getDimensionPixelSize(
                                    R.dimen.list_margin) * 2));
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputed on every configuration change, because the screen size can differ after it.
        // The height is set only here, while the width is also set on resume.
        adjustWidth();
        adjustHeight();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so records saved or deleted in ActVehicle show on return.
        reloadList();
        adjustWidth();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    private void onDataChanged() {}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With the overlay showing, back only hides it and skips super. Otherwise the list
            // finishes with RESULT_OK.
            if (findViewById(R.id.contentOverlay).getVisibility() == View.VISIBLE) {
                hideOverlay(activity);
                return false;
            }
            setResult(Activity.RESULT_OK);
            finish();
        }
        super.onKeyDown(keyCode, event);
        return false;
    }
    /**
     * Fades out only when the overlay is visible. GONE is applied at the end of the animation, so
     * the overlay still counts as visible until then.
     */
    private void hideOverlay(final Activity activity) {
        if (findViewById(R.id.contentOverlay).getVisibility() == View.VISIBLE) {
            final Animation fadeOutAnim = AnimationUtils.loadAnimation(
                    activity.getApplicationContext(), R.anim.fade_out);
            fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) { }
                @Override
                public void onAnimationEnd(Animation animation) {
                    activity.findViewById(R.id.contentOverlay).setVisibility(View.GONE);
                }
                @Override public void onAnimationRepeat(Animation animation) { }
            });
            activity.findViewById(R.id.contentOverlay).startAnimation(fadeOutAnim);
        }
    }
    private void reloadList() {
        hideOverlay(activity);
        if (ownerId == -2)
            onDataChanged();
        int index = 0;
        // Rows are kept only if they pass both the name filter and the owner filter.
        final ArrayList<RecordEntry> rows = DurationFormatter.listRows(activity, dbHelper);
        final ArrayList<ReservationItem> reservationItems = new ArrayList<>();
        for (RecordEntry recordEntry : rows) {
            boolean ok = true;

            // entries without a name never match a search
            if (searchText != null && !searchText.isEmpty() &&
                    (recordEntry.getValues().getAsString(getString(R.string.veh_name)) == null ||
                    !recordEntry.getValues().getAsString(getString(R.string.veh_name)).contains(searchText))) {
                ok = false;
            }
            // In owner mode, a row's vehicle_owner_id must equal ownerId.
            if (ownerId != -2) {
                if (ownerId != recordEntry.getValues().getAsLong(getString(R.string.vehicle_owner_id))) {
                    ok = false;
                }
            }

            if (ok) {
                String note = recordEntry.getValues().getAsString(getString(R.string.note));
                if (note != null && note.length() > 50) {
                    note = note.substring(0, 47);
                }
                // index grows by one per kept row, so items stay in listRows order.
                reservationItems.add(index, new ReservationItem(
                        recordEntry.getRowId(),
                        recordEntry.getValues().getAsLong(
                                getString(R.string.vehicle_owner_id)),
                        recordEntry.getValues().getAsInteger(
                                getString(R.string.service_type)),
                        recordEntry.getValues().getAsString(
                                getString(R.string.veh_name))
                )
                );
                index = index + 1;
            }
        }
        // A fresh adapter is built on each reload, so any earlier selection is dropped.
        adapter = new VehicleListAdapter(
                this,
                dbHelper,
                reservationItems,
                listMode
        );
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
