/*
 * Lists scheduled entries from the repeat-task table that fall between fromDate and toDate,
 * filtered either by typed text (MODE_SEARCH) or by the contact chosen from a suggestion list
 * (MODE_PICK). Search button clicks, suggestion matches, menu items and lifecycle events all start
 * a SearchTask. Its background thread runs runSearch, which queries the database, builds one
 * checkbox row and one detail row per match, and posts them to the UI thread through the shared
 * handler. Tapping a detail row either returns its date and time to the caller or opens another
 * activity. The options menu can also export an HTML report or delete the selected entries.
 * onCreate must set mode, database, dates and suggestions before onStart runs the first search.
 */
package gmin.app.reservations.ts.free;

import display.DisplayUtils;

import app.report.html.HtmlReports;
import app.ui.AbsenceLoader;
import app.ui.AdBannerFactory;
import app.ui.AppointmentColorMapper;
import app.ui.ConfirmDialogs;
import app.ui.ContactDao;
import app.ui.DatabaseHelper;
import app.ui.OptionsPopup;
import app.ui.ProductExpiry;
import app.ui.DurationFormatter;
import app.ui.ScheduleDao;
import app.ui.SettingsStore;
import app.ui.SuggestionAdapter;
import app.ui.ThemeUtils;
import app.ui.TimeFormatter;
import app.ui.TimestampedMap;

import storage.DocumentPicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * Silences the lint check on Cursor getters receiving getColumnIndex results, which can be -1 when
 * a column is missing from the projection.
 */
@SuppressLint("Range")
public class SearchReservationActivity extends Activity{
    private AdView adView;
    /**
     * Created during construction on the main thread, so every Runnable that runSearch posts from
     * the background thread runs on the UI thread in the order it was posted.
     */
    Handler handler = new Handler();
    /**
     * Only one task is referenced at a time; each new search cancels the previous one before
     * replacing it.
     */
    SearchTask searchTask = null;
    /**
     * Static, so one value is shared by every instance. onCreate sets it from the "md" extra,
     * which defaults to 0 (MODE_PICK).
     */
    private static int mode;
    SettingsStore settings = null;
    DatabaseHelper database = null;
    ContentValues settingsValues = null;
    /**
     * Maps a contact _id to "first last". loadSuggestions fills it, and typed text is matched
     * against its trimmed values to resolve a contact id.
     */
    private TimestampedMap suggestionMap = new TimestampedMap();
    AutoCompleteTextView searchInput;
    /**
     * Filled only in pick mode, with the trimmed suggestion names in suggestionMap's iteration
     * order.
     */
    private static String[] suggestionTexts;
    private static ArrayAdapter suggestionAdapter;
    public static int MODE_SEARCH = 1;
    /**
     * Stays -1 in the code shown, so comparing a resolved id against it means "no contact matched
     * the typed text".
     */
    long lastSearchId = -1;
    /**
     * Contact id from the "cid" extra, or -1 when no such extra is present.
     */
    long requestedCid = -1;
    /**
     * Reset to -1 at the start of each runSearch and set to a checkbox's measured width for every
     * row built. It stays -1 only when no row was produced.
     */
    int checkWidth = -1;
    public static int MODE_PICK = 0;
    /**
     * Both are set in onCreate, and the same instances go to OptionsPopup. The SQL BETWEEN
     * includes both end dates.
     */
    Calendar fromDate = null;
    Calendar toDate = null;
    /**
     * Theme colors resolved in onCreate and applied to the row texts in runSearch.
     */
    static int titleColor;
    static int dateColor;
    static int statusColor;
    static int nameColor;
    static int highlightColor;
    static int secondaryColor;
    static int hintColor;

    /**
     * Lets the anonymous listeners and runnables reach the activity without writing the
     * outer-class this.
     */
    Activity activity = this;

