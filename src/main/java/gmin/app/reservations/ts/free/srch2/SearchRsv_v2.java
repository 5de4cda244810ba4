/*
 * Runs the appointment search screen. It searches either by client, chosen from a suggestion list
 * filled from the clients table, or by a free-text phrase, always within a from/to date range kept
 * through DatePrefs. Each search runs in a SearchTask that queries appointments off the main
 * thread and posts a new AppointmentAdapter to the results list through the shared main-thread
 * handler. Starting a search cancels the previous task. menuCallback handles the popup actions:
 * switching edit mode for deleting selected results, refreshing the search, and exporting an HTML
 * report once document storage access is granted.
 */
package gmin.app.reservations.ts.free.srch2;

import app.ui.AdBannerLoader;
import app.ui.ConfirmDialogs;
import app.ui.DatabaseHelper;
import app.ui.GroupingMode;
import app.ui.OptionsPopup;
import app.ui.ProductExpiry;
import app.ui.ScheduleDao;
import app.ui.SettingsStore;
import app.ui.SuggestionAdapter;
import app.ui.ThemeUtils;
import app.ui.TimeFormatter;
import app.ui.TimestampedMap;

import app.report.html.HtmlReports;

import app.appointments.AppointmentAdapter;
import app.appointments.AppointmentDetailsBinder;

import storage.DocumentPicker;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.ts.free.DatePickerAct;
import gmin.app.reservations.ts.free.DatePrefs;
import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * The Activity lifecycle drives the search: onCreate builds the views and the client map, onStart
 * runs a search, and date picks, confirmed deletes and returning results re-run it through
 * onSearchClicked.
 */
public class SearchRsv_v2 extends ComponentActivity {
    /**
     * These values are compared with the "md" intent extra read in onCreate. A missing extra gives
     * 0, which is client mode.
     */
    public static int MODE_BY_USER = 0;
    public static int MODE_BY_TEXT = 1;
    /**
     * These fields are static, so they are shared by every instance of this screen; each onCreate
     * overwrites them.
     */
    private static String[] suggestions;
    private static ArrayAdapter suggestionAdapter;
    /**
     * This is set from the intent in onCreate and read by the search, menu, report and date-result
     * paths to choose between client matching and phrase matching.
     */
    private static int searchMode;
    private final int requestCode = 9300;  // date picker request code
    private RecyclerView resultsList;
    private RecyclerView.Adapter resultsAdapter;
    private RecyclerView.LayoutManager layoutManager;
    AutoCompleteTextView searchInput;
    /**
     * Created while the activity's fields are initialised on the main thread, so Runnables that
     * SearchTask posts here run on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Holds at most one running search. Each new search cancels this one before replacing it.
     */
    SearchRsv_v2.SearchTask searchTask = null;
    SettingsStore dbSettings = null;
    DatabaseHelper searchDbHelper = null;
    ContentValues userSettings = null;
    private AdView adView;
    /**
     * Maps client _id to "name surname", as filled by loadSuggestions. Every client-mode path
     * resolves the typed text to an id by exact match against the trimmed values here.
     */
    private TimestampedMap resultIdMap = new TimestampedMap();
    /**
     * Stays at -1 as set in onCreate. Paths that resolve a client compare against it, so "no match
     * found" keeps this value and the search or report is skipped.
     */
    long selectedId = -1;
    /**
     * Client id taken from the "cid" intent extra. When it is found in resultIdMap, onCreate puts
     * that client's name into the input.
     */
    long requestedId = -1;
    /**
     * Both range ends are null until onCreate loads them from DatePrefs. They are mutated in place
     * by the date picker results, and SearchTask reads them when querying.
     */
    Calendar fromDate = null;
    Calendar toDate = null;
    ComponentActivity activity = this;

    /**
     * Reads _id, surname and name for every row of the clients table, with no filter, and rebuilds
     * resultIdMap from them. It always returns true, even when the cursor is null or empty, which
     * simply leaves the map empty.
     */
    private boolean loadSuggestions() {
        String clientsTable = getApplicationContext().getResources().getString(R.string.TBL_CLIENTS);
        String[] columns = {"_id"
                , getApplicationContext().getResources().getString(R.string.F_CL_SURNAME)
                , getApplicationContext().getResources().getString(R.string.F_CL_NAME)};
        Cursor cursor = searchDbHelper.getReadableDatabase()
                .query(clientsTable
                        , columns
                        , null // selection
                        , null // selectionArgs
                        , null
                        , null
                        , null
                        , null
                );
        // The map is cleared first, so calling this again does not keep clients that no longer
        // exist.
        resultIdMap.clear();
        resultIdMap.setTimestamp(this.selectedId);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // The value is stored as name first, then surname. For example, name "A" and
                // surname "B" give "A B", which is the string the user must type or pick.
                long currentClientId = cursor.getLong(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.F_CL_NAME)))
                        + " " + cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.F_CL_SURNAME)));
                resultIdMap.put(currentClientId, name);
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return true;
    }

    /**
     * Acts only for the clear icon. It returns y, m and d as -1 and an empty to_time to the caller
     * with RESULT_OK, then closes the screen. It always returns true.
     */
    public boolean onClearClicked(View arg0) {
        if (arg0.getId() == R.id.svClearIcon) {
            Intent data = new Intent();
            data.putExtra("y", -1);
            data.putExtra("m", -1);
            data.putExtra("d", -1);
            data.putExtra("to_time", "");
            setResult(RESULT_OK, data);
            finish();  // go back
        }
        return true;
    }

    /**
     * Starts a search from the current input. In client mode the text must exactly equal a known
     * client name after trimming, or nothing happens. In text mode any non-empty text is searched.
     */
    public boolean onSearchClicked(View arg0) {
        if (arg0.getId() == R.id.svSearchIcon) { // if search clicked
            String txt = searchInput.getText().toString();
            if (txt != null && !txt.isEmpty()) {
                // Trimming happens after the emptiness check. Input of only spaces passes the
                // check, becomes "", then matches no client, so client mode returns without
                // searching.
                txt = txt.trim();
                long id = selectedId;
                // Example: input " A B " trims to "A B". If the map holds 7 → "A B", id becomes 7.
                // Otherwise id stays at selectedId (-1).
                if (searchMode == MODE_BY_USER) {
                    for (Map.Entry<Long, String> entry : resultIdMap.entrySet()) {
                        if (txt.equals(entry.getValue().trim())) {
                            id = entry.getKey();
                            break;
                        }
                    }
                }
                // In client mode an unresolved name leaves id equal to selectedId, so no search
                // starts and the current results stay.
                if ( id == selectedId && searchMode != MODE_BY_TEXT) {
                    return true;
                }
                // The older task is cancelled so its pending adapter post is dropped, and its
                // results cannot replace those of this newer search.
                if (searchTask != null && !searchTask.isCancelled())
                    searchTask.cancel(true);
                searchTask = null;
                if (searchMode == MODE_BY_USER) {
                    searchTask = new SearchTask(handler, id, GroupingMode.BY_USER);
                } else {
                    // The phrase is read again untrimmed, so text mode searches with any leading
                    // or trailing spaces the user typed.
                    String phrase = searchInput.getText().toString();
                    if (phrase == null || phrase.isEmpty()) {
                        return true;
                    }
                    searchTask = new SearchTask(handler, phrase, GroupingMode.BY_TEXT);
                }
                // execute
                searchTask.execute();
            }
        }
        return true;
    }

    /**
     * Handles three request codes: a document-access result that resumes the report export, the
     * date picker result (requestCode), and 8940, which re-runs the search. Results that are not
     * RESULT_OK are ignored for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode != RESULT_OK) {
            return;
        }
        // DOC SELECTED
        if (requestCode == 17032) {
            // store document URI
            DocumentPicker dPicker = new DocumentPicker();
            // The picker result is stored first. The report continues only if access is actually
            // held afterwards.
            dPicker.handleResult(activity, data);
            if (dPicker.hasAccess(getApplicationContext())) {
                SettingsStore.relocateStorage(getApplicationContext());
                // create report - continue with message
                Message msg = new Message();
                msg.arg1 = R.id.menu_show;
                menuCallback.handleMessage(msg);
            }
            return;

        }
        // DATE SELECTED
        if (requestCode == this.requestCode) {
            // All four extras are required. "svi" carries the view id of the date field that
            // launched the picker, which selects the range end to change.
            if (data.hasExtra("svi") && data.hasExtra("y") && data.hasExtra("m") && data.hasExtra("d")) {
                if (data.getIntExtra("svi", 0) == R.id.fromTime) {
                    fromDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                    fromDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                    fromDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
                    // The start of the range is moved to 00:00:00 of the chosen day so that the
                    // whole day is included. It is saved with the true flag, the same flag
                    // onCreate uses to load fromDate.
                    fromDate.set(Calendar.HOUR_OF_DAY, 0);
                    fromDate.set(Calendar.MINUTE, 0);
                    fromDate.set(Calendar.SECOND, 0);
                    DatePrefs.saveDate(getApplicationContext(), true, fromDate.getTimeInMillis());
                } else {
                    toDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                    toDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                    toDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
                    // The end of the range is set to 23:56:00 of the chosen day and saved with the
                    // false flag, matching toDate's load in onCreate.
                    toDate.set(Calendar.HOUR_OF_DAY, 23);
                    toDate.set(Calendar.MINUTE, 56);
                    toDate.set(Calendar.SECOND, 0);
                    DatePrefs.saveDate(getApplicationContext(), false, toDate.getTimeInMillis());
                }
                ((TextView) (findViewById(R.id.fromTime))).setText(TimeFormatter.formatDate(activity, fromDate));
                ((TextView) (findViewById(R.id.toTime))).setText(TimeFormatter.formatDate(activity, toDate));
                // In client mode the search is re-run only when the input already names a known
                // client. In text mode onSearchClicked itself returns when the input is empty.
                if (searchMode == MODE_BY_USER) {
                    String txt = searchInput.getText().toString().trim();
                    for (Map.Entry<Long, String> entry : resultIdMap.entrySet()) {
                        if (txt.equals(entry.getValue().trim())) {
                            onSearchClicked(findViewById(R.id.svSearchIcon));
                            break;
                        }
                    }
                } else if (searchMode == MODE_BY_TEXT) {
                    onSearchClicked(findViewById(R.id.svSearchIcon));
                }

            }
        }
        // This is not an else branch, but it cannot overlap the other codes because they are
        // different values.
        if (requestCode == 8940) {
            onSearchClicked(findViewById(R.id.svSearchIcon));

        }

    }

    /**
     * Re-applies the edge-to-edge insets to the header. It then clicks the search icon, which
     * re-runs the search through its click listener.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ThemeUtils.setupEdgeToEdge(activity, R.id.searchHeader);
        findViewById(R.id.svSearchIcon).performClick();
    }

    /**
     * Popup actions arrive as msg.arg1 holding a view id. It returns false only for a refresh with
     * blank input; every other case returns true.
     */
    final Handler.Callback menuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.arg1) {

                // Switches the results adapter between normal and edit mode and swaps the clear
                // icon for the delete-selected icon. It is ignored until a search has produced an
                // adapter.
                case R.id.menu_close:
                    if (resultsAdapter == null) {
                        return true;
                    }

                    ((AppointmentAdapter) resultsAdapter).toggleEditMode();
                    // The icons follow the adapter's state after the toggle. Edit mode shows
                    // delete, and normal mode shows clear.
                    if (((AppointmentAdapter) resultsAdapter).isEditMode()) {
                        findViewById(R.id.svClearIcon).setVisibility(View.GONE);
                        findViewById(R.id.svDeleteSelectedIcon).setVisibility(View.VISIBLE);

                    } else {
                        findViewById(R.id.svClearIcon).setVisibility(View.VISIBLE);
                        findViewById(R.id.svDeleteSelectedIcon).setVisibility(View.GONE);
                    }

                    return true;
                // All three actions run a phrase search with the raw input text. Neither mode
                // action changes searchMode.
                case R.id.SVmodeByText:
                case R.id.SVmodeByUserProfile:
                case R.id.OPTrefresh:
                    String txt = searchInput.getText().toString();
                    // Blank input returns false, and no task is cancelled or started.
                    if (txt == null || txt.trim().isEmpty()) {
                        return false;
                    }
                    if (searchTask != null && !searchTask.isCancelled())
                        searchTask.cancel(true);
                    // Unlike onSearchClicked, this does not set searchTask to null before
                    // replacing it; it overwrites the reference directly.
                    searchTask = new SearchTask(handler, txt, GroupingMode.BY_TEXT);
                    // execute
                    searchTask.execute();
                    break;
                case R.id.menu_show:

                    // Exports the current results as an HTML report. It resolves the client with
                    // the same rule as onSearchClicked, so in client mode an unmatched name
                    // exports nothing.
                    String txt1 = searchInput.getText().toString().trim();
                    long id = selectedId;
                    if (searchMode == MODE_BY_USER) {
                        for (Map.Entry<Long, String> entry : resultIdMap.entrySet()) {
                            if (txt1.equals(entry.getValue().trim())) {
                                id = entry.getKey();
                                break;
                            }
                        }
                    }
                    if ( id == selectedId && searchMode != MODE_BY_TEXT) {
                        return true;
                    }

                    if (txt1 == null) txt1 = "";
                    txt1 = txt1.trim();
                    String fileName;
                    if (searchMode == MODE_BY_USER) {
                        // Example: client "A B/C" gives "A_B_C-" plus fromDate as four-digit year,
                        // two-digit month and two-digit day, "-", the same for toDate, and
                        // ".html". Text mode uses the RESULTS_NAME string in place of the name.
                        fileName = txt1.replace(" ", "_").replace("/", "_")+"-" +String.format(Locale.getDefault(),"%tY%tm%td", fromDate, fromDate, fromDate)
                                +"-"+String.format(Locale.getDefault(),"%tY%tm%td", toDate, toDate, toDate)+".html";
                    }
                    else {
                        fileName = getString(R.string.RESULTS_NAME) +"-" +String.format(Locale.getDefault(),"%tY%tm%td", fromDate, fromDate, fromDate)
                                +"-"+String.format(Locale.getDefault(),"%tY%tm%td", toDate, toDate, toDate)+".html";
                    }
                    DocumentPicker dp = new DocumentPicker();
                    // Without document access, it only requests access. onActivityResult replays
                    // this message once a request code 17032 result grants access. Otherwise the
                    // report is written with the resolved id, the range, the work name from
                    // settings, the file name, the text and the mode.
                    if (dp.hasAccess(activity) == false) {
                        dp.requestAccess(activity);
                        // look for OK; see above when file/doc onactivityresult is received
                    } else {
                        // create report
                        HtmlReports.exportSearchReport(activity, searchDbHelper, id
                                , fromDate, toDate
                                , userSettings.getAsString(getResources().getString(R.string.COLUMN_WORKNAME))
                                , fileName, txt1, searchMode);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };


    /**
     * Receives the answer from the delete confirmation dialog opened by the delete-selected icon.
     */
    final Handler.Callback selectCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case R.id.confirm_yes: // clear/delete
                    // Deletes each selected appointment one by one through ScheduleDao.
                    for (long id : (ArrayList<Long>) ((AppointmentAdapter) resultsAdapter).getSelectedIds()) {
                        ScheduleDao.deleteById(id, activity, searchDbHelper);
                    }
                    // Re-runs the search so that the deleted rows leave the list. In client mode
                    // this happens only when the input still names a known client.
                    onSearchClicked(findViewById(R.id.svSearchIcon)); // redo refresh search
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Builds the screen, loads the client map and date range, and wires every click, the popup and
     * the suggestion watcher. Its first search comes from onStart or, in client mode, from the
     * watcher when a requested client is filled in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the layout is inflated with it.
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search_prefs);
        ThemeUtils.setupEdgeToEdge(activity, R.id.searchHeader);
        // The banner container is shown and filled only while the subscription has not lapsed.
        // Otherwise it is hidden.
        if (ProductExpiry.isSubscriptionLapsed(activity) == false) {
            findViewById(R.id.addBannerContainer).setVisibility(View.VISIBLE);
            AdBannerLoader loader = new AdBannerLoader();
            loader.loadBanner(activity, (LinearLayout) findViewById(R.id.addBannerContainer));
        } else {
            findViewById(R.id.addBannerContainer).setVisibility(View.GONE);
        }

        // A missing "cid" extra leaves -1, which skips the preselection at the end of onCreate.
        if (getIntent() != null) {
            requestedId = getIntent().getLongExtra("cid", -1);
        }

        if (getIntent() != null) {
            searchMode = getIntent().getIntExtra("md", 0);
        }

        dbSettings = new SettingsStore(getApplicationContext());
        userSettings = SettingsStore.readAllSettings(getApplicationContext());
        searchDbHelper = new DatabaseHelper(getApplicationContext());

        layoutManager = new LinearLayoutManager(this);
        resultsList = (RecyclerView) findViewById(R.id.svResults);
        resultsList.setLayoutManager(layoutManager);
        searchInput = findViewById(R.id._usx);
        // The hint tells the user whether to type a client name or a phrase, depending on the
        // mode.
        searchInput.setHint(searchMode == MODE_BY_USER ?
                getApplicationContext().getResources().getString(R.string.search_prefs_hint_user_ui)
                : getApplicationContext().getResources().getString(R.string.search_prefs_hint_text_ui)
        );
        selectedId = -1;

        // Each date field launches DatePickerAct with its own view id as "svi" and its current
        // year, month and day. fromDate and toDate are assigned further down in onCreate, before
        // any click can reach these listeners.
        findViewById(R.id.fromTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cpIntent = new Intent(getApplicationContext(), DatePickerAct.class);
                cpIntent.putExtra("svi", R.id.fromTime);
                cpIntent.putExtra("y", fromDate.get(Calendar.YEAR));
                cpIntent.putExtra("m", fromDate.get(Calendar.MONTH));
                cpIntent.putExtra("d", fromDate.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(cpIntent, requestCode);  // resume with onActivityResult
            }
        });

        findViewById(R.id.toTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cpIntent = new Intent(getApplicationContext(), DatePickerAct.class);
                cpIntent.putExtra("svi", R.id.toTime);
                cpIntent.putExtra("y", toDate.get(Calendar.YEAR));
                cpIntent.putExtra("m", toDate.get(Calendar.MONTH));
                cpIntent.putExtra("d", toDate.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(cpIntent, requestCode);// resume with onActivityResult
            }
        });

        findViewById(R.id.svSearchIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClicked(v);
            }
        });

        ((ImageButton) findViewById(R.id.svDeleteSelectedIcon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation is asked only when there are results with a non-empty selection;
                // otherwise the click does nothing.
                if (resultsAdapter == null) {
                    return;
                }
                if (((AppointmentAdapter) resultsAdapter).getSelectedIds() == null || ((AppointmentAdapter) resultsAdapter).getSelectedIds().isEmpty()) {
                    return;
                }
                ConfirmDialogs.showConfirmDialog(v, "?", "", selectCallback, false);
            }
        });
        // The screen starts outside edit mode, so only the clear icon is visible.
        findViewById(R.id.svDeleteSelectedIcon).setVisibility(View.GONE);
        findViewById(R.id.svClearIcon).setVisibility(View.VISIBLE);

        ((ImageButton) findViewById(R.id.svClearIcon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClearClicked(v);
            }
        });

        // Dates are loaded from DatePrefs only when not already set. On a new instance both are
        // null, so they are loaded.
        if (fromDate == null) {
            fromDate = Calendar.getInstance();
            fromDate.setTimeInMillis(DatePrefs.loadDate(getApplicationContext(), true));
        }
        if (toDate == null) {
            toDate = Calendar.getInstance();
            toDate.setTimeInMillis(DatePrefs.loadDate(getApplicationContext(), false));
        }

        ((TextView) (findViewById(R.id.fromTime))).setText(TimeFormatter.formatDate(activity, fromDate));
        ((TextView) (findViewById(R.id.toTime))).setText(TimeFormatter.formatDate(activity, toDate));
        // The options popup receives menuCallback and the current range, plus a flag that is true
        // in text mode.
        findViewById(R.id.OPTspin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionsPopup popup = new OptionsPopup();
                popup.show(activity, menuCallback, fromDate, toDate, searchMode == MODE_BY_TEXT);
            }
        });

        // The client map is filled in both modes. requestedId preselection below relies on it even
        // when no suggestion list is built.
        loadSuggestions();
        // Suggestions and the watcher exist only in client mode when at least one client exists.
        if (searchMode == MODE_BY_USER && !resultIdMap.isEmpty()) {
            // The array holds the trimmed names in the map's iteration order. It is also passed
            // with the map to the adapter.
            suggestions = new String[resultIdMap.size()];
            int i = 0;
            for (String str : resultIdMap.values()) {
                suggestions[i++] = str.trim();
            }
            searchInput = (AutoCompleteTextView) findViewById(R.id._usx);
            suggestionAdapter = new SuggestionAdapter(this,
                    android.R.layout.simple_dropdown_item_1line,
                    suggestions, resultIdMap);
            searchInput.setAdapter((SuggestionAdapter) suggestionAdapter);

            // Only afterTextChanged does work: it starts a client search as soon as the input
            // exactly matches a known name, for example when a suggestion is picked.
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String txt = searchInput.getText().toString().trim();
                    for (Map.Entry<Long, String> entry : resultIdMap.entrySet()) {
                        // Both sides are trimmed, so surrounding spaces never stop a match. The
                        // first matching entry wins.
                        if (txt.equals(entry.getValue().trim())) { // found
                            ThemeUtils.hideKeyboard(activity, searchInput);
                            if (searchTask != null && !searchTask.isCancelled())
                                searchTask.cancel(true);
                            searchTask = null;
                            // Cancels any running search and starts a client search with the
                            // matched id.
                            searchTask = new SearchTask(handler, entry.getKey(), GroupingMode.BY_USER);
                            searchTask.execute();
                            break;
                        }
                    }
                }

            });
        }
        // This must run after the watcher is added. In client mode, setting the text triggers the
        // watcher, which starts the search for the requested client.
        if (requestedId != -1) {
            for (Map.Entry<Long, String> entry : resultIdMap.entrySet()) {
                if (entry.getKey() == requestedId) {
                    searchInput.setText(entry.getValue());
                    break;
                }
            }
        }
    }

    /**
     * Shows the options popup instead of filling the system menu. Returning false keeps the system
     * menu from showing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new OptionsPopup().show(activity, menuCallback, fromDate, toDate, searchMode == MODE_BY_TEXT);
        return false;
    }

    /**
     * Cancels any running search and closes the database helper. It also sets the same "no date"
     * result as the clear icon.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null)
            adView.destroy();
        if (searchTask != null && !searchTask.isCancelled())
            searchTask.cancel(true);
        searchTask = null;
        if (searchDbHelper != null)
            searchDbHelper.close();

        Intent data = new Intent();
        data.putExtra("y", -1);
        data.putExtra("m", -1);
        data.putExtra("d", -1);
        data.putExtra("to_time", "");
        setResult(RESULT_OK, data);
    }

    /**
     * Back leaves edit mode when it is active and restores the clear icon. Otherwise it acts like
     * the clear icon and closes the screen. The key is consumed in both cases.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (resultsAdapter != null && ((AppointmentAdapter) resultsAdapter).isEditMode()) {
                ((AppointmentAdapter) resultsAdapter).toggleEditMode();
                findViewById(R.id.svDeleteSelectedIcon).setVisibility(View.GONE);
                findViewById(R.id.svClearIcon).setVisibility(View.VISIBLE);

            } else {
                onClearClicked(findViewById(R.id.svClearIcon));
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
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

    /**
     * Runs a search each time the screen becomes visible, which also refreshes results after
     * returning from another screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        onSearchClicked(findViewById(R.id.svSearchIcon));
    }

    /**
     * Runs one appointment query on a background thread and hands the new adapter to the UI
     * through the shared handler.
     */
    class SearchTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Exactly one of query and id is set by the constructor; the other keeps its default of ""
         * or -1.
         */
        private String query = "";
        private long id = -1;
        private Handler handler = null;
        GroupingMode mode = null;

        /**
         * Client search: query stays "".
         */
        public SearchTask(Handler h, long id, GroupingMode m) {
            this.id = id;
            handler = h;
            mode = m;
        }

        /**
         * Phrase search: id stays -1.
         */
        public SearchTask(Handler h, String q, GroupingMode m) {
            query = q;
            handler = h;
            mode = m;
        }

        protected void onPreExecute() {
        }

        /**
         * Runs on the AsyncTask worker thread, so every view change inside doSearch is posted to
         * the handler.
         */
        protected Integer doInBackground(Void... unused) {
            return doSearch(unused);
        }

        /**
         * AsyncTask calls this only for a task that was not cancelled. A cancelled task leaves the
         * icons disabled until the search that replaced it finishes.
         */
        protected void onPostExecute(Integer retCode) {
            onSearchDone(retCode);
        }

        /**
         * Disables the search and clear icons, waits briefly, queries appointments for the range,
         * and posts the new adapter. It returns 0 on a normal finish or when stopped early.
         */
        private Integer doSearch(Void... o) {
            if (handler == null) {
                return Integer.valueOf(0);
            }
            // Disabling both icons while the query runs blocks repeated searches and closing the
            // screen until onSearchDone enables them again.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((ImageView) (activity.findViewById(R.id.svSearchIcon))).setEnabled(false);
                    ((ImageButton) (activity.findViewById(R.id.svClearIcon))).setEnabled(false);
                    ThemeUtils.hideKeyboard(activity, searchInput);
                }
            });
            try {
                // cancel(true) interrupts this pause, and the search then stops without a query.
                Thread.sleep(200);
            } catch (Exception ee) {
                return 0;
            }
            // A cancel that arrives after the pause ends is caught here, before the query.
            if (isCancelled()) return 0;
            long benchmarkNow = System.currentTimeMillis();
            AppointmentDetailsBinder binder = new AppointmentDetailsBinder();
            // The range is passed as epoch milliseconds. A client search uses id, and a phrase
            // search uses query.
            ArrayList records = binder.queryAppointments(id, mode
                    , handler, activity, searchDbHelper, userSettings
                    , fromDate.getTimeInMillis(), toDate.getTimeInMillis()
                    , query);
            // The adapter gets the query too, along with the records and the database helper.
            final RecyclerView.Adapter adapter = new AppointmentAdapter(SearchRsv_v2.this, searchDbHelper, records, query);
            if (adapter == null) {
                return 1;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The check runs again on the UI thread, so a task cancelled after its query
                    // does not replace the list shown by a newer search.
                    if (SearchTask.this.isCancelled()) {
                        return;
                    }
                    resultsAdapter = adapter;
                    resultsList.setAdapter(resultsAdapter);
                }
            });

            return 0;
        }

        /**
         * Re-enables the two icons that doSearch disabled, posting the change through the handler
         * so it happens on the UI thread.
         */
        protected void onSearchDone(Integer retCode) {
            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((ImageView) (activity.findViewById(R.id.svSearchIcon))).setEnabled(true);
                    ((ImageButton) (activity.findViewById(R.id.svClearIcon))).setEnabled(true);
                }
            });
        }

    }

}