    /**
     * Handles menu choices from OptionsPopup, and the replayed menu_show from onActivityResult,
     * keyed by msg.arg1. It always returns true, so every message counts as handled.
     */
    final Handler.Callback menuCallback       = new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.arg1)
            {
                // These three items re-run the search for requestedCid, the id passed in the
                // launching intent, not for the currently typed name.
                case R.id.menuitem_alarms:
                case R.id.menuitem_calendar:
                case R.id.menuitem_new:
                    if (searchTask != null && !searchTask.isCancelled())
                        searchTask.cancel(true);
                    searchTask = new SearchTask(handler, requestedCid);
                    searchTask.execute();
                    break;
                // Exports the listed entries as an HTML report, named from the typed name or the
                // app name plus the date range.
                case R.id.menu_show:
                    String selectedString = searchInput.getText().toString().trim();
                    long customerId = lastSearchId;
                    // In pick mode, the first entry in map iteration order whose trimmed name
                    // equals the trimmed input supplies the contact id.
                    if (mode == MODE_PICK)
                        for (Map.Entry<Long, String> entry : suggestionMap.entrySet())
                        {
                            if (selectedString.equals(entry.getValue().trim()))
                            {
                                customerId = entry.getKey();
                                break;
                            }
                        }
                    // In search mode, export always proceeds. In pick mode it needs a name that
                    // resolved to a contact: typing an unknown name leaves customerId at -1, and
                    // nothing is exported.
                    if (customerId != lastSearchId || mode == MODE_SEARCH )
                    {
                        String searchCriteria = searchInput.getText().toString();
                        searchCriteria = (searchCriteria == null? "" : searchCriteria).trim();
                        String fileNameToExport;

                        // %tY%tm%td uses three conversions and each takes its own argument, so the
                        // same calendar is passed three times to give an eight-digit
                        // year-month-day. A name "A B/C" becomes "A_B_C-<from>-<to>.html".
                        if (mode == MODE_PICK)
                            fileNameToExport = selectedString.replace(" ", "_").replace("/", "_") + "-" +
                                   String.format(Locale.getDefault(), "%tY%tm%td",
                                           fromDate, fromDate, fromDate)+ "-" +
                                   String.format(Locale.getDefault(), "%tY%tm%td",
                                           toDate, toDate, toDate) + ".html";
                        else
                            fileNameToExport = getString(R.string.app_name) + "-" +
                                    String.format(Locale.getDefault(), "%tY%tm%td",
                                            fromDate, fromDate, fromDate)+ "-" +
                                    String.format(Locale.getDefault(), "%tY%tm%td",
                                            toDate, toDate, toDate) + ".html";

                        DocumentPicker dp = new DocumentPicker();
                        // Without document access, access is requested and nothing is exported
                        // now. onActivityResult re-sends menu_show through menuCallback once
                        // access has been granted.
                        if (!dp.hasAccess(activity))
                        {
                            dp.requestAccess(activity);
                            return true;
                        }
                        // The column setting read from settingsValues and the current mode are
                        // passed along, so the report follows the same columns and filter as the
                        // screen.
                        HtmlReports.exportSearchReport(
                                activity,
                                database,
                                customerId,
                                fromDate,
                                toDate,
                                settingsValues.getAsString(getResources().getString(R.string.columnSetting_in_table)),
                                fileNameToExport,
                                searchCriteria,
                                mode);
                    }
                    break;
                // When result rows exist, re-runs the search and hides the results panel. The
                // handler returns true either way.
                case R.id.menu_close:
                    LinearLayout rl1 = (LinearLayout) activity.findViewById(R.id.checkboxes);
                    if (rl1.getChildCount() > 0)
                    {
                        findViewById(R.id.search_button).performClick();
                        DatePrefs.hideResultsPanel(activity);
                        return true;
                    }
                    break;
                default: break;
            }
            return true;
        }
    };
    /**
     * Handles the delete confirmation dialog. Any button other than confirm_yes returns false so
     * the caller sees the message as unhandled.
     */
    final Handler.Callback dialogCallback       = new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.arg1)
            {
                case R.id.confirm_yes:
                    // countRecords is called here with false, after the delete button called it
                    // with true to get a count. The search then runs again so the list reflects
                    // the change.
                    DatePrefs.countRecords(activity, database,false);
                    onSearchClick((ImageView)findViewById(R.id.search_button));
                    break;
                default: return false;
            }
            return true;
        }
    };


    /**
     * Reads every contact's _id, last and first name with no filter or order, and rebuilds
     * suggestionMap from them. It always returns true, and a null or empty cursor leaves the map
     * empty.
     */
    private boolean loadSuggestions()
    {
        Map<Long, String> suggestonMapTemp = new TimestampedMap();
        String tableName = getApplicationContext().getResources().getString(R.string.contact_list);
        String[] projection = new String[] { "_id",
                getApplicationContext().getResources().getString(R.string.contact_last),
                getApplicationContext().getResources().getString(R.string.contact_first) };
        Cursor cursor = database.getReadableDatabase()
                .query(
                        tableName,
                        projection,
                        null,
                        null,
                        null,
                        null,
                        null ,
                        null);
        // The map is cleared before filling, so a repeated call replaces the suggestions instead
        // of merging them. The timestamp receives lastSearchId.
        suggestionMap.clear();
        suggestionMap.setTimestamp(lastSearchId);
        if (cursor != null && cursor.moveToFirst()) {
            Long cid = new Long(0);
            do {
                // Each value is first name, a space, then last name, keyed by _id. A second row
                // with the same _id would overwrite the first.
                suggestionMap.put(
                        cid = cursor.getLong (cursor.getColumnIndex("_id")),
                        cursor.getString (cursor.getColumnIndex(
                                getApplicationContext().getResources().getString(R.string.contact_first))) +  " " +
                                cursor.getString(cursor.getColumnIndex(
                                        getApplicationContext().getResources().getString(R.string.contact_last)))
                );
            }   while (cursor.moveToNext());
        }
        // The cursor is closed only after the loop has finished reading it.
        if (cursor != null)
            cursor.close();
        return true;
    }

    /**
     * Ends the activity with RESULT_OK and -1 for year, month and day plus an empty time, so the
     * caller receives no selected date.
     */
    public boolean onCancelClick(View view)
    {
        switch (view.getId())
        {
            case R.id.search_cancel:
                Intent intent = new Intent();
                intent.putExtra("y", -1);
                intent.putExtra("m", -1);
                intent.putExtra("d", -1);
                intent.putExtra("to_time", "");
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            default: break;
        }
        return true;
    }


    /**
     * Starts a search for the typed text. Blank input does nothing, and in pick mode the text must
     * first resolve to a contact id.
     */
    public boolean onSearchClick(View view)
    {
        switch (view.getId()) {
            case R.id.search_button:
                String selectedString = searchInput.getText().toString();
                if (selectedString !=null && !selectedString.isEmpty())
                {
                    selectedString = selectedString.trim();
                    long customerId = lastSearchId;
                    // The same exact, trimmed name lookup as in menu_show. A partial name leaves
                    // customerId at -1.
                    if(mode == MODE_PICK)
                        for (Map.Entry<Long, String> entry : suggestionMap.entrySet())
                        {
                            if (selectedString.equals(entry.getValue().trim()))
                            {
                                customerId = entry.getKey();
                                break;
                            }
                        }
                    // With two booleans, | gives the same result as ||. A search starts in search
                    // mode, or in pick mode once a contact was matched.
                    if (customerId != lastSearchId  | mode == MODE_SEARCH)
                    {
                        // The old task is cancelled and dropped before the new one is queued, so
                        // only the newest task is kept in searchTask.
                        if (searchTask != null && !searchTask.isCancelled())
                            searchTask.cancel(true);
                        searchTask = null;
                        searchTask = new SearchTask(handler, customerId);
                        searchTask.execute();
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Called on SearchTask's background thread. It queries entries in the date range, filters them
     * by text or contact, builds the row views and posts each one to the UI thread through
     * handler. In search mode customerId is not used.
     */
    public void runSearch(long customerId)
    {
        String selectedString = searchInput.getText().toString();
        if (selectedString == null || selectedString.trim().isEmpty())
            return;
        selectedString = selectedString.trim();
        SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        // showTitle adds the notes column to the text filter, and showNotes adds the description
        // column. highlightNotes, together with showTitle, turns on highlighting of the typed
        // text.
        boolean showTitle = prefs.getBoolean(getString(R.string.ADgrpprefsdtTitle), true);
        boolean showNotes = prefs.getBoolean(getString(R.string.ADgrpprefsdtNotes), true);
        prefs.getBoolean(getString(R.string.ADgrpprefsdtDuration), true);
        boolean highlightNotes = prefs.getBoolean(getString(R.string.ADgrpprefsdtHighlightNotes), true);
        prefs.getBoolean(getString(R.string.ADgrpprefsdtCreationDate), true);
        int checkBoxImage;
        LinearLayout.LayoutParams dateParams, dobParams, checkParams,params1, params2,
                paramsWeight1;
        String filter = "";


        // Blank search text returns before the lists are cleared, so the previous results stay on
        // screen.
        if(mode == MODE_SEARCH)
        {
            filter = searchInput.getText().toString();
            filter = (filter == null? "" : filter).trim();
            if(filter == null || filter.isEmpty())
                return;
            // The user text goes into a LIKE pattern, so \, % and _ are escaped to match literally
            // under the ESCAPE '\' clause added below. For example "50%" becomes "50\%" and is
            // bound as "%50\%%".
            filter = filter.replace("\\","\\\\");
            filter = filter.replace("%","\\%");
            filter = filter.replace("_","\\_");
        }

        // These LayoutParams objects are created once per search and shared by every row added in
        // the loop below.
        dateParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        dateParams.setMargins( (int) (2 * getResources().getDimensionPixelSize(R.dimen.one_dp)), 0,0, 0);

        dobParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        dobParams.gravity = Gravity.CENTER_VERTICAL;
        // Left margin of the checkbox in the checkbox column, 0.73 of the one_dp_12 dimension.
        dobParams.setMargins( (int) (getResources().getDimensionPixelSize(R.dimen.one_dp_12) * 0.73f) , 0,0, 0);

        params1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) (getResources().getDimensionPixelSize(R.dimen.one_dp_21) * 1.0f)
        );
        params1.setMargins(0, 0, 0, 0);
        params1.gravity = Gravity.CENTER_VERTICAL;

        params2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (getResources().getDimensionPixelSize(R.dimen.one_dp_21) * 1.0f)
        );
        params2.setMargins(0, 0, 0, 0);
        params2.gravity = Gravity.CENTER_VERTICAL;


        // A width of 1 pixel keeps transCb, the first view in each detail row, almost invisible.
        paramsWeight1 = new LinearLayout.LayoutParams(
                1,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        paramsWeight1.setMargins(0, 0, 0, 0);
        paramsWeight1.gravity = Gravity.CENTER_VERTICAL;
        // Sizes the color box with the checkbox dimensions, with a left margin of one_dp_12 and a
        // right margin of one_dp_plus.
        checkParams = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.inner_checkbox_width),
                getResources().getDimensionPixelSize(R.dimen.inner_checkbox_height)
                );
        checkParams.setMargins(
                getResources().getDimensionPixelSize(R.dimen.one_dp_12),
                0,
                getResources().getDimensionPixelSize(R.dimen.one_dp_plus),
                0
        );
        checkParams.gravity = Gravity.CENTER_VERTICAL;

        //clear checkboxes and result rows
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        ((LinearLayout)findViewById(R.id.checkboxes)).removeAllViews();
                        ((LinearLayout)findViewById(R.id.layoutlistview)).removeAllViews();
                        ((CheckBox)findViewById(R.id.transAll)).setChecked(false);
                    }
                }
        );

        String tableName = getApplicationContext().getResources().getString(R.string.repeat_tasks_list);
        // Which columns to return
        String[] projection = new String[] { "_id",
                getResources().getString(R.string.repeat_type),
                getResources().getString(R.string.repeat_startyear),
                getResources().getString(R.string.repeat_startmonth),
                getResources().getString(R.string.repeat_startday),
                getResources().getString(R.string.repeat_starthour),
                getResources().getString(R.string.repeat_startminute),
                getResources().getString(R.string.repeat_duration_hours),
                getResources().getString(R.string.repeat_duration_minutes),
                getResources().getString(R.string.repeat_color),
                getResources().getString(R.string.repeat_endyear),
                getResources().getString(R.string.repeat_notes),
                getResources().getString(R.string.repeat_description),
                getResources().getString(R.string.repeat_end_on),
                getResources().getString(R.string.repeat_endday),
                getResources().getString(R.string.repeat_contacts_list)
                };


        // The first placeholder takes the integer resource longDate, so rows whose end-year column
        // equals that value are excluded.
        String whereClause = " ";
        whereClause += getResources().getString(R.string.repeat_endyear) + " <> ? ";

        //date range filter
        whereClause += " AND ( strftime('%Y-%m-%d', " + getResources().getString(R.string.repeat_startyear) + "||'-'||substr('0' || (" + getResources().getString(R.string.repeat_startmonth) + "+1), -2) ||'-'||substr('0' || (" + getResources().getString(R.string.repeat_startday) + "), -2),  '-0 day' )";
        whereClause += " BETWEEN ";
        // The range ends are written into the SQL as plain numbers from the calendars and padded
        // the same way, so string comparison of the dates matches date order.
        whereClause += " strftime('%Y-%m-%d', " + fromDate.get(Calendar.YEAR)+"||'-'||substr('0' || (" + fromDate.get(Calendar.MONTH)+"+1), -2) ||'-'||substr('0' || (" + fromDate.get(Calendar.DAY_OF_MONTH)+"), -2),  '-0 day' )";
        whereClause += " AND ";
        whereClause += " strftime('%Y-%m-%d', " + toDate.get(Calendar.YEAR)+"||'-'||substr('0' || (" + toDate.get(Calendar.MONTH)+"+1), -2) ||'-'||substr('0' || (" + toDate.get(Calendar.DAY_OF_MONTH)+"), -2),  '-0 day' )";
        whereClause += " ) ";

        // text filter
        if(mode == MODE_SEARCH)
        {
            // The checked columns are joined with ||, so the pattern is matched against notes,
            // description, or both run together. SQLite LIKE ignores case for ASCII letters.
            whereClause += " AND ";
            boolean prepend = false;
            if (showTitle)
            {
                whereClause += getResources().getString(R.string.repeat_notes);
                prepend = true;
            }

            if (showNotes)
            {
                if (prepend == true)
                {
                    whereClause += "||";
                }
                whereClause += getResources().getString(R.string.repeat_description);
            }

            // the search text is bound as a parameter
            whereClause += " LIKE ? ESCAPE '\\'";
        }

        // Chronological order: year, month, day, hour, minute.
        String sortOrder =
                this.activity.getString(R.string.repeat_startyear)+","+
                        this.activity.getString(R.string.repeat_startmonth)+","+
                        this.activity.getString(R.string.repeat_startday)+","+
                        this.activity.getString(R.string.repeat_starthour)+","+
                        this.activity.getString(R.string.repeat_startminute);
        // The parameters are in placeholder order: first the end-year exclusion, then in search
        // mode the escaped text wrapped in % for a substring match.
        String[] whereParams = mode == MODE_SEARCH
                ? new String[]{""+getResources().getInteger(R.integer.longDate), "%"+filter+"%"}
                : new String[]{""+getResources().getInteger(R.integer.longDate)};
        // One calendar is reused for every row and only its date fields are reset.
        Calendar cal = Calendar.getInstance();
        Cursor cursor = database.getReadableDatabase()
                .query(
                        tableName,
                        projection,
                        whereClause,
                        whereParams,
                        null,
                        null,
                        sortOrder == null? null: sortOrder
                        , null);

        checkBoxImage = ThemeUtils.resolveThemeResourceId(activity, R.attr.inner_checkbox_blue_select_image);
        checkWidth = -1;
        // Looked up once per search. Each row's color column is used as a key into this map.
        Map<Long, Integer> colorsMap = AppointmentColorMapper.getColorMap(activity, database);

        try {
        if (cursor != null && cursor.moveToFirst()) {
            do
            {
                ArrayList<Long> cidList = ScheduleDao.parseIdList(cursor.getString(cursor.getColumnIndex(activity.getString(R.string.repeat_contacts_list))));
                // Pick mode keeps only entries whose contact list contains the chosen id. continue
                // in a do-while jumps to moveToNext, so the cursor still advances.
                if(mode == MODE_PICK)// you need to filter only current customer
                    if(!cidList.contains(customerId))
                        continue;
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                int repeatType = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.repeat_type)));
                // Captured by the posted runnable, so each checkbox row is added with the shared
                // params1.
                LinearLayout.LayoutParams resultRowParams = params1;

                int year = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.repeat_startyear)));
                int month = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.repeat_startmonth)));
                int day = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.repeat_startday)));
                int hour = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.repeat_starthour)));
                int minute = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.repeat_startminute)));
                long colorKey = cursor.getLong(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.repeat_color)));
                String cIdList = cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.repeat_contacts_list)));
                String title = cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.repeat_notes)));
                String dateText;
                String startTimetext;
                TextView startdateText, durationText, repeatText, emailsText, notesText, alarmText;

                // set(year, month, day) leaves the time fields as they were. Only the date is
                // formatted, so the leftover time does not show.
                cal.set(year,month,day);

                // Day of month, abbreviated month name and four-digit year in the default locale.
                // For example, the 5th of the first month shows as "5 Jan" followed by the year.
                dateText = String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal);
                startTimetext = TimeFormatter.formatTime(getApplicationContext(), hour, minute);

                startdateText = new TextView(getApplicationContext());
                startdateText.setPadding(this.activity.getResources().getDimensionPixelSize(R.dimen.one_dp_45), 0, 0, 0);
                ThemeUtils.setTextViewAppearance(this.activity, startdateText, R.style.Txt17);
                startdateText.setText(dateText + "  " + startTimetext);
                startdateText.setTextColor(dateColor);
                startdateText.setSingleLine(true);
                startdateText.setEllipsize(TextUtils.TruncateAt.END);

                startdateText.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);

                repeatText = new TextView(getApplicationContext());
                repeatText.setPadding(this.activity.getResources().getDimensionPixelSize(R.dimen.one_dp_45), 0, 0, 0);
                ThemeUtils.setTextViewAppearance(this.activity, repeatText,R.style.Txt17);
                repeatText.setTextColor(nameColor);
                repeatText.setSingleLine(true);
                repeatText.setEllipsize(TextUtils.TruncateAt.END);
                repeatText.setGravity(Gravity.CENTER_VERTICAL);

                // The label comes from AbsenceLoader.getName for the row's repeat type.
                repeatText.setText(AbsenceLoader.getName(
                        repeatType,
                        this.activity,
                        database
                ));

                // These read the start hour and minute, not an end time. durationMinutes receives
                // the start time together with the stored duration.
                int endHour = cursor.getInt(cursor.getColumnIndex(this.activity.getString(R.string.repeat_starthour)));
                int endMinute = cursor.getInt(cursor.getColumnIndex(this.activity.getString(R.string.repeat_startminute)));
                int durHours = cursor.getInt(cursor.getColumnIndex(this.activity.getString(R.string.repeat_duration_hours)));
                int durationMinutes = cursor.getInt(cursor.getColumnIndex(this.activity.getString(R.string.repeat_duration_minutes)));
                int durationMins = TimeFormatter.durationMinutes(endHour, endMinute, durHours, durationMinutes);

                String duration = TimeFormatter.formatDuration(
                        this.activity,
                        durationMins
                );
                durationText = new TextView(getApplicationContext());
                durationText.setPadding(this.activity.getResources().getDimensionPixelSize(R.dimen.one_dp_45), 0, 0, 0);
                ThemeUtils.setTextViewAppearance(this.activity, durationText, R.style.Txt17);
                durationText.setText(duration);
                durationText.setTextColor(statusColor);
                durationText.setSingleLine(true);
                durationText.setEllipsize(TextUtils.TruncateAt.END);
                durationText.setGravity(Gravity.CENTER_VERTICAL);


                View colorBox = new View(this.activity);
                colorBox.setClickable(false);
                // Unboxing the map value throws if the color key is missing. SearchTask swallows
                // that exception, so rows posted before it stay and the rest are not shown.
                colorBox.setBackgroundResource(colorsMap.get(colorKey));


                notesText = new TextView(getApplicationContext());
                notesText.setPadding(this.activity.getResources().getDimensionPixelSize(R.dimen.one_dp_45), 0, this.activity.getResources().getDimensionPixelSize(R.dimen.one_dp_45), 0);
                notesText.setGravity(Gravity.CENTER_VERTICAL);
                ThemeUtils.setTextViewAppearance(this.activity, notesText, R.style.Txt17);
                notesText.setTextColor(hintColor);

                // Highlighting of the typed text applies only in search mode, and only when both
                // showTitle and highlightNotes are on. The 35 is passed through to formatText
                // unchanged.
                notesText.setText(DatePrefs.formatText(activity, title, selectedString,  35, (mode == MODE_SEARCH) && showTitle && highlightNotes));
                notesText.setSingleLine(true);
                notesText.setEllipsize(TextUtils.TruncateAt.END);

                // Joins the names of the row's contacts with ", ". Contacts that
                // ContactDao.getContact returns null for are skipped.
                String contactsList = "";
                if(cIdList != null && !cIdList.isEmpty()){
                    ArrayList<Long> cidListForEmails = ScheduleDao.parseIdList(cIdList);
                    for(Long cidInAlamrs : cidListForEmails)
                    {
                        ContentValues cv = ContactDao.getContact(cidInAlamrs,activity, database);
                        if(cv != null)
                        {
                            String cname = cv.getAsString(this.activity.getString(R.string.contact_first));
                            // The space is added only after a non-empty first name, so a contact
                            // with only a last name has no leading space.
                            if(!cname.isEmpty())
                                cname += " ";
                            cname += cv.getAsString(this.activity.getString(R.string.contact_last));
                            {
                                if(!contactsList.isEmpty())
                                {
                                    contactsList += ", ";
                                }
                                contactsList += cname;
                                // After a name pushes the length past 100, the text is cut to 100
                                // characters plus "...", and the remaining contacts are skipped.
                                // For example, a total of 104 becomes the first 100 characters
                                // followed by "...".
                                if(contactsList.length() > 100)
                                {
                                    contactsList = contactsList.substring(0,100)+"...";
                                    break;
                                }
                            }
                        }
                    }
                }

                emailsText = new TextView(this.activity.getApplicationContext());
                if(!contactsList.isEmpty())
                {
                    emailsText.setPadding(this.activity.getResources().getDimensionPixelSize(R.dimen.one_dp_45), 0, this.activity.getResources().getDimensionPixelSize(R.dimen.one_dp_45), 0);
                    emailsText.setGravity(Gravity.CENTER_VERTICAL);
                    ThemeUtils.setTextViewAppearance(this.activity, emailsText, R.style.Txt17);
                    emailsText.setText(contactsList);
                    emailsText.setTextColor(secondaryColor);
                    emailsText.setSingleLine(true);
                    emailsText.setEllipsize(TextUtils.TruncateAt.END);
                }

                // A negative value leaves the alarm text empty. Zero or higher is passed to
                // DurationFormatter.loadText.
                long alarmIndex = cursor.getLong(cursor.getColumnIndex(this.activity.getString(R.string.repeat_end_on)));

                String notificationScheduleNumbers = "";
                if(alarmIndex >= 0)
                    notificationScheduleNumbers = DurationFormatter.loadText(alarmIndex,  this.activity, database);


                alarmText = new TextView(this.activity.getApplicationContext());
                alarmText.setPadding(this.activity.getResources().getDimensionPixelSize(R.dimen.one_dp_45), 0, this.activity.getResources().getDimensionPixelSize(R.dimen.one_dp_45), 0);
                alarmText.setGravity(Gravity.CENTER_VERTICAL);
                ThemeUtils.setTextViewAppearance(this.activity, alarmText, R.style.Txt17);
                alarmText.setTextColor(secondaryColor);
                alarmText.setText(notificationScheduleNumbers);
                alarmText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                alarmText.setSingleLine(true);
                alarmText.setEllipsize(TextUtils.TruncateAt.END);

                //checkbox
                RecipientCheckBox cb = new RecipientCheckBox(this.activity, id);
                cb.setButtonDrawable(checkBoxImage);
                cb.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Measuring gives a real width even though the view is not attached yet. Any width
                // sets checkWidth, which marks that at least one row was built.
                checkWidth = cb.getMeasuredWidth();

                TextView emptyView = new TextView(this.activity.getApplicationContext());
                emptyView.setPadding(0, 0, 0, 0);
                ThemeUtils.setTextViewAppearance(activity, emptyView, R.style.Txt17);
                emptyView.setText("");

                // A 1-pixel checkbox used as a spacer at the start of the detail row.
                CheckBox transCb = new CheckBox(this.activity);
                transCb.setButtonDrawable(checkBoxImage);
                transCb.setWidth(1);
                transCb.setBackgroundColor(0x112233);

                // One horizontal row in the checkbox column, holding the checkbox and an empty
                // text.
                LinearLayout cbRow = new LinearLayout(this.activity);
                LinearLayout.LayoutParams cbRowParams =  new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                cbRow.setLayoutParams(cbRowParams);
                cbRow.setOrientation(LinearLayout.HORIZONTAL);
                cbRow.setPadding(
                        getResources().getDimensionPixelSize(R.dimen.inner_checkbox_margin),
                        0,
                        getResources().getDimensionPixelSize(R.dimen.inner_checkbox_margin),
                        0
                );
                cbRow.addView(cb, dobParams);
                cbRow.addView(emptyView, dateParams);

                // Views are built on the background thread but attached only inside runnables
                // posted to the UI thread.
                handler.post(
                        new Runnable()
                        {
                            @Override
                            public void run() {
                                ((LinearLayout)findViewById(R.id.checkboxes)).addView(cbRow, resultRowParams);
                            }
                        }
                );

                LinearLayout innerRow = new LinearLayout(this.activity);
                innerRow.setOrientation(LinearLayout.HORIZONTAL);
                {
                    // Sets the row's minimum width to the screen width minus room for the checkbox
                    // column. With a 1080-pixel screen, a visible checkbox column and checkWidth
                    // 60, the minimum is 1080 - 90 = 990.
                    if (checkWidth > 10)
                    {
                        int rowWidth = DisplayUtils.getScreenWidth(this.activity);
                        if(this.findViewById(R.id.checkboxes).getVisibility() == View.VISIBLE)
                            rowWidth -= (int)(1.5f*(float)checkWidth);
                        else
                            rowWidth -= 2*getResources().getDimensionPixelSize(R.dimen.inner_checkbox_margin);
                        if(rowWidth>10)
                            innerRow.setMinimumWidth( rowWidth);
                    }
                }
                // The emails and notes views are added only when they have text, so empty rows
                // don't get blank columns.
                innerRow.addView(transCb, paramsWeight1);
                innerRow.addView(colorBox, checkParams);
                innerRow.addView(startdateText, dateParams);
                innerRow.addView(durationText, dateParams);
                innerRow.addView(repeatText, dateParams);
                innerRow.addView(alarmText, dateParams);
                if(!contactsList.isEmpty())
                {
                    innerRow.addView(emailsText, dateParams);
                }
                if(title != null && !title.isEmpty())
                {
                    innerRow.addView(notesText, dateParams);
                }
                innerRow.setBackgroundResource(ThemeUtils.resolveThemeResourceId(this.activity, R.attr.row_bg_image));

                innerRow.setPadding(0, 0, 0, 0);

                // Each row's listener captures its own date and time, so tapping a row reports
                // that row's values.
                final int yearTemp = year;
                final int  monthTemp = month;
                final int dayTemp = day;
                final String timeTemp = startTimetext;
                innerRow.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view)
                            {
                                // In pick mode, when the launch included "cid", a tap opens
                                // CsAppMl21Activity with the date and time. Otherwise the values
                                // go back to the caller and this activity ends. The month is the
                                // stored, zero-based value.
                                if(mode == MODE_PICK && getIntent()!=null && getIntent().hasExtra("cid"))
                                {
                                    Intent intent = new Intent(activity, CsAppMl21Activity.class);
                                    intent.putExtra("y", yearTemp);
                                    intent.putExtra("m", monthTemp);
                                    intent.putExtra("d", dayTemp);
                                    intent.putExtra("to_time", timeTemp);
                                    startActivity(intent);
                                }
                                else
                                {
                                    Intent intent = new Intent();
                                    intent.putExtra("y", yearTemp);
                                    intent.putExtra("m", monthTemp);
                                    intent.putExtra("d", dayTemp);
                                    intent.putExtra("to_time", timeTemp);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                }
                            }
                        }
                );

                // Each detail row is added with the shared params2.
                LinearLayout.LayoutParams layout1Params = params2;
                handler.post(
                        new Runnable()
                        {
                            @Override
                            public void run() {
                                ((LinearLayout)findViewById(R.id.layoutlistview)).addView(innerRow, layout1Params);
                            }
                        }
                );

            } while(cursor.moveToNext());// loop
        } // if_cursor
        // No row was built, so the select-all panel, checkbox column and delete button are hidden,
        // and the cancel button is shown.
        if(checkWidth == -1)
        {
            //no matches found
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run() {
                            findViewById(R.id.select_all_panel).setVisibility(View.GONE);
                            findViewById(R.id.checkboxes).setVisibility(View.GONE);
                            findViewById(R.id.rc_delete_button).setVisibility(View.GONE);
                            findViewById(R.id.search_cancel).setVisibility(View.VISIBLE);
                        }
                    }
            );
        }
        } finally {
        // The cursor is closed even when building a row throws.
        if (cursor != null)
            cursor.close();
        }
    }


    /**
     * Results other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode)
        {
            // The result for request code 17032 is passed to DocumentPicker. With access granted,
            // storage is relocated before the menu_show export is replayed.
            case 17032:
                DocumentPicker dp = new DocumentPicker();
                dp.handleResult(activity, data);
                if (dp.hasAccess(getApplicationContext()))
                {
                    SettingsStore.relocateStorage(getApplicationContext());
                    Message msg = new Message();
                    msg.arg1 = R.id.menu_show;
                    menuCallback.handleMessage(msg);
                }
                break;
            default: break;
        }
    }


    /**
     * Rows have a minimum width derived from the screen width, so a configuration change triggers
     * a new search that rebuilds them.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        findViewById(R.id.search_button).performClick();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme is applied and its colors resolved before the layout is inflated, and before
        // any row uses the static colors.
        ThemeUtils.applyTheme(activity);
        titleColor = ThemeUtils.resolveThemeColor(activity, R.attr.onSurfaceTextColor);
        dateColor = ThemeUtils.resolveThemeColor(activity, R.attr.onSurfacevar1Color);
        statusColor = ThemeUtils.resolveThemeColor(activity, R.attr.onSurfacevar2TextColor);
        nameColor = ThemeUtils.resolveThemeColor(activity, R.attr.onSurfaceVar3TextColor);
        highlightColor = ThemeUtils.resolveThemeColor(activity, R.attr.onSurfaceHighlightTextColor );
        secondaryColor = ThemeUtils.resolveThemeColor(activity, R.attr.onSurfaceSecondaryTextColor);
        hintColor = ThemeUtils.resolveThemeColor(activity, R.attr.onSurfaceHintTextColor);

        // A window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.adv_search_customer);


        // The banner is loaded and shown only while ProductExpiry reports the subscription as not
        // lapsed. Otherwise adView stays null and the lifecycle methods skip it.
        if(!ProductExpiry.isSubscriptionLapsed(activity))
        {
            AdBannerFactory adb = new AdBannerFactory();
            adView = (AdView) this.findViewById(R.id.ad_view);
            adView.loadAd(adb.createBannerAd(activity));
            findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.ad_view).setVisibility(View.GONE);
        // Both launch extras are optional: "cid" defaults to -1 and "md" defaults to pick mode.
        if(getIntent()!=null)
            requestedCid = getIntent().getLongExtra("cid", -1);
        if(getIntent()!=null)
            mode = getIntent().getIntExtra("md", 0);

        settings = new SettingsStore(getApplicationContext());
        // All settings are read once here. menu_show later looks up the report's column setting in
        // them.
        settingsValues = SettingsStore.readAllSettings(getApplicationContext());
        database = new DatabaseHelper(getApplicationContext());



        // The search box's hint depends on the mode: contact search in pick mode, appointment
        // search in search mode.
        searchInput = (AutoCompleteTextView)findViewById(R.id.customer_last_name);
        searchInput.setHint(mode==MODE_PICK? getApplicationContext().getResources().getString(R.string.search_contact_title):
                getApplicationContext().getResources().getString(R.string.search_appointments_title));
        lastSearchId  = -1;
        ImageView searchButton = (ImageView)findViewById(R.id.search_button);
        // A click is routed to onSearchClick, which also checks that the view is search_button.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSearchClick(view);
            }
        });

        ((RelativeLayout)findViewById(R.id.select_all_panel)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.checkboxes)).setVisibility(View.GONE);

        // Called after the panels are hidden and before the buttons are wired.
        DatePrefs.initSearchPanel(activity);
        ImageButton deleteButton = ((ImageButton)findViewById(R.id.rc_delete_button));
        deleteButton.setOnClickListener
                (new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                         // The confirmation dialog opens only when countRecords with true returns
                         // more than zero. dialogCallback handles the answer.
                         if((DatePrefs.countRecords(activity, database,true) > 0))
                         {
                             String message = "?";
                             message += "";
                             ConfirmDialogs.showConfirmDialog(view, message, "", dialogCallback, false);
                         }
                     }
                 }
                );
        // The delete button starts hidden.
        findViewById(R.id.rc_delete_button).setVisibility(View.GONE);

        findViewById(R.id.search_cancel).setVisibility(View.VISIBLE);

        final ImageButton cancelButton = (ImageButton)findViewById(R.id.search_cancel);
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onCancelClick(view);
                    }
                });

        // Both dates start null, so each creation loads them from DatePrefs: true for the start
        // and false for the end.
        if(fromDate == null)
        {
            fromDate = Calendar.getInstance();
            fromDate.setTimeInMillis(DatePrefs.loadDate(getApplicationContext(), true));
        }
        if(toDate == null)
        {
            toDate = Calendar.getInstance();
            toDate.setTimeInMillis(DatePrefs.loadDate(getApplicationContext(), false));
        }
        // Shows the loaded range as "start  -  end".
        TextView tw = (TextView)findViewById(R.id.period_range);
        tw.setText(
                (TimeFormatter.formatDate(activity, fromDate) +
                        "  -  "+ TimeFormatter.formatDate(activity, toDate))
        );


        // The options button opens the same popup as onCreateOptionsMenu, passing the live date
        // calendars and whether search mode is active.
        findViewById(R.id.menuoptions).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new OptionsPopup().show(
                                activity,
                                menuCallback,
                                fromDate,
                                toDate,
                                mode == MODE_SEARCH
                        );
                    }
                }
        );



        // Contacts are loaded in both modes, since a "cid" from the intent is resolved to a name
        // below.
        loadSuggestions();

        // Auto-complete and the auto-search watcher are set up only in pick mode, and only when at
        // least one contact exists.
        if(mode == MODE_PICK && !suggestionMap.isEmpty())
        {
            suggestionTexts = new String[suggestionMap.size()];
            int i=0;
            // Array index i follows the map's value iteration order, which is the order the
            // suggestion adapter receives.
            for(String str : suggestionMap.values())
            {
                suggestionTexts[i] = str.trim();
                i++;
            }

            searchInput = (AutoCompleteTextView)findViewById(R.id.customer_last_name);
            suggestionAdapter = new SuggestionAdapter(
                    this, android.R.layout.simple_dropdown_item_1line , suggestionTexts, suggestionMap);

            searchInput.setAdapter(suggestionAdapter);
            searchInput.addTextChangedListener(
                    new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            // Once the text exactly matches a contact's trimmed name, the keyboard
                            // is hidden and a search starts for that contact. Partial text starts
                            // nothing.
                            String selectedString = searchInput.getText().toString().trim();
                            for (Map.Entry<Long, String> entry : suggestionMap.entrySet())
                            {
                                if (selectedString.equals(entry.getValue().trim()))
                                {
                                    ThemeUtils.hideKeyboard(activity, searchInput );
                                    if (searchTask != null && !searchTask.isCancelled())
                                        searchTask.cancel(true);
                                    searchTask = null;
                                    searchTask = new SearchTask(handler, entry.getKey());
                                    searchTask.execute();
                                    break;
                                }
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* ignore this*/ }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) { /* ignore this*/ }
                    }
            );
        }

        // Puts the name for the requested contact into the search box. In pick mode this fires the
        // text watcher, which starts a search. Long == long unboxes, so the ids compare by value.
        if (requestedCid != -1)
        {
            for(Map.Entry<Long, String> str : suggestionMap.entrySet())
                if(str.getKey() == requestedCid)
                {
                    searchInput.setText(str.getValue());
                    break;
                }
        }
    }

    /**
     * Shows the custom popup instead of a system menu. Returning false means no system options
     * menu is displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        OptionsPopup op = new OptionsPopup();
        op.show(activity,
                menuCallback,
                fromDate,
                toDate,
                mode == MODE_SEARCH
        );
        return false;
    }

    /**
     * Cancels the pending search and closes the database before super.onDestroy. It also sets the
     * same empty result as the cancel button.
     */
    @Override
    protected void onDestroy() {
        if(adView != null)
            adView.destroy();

        if (searchTask != null && !searchTask.isCancelled())
            searchTask.cancel(true);
        searchTask = null;
        if (database != null)
            database.close();
        Intent intent = new Intent();
        intent.putExtra("y", -1);
        intent.putExtra("m", -1);
        intent.putExtra("d", -1);
        intent.putExtra("to_time", "");
        setResult(Activity.RESULT_OK, intent);
        super.onDestroy();
    }


    /**
     * Back closes the results panel when the checkbox column is visible, otherwise it ends the
     * activity with RESULT_OK and no data. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                LinearLayout rl1 = (LinearLayout) activity.findViewById(R.id.checkboxes);
                if(rl1.getVisibility() == View.VISIBLE)
                {
                    findViewById(R.id.search_button).performClick();
                    DatePrefs.hideResultsPanel(activity);
                }
                else {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * The banner, if present, is paused before the activity pauses and resumed after it resumes.
     */
    @Override
    protected void onPause()
    {
        if (adView!= null)
        {
            adView.pause();
        }
        super.onPause();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        if (adView!=null)
        {
            adView.resume();
        }
    }


    /**
     * Every return to the foreground clears both lists and searches again with the current text.
     * Blank text leaves the lists empty.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        ((LinearLayout) activity.findViewById(R.id.checkboxes)).removeAllViews();
        ((LinearLayout) activity.findViewById(R.id.layoutlistview)).removeAllViews();
        View v = findViewById(R.id.search_button);
        onSearchClick(v);
    }

    /**
     * Runs runSearch off the UI thread. execute() queues tasks on AsyncTask's serial executor, so
     * a new task starts only after the previous one has finished.
     */
    class SearchTask extends AsyncTask<Void, Void, Integer> {


        /**
         * uiHandler receives every view change from the task. searchId is the contact id passed on
         * to runSearch.
         */
        private Handler uiHandler;
        private long searchId;

        /**
         * Disables the search and cancel buttons and hides the keyboard, waits 200 ms, then runs
         * the search unless the task was cancelled meanwhile. It always returns 0.
         */
        protected Integer runInBackground(Void... params)
        {
            if(uiHandler==null)
                return 0;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((ImageView)activity.findViewById(R.id.search_button)).setEnabled(false);
                    ((ImageButton)activity.findViewById(R.id.search_cancel)).setEnabled(false);
                    ThemeUtils.hideKeyboard(activity, searchInput);
                }
            });


            // cancel(true) interrupts the sleep, which ends the task at once. Cancelling after the
            // wait is caught by isCancelled.
            try {
                Thread.sleep(200);
            }
            catch (Exception ignored){ return 0; }
            if (isCancelled()) return 0;

            // Any exception from runSearch is swallowed, so a failed search leaves only the rows
            // posted before the failure.
            try {
                runSearch(searchId);
            }
            catch (Exception ignored)
            {
            }
            return 0;
        }

        /**
         * Re-enables both buttons on the UI thread. AsyncTask skips onPostExecute for a cancelled
         * task, so in that case the task that replaced it re-enables them.
         */
        protected void finishLoading(Integer result)
        {
            if(uiHandler==null)
                return;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((ImageView)activity.findViewById(R.id.search_button)).setEnabled(true);
                    ((ImageButton)activity.findViewById(R.id.search_cancel)).setEnabled(true);
                }
            });
        }

        /**
         * searchId is only stored here. It takes effect when runInBackground calls runSearch.
         */
        public SearchTask(Handler uiHandler, long searchId)
        {
            this.searchId = searchId;
            this.uiHandler = uiHandler;
        }

        @Override
        protected void onPreExecute()

        {

        }

        /**
         * Delegates to runInBackground on the worker thread.
         */
        @Override
        protected Integer doInBackground(Void... params)
        {
            return runInBackground(params);
        }


        /**
         * Runs on the UI thread after a task that was not cancelled.
         */
        @Override
        protected void onPostExecute(Integer result)
        {
            finishLoading(result);
        }
    }
}
