/*
 * An Android screen that finds the appointments of one chosen group (mode 0) or one chosen contact
 * (mode 1) between two dates loaded from DatePrefs. The caller picks the mode with the "m" extra.
 * It may also pass a contact as "cid", which is then preselected. Picking an entry from a popup
 * goes through selectCallback, which updates the select button and starts a SearchGroupTask. That
 * task calls loadGroupResults on a background thread: it queries the appointment table and posts
 * the built rows to the UI through the shared handler. Tapping a row either returns y/m/d/to_time
 * to the caller or opens the reservations page. The options popup exports the results as HTML.
 */
package gmin.app.reservations.ts.free;

import display.DisplayUtils;

import storage.DocumentPicker;

import app.report.html.HtmlReports;

import app.ui.AbsenceLoader;
import app.ui.AdBannerFactory;
import app.ui.AppointmentColorMapper;
import app.ui.ConfirmDialogs;
import app.ui.ContactDao;
import app.ui.DatabaseHelper;
import app.ui.ProductExpiry;
import app.ui.OptionsPopup;
import app.ui.PopupMenuHelper;
import app.ui.DurationFormatter;
import app.ui.RowQueries;
import app.ui.ScheduleDao;
import app.ui.ServicePopup;
import app.ui.SettingsStore;
import app.ui.ThemeUtils;
import app.ui.TimeFormatter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Range lint is suppressed for the whole class because every cursor read passes getColumnIndex
 * straight into a getter, and lint flags that -1 could be passed.
 */
@SuppressLint("Range")
public class SearchGroupReservationActivity extends Activity {

    //____ colours of the cells (read from the theme)
    static int titleColor;
    /**
     * These colours are static, so all instances share them. onCreate reloads them from the
     * current theme before any rows are built. loadGroupResults then reads dateColor, statusColor,
     * nameColor, detailColor and noteColor when styling cells.
     */
    static int dateColor;
    static int statusColor;
    static int nameColor;
    static int accentColor;
    static int detailColor;
    static int noteColor;

    /* activity values */
    Activity self = this;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. Runnables posted from the background search therefore touch views on the UI
     * thread.
     */
    Handler handler = new Handler();
    /**
     * Holds only the latest search. onSearchClick cancels the previous one before replacing it,
     * and onDestroy cancels it and clears it.
     */
    SearchGroupTask searchTask = null;
    SettingsStore settings = null;
    DatabaseHelper database = null;
    /**
     * Snapshot of all settings taken in onCreate. The export reads the storage directory from it
     * under the kv_key_storage_directory key.
     */
    ContentValues defaultValues = null;

    private AdView adView;
    private Button selectButton = null;
    long lastSelectedId = UNDEFINED;
    /**
     * Id from the caller's "cid" extra, or UNDEFINED when absent. In item mode it preselects a
     * contact and changes what a row tap does.
     */
    long cid;
    /**
     * Holds MODE_SEARCH_GROUP or MODE_SEARCH_ITEM, read from the "m" extra in onCreate.
     */
    int mode;//_ determine if we show reservations by group or by contact

    /*
     * This listener give id of selected identity   (contact or group)
     */
    Handler.Callback selectCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The popup must deliver the chosen id as a Long in msg.obj. Any other type fails this
            // cast.
            final long id = (Long) msg.obj;

            // In group mode the group row supplies the name and colour index for the button. In
            // item mode restoreSelection loads the name by id instead.
            if (mode == MODE_SEARCH_GROUP) {
                ContentValues values = RowQueries.loadRowValues(getApplicationContext(), id);
                final String name = values.getAsString(getResources().getString(R.string.group_col_name));
                selectButton.setTextColor(Color.WHITE);
                applyGroupSelection(id, values.getAsInteger(getResources().getString(R.string.group_col_color)), name);
            } else {
                restoreSelection(id);
            }
            // The search starts only once an id is known. If restoreSelection found no row, the
            // previously selected id, if any, is searched again.
            if (selectedId != UNDEFINED) {
                onSearchClick((ImageView) findViewById(R.id.dateFinderSearchImageButton));
            }
            return true;
        }
    };

    //_ Actions chosen in the options popup.
    final Handler.Callback actionCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // arg1 carries the id of the item chosen in the options popup. onActivityResult builds
            // the same message itself to resume an export.
            switch (msg.arg1) {

                /*
                 * Export result of search in a HTML file according to the mode.
                 */

                case R.id.menu_show:
                    //_ export result of search
                    if (selectedId == UNDEFINED) return false;
                    // Without storage access, the picker is asked for it and the export stops
                    // here. onActivityResult later sends menu_show again once access is granted.
                    DocumentPicker dp = new DocumentPicker();
                    if (!dp.hasAccess(self)) {
                        dp.requestAccess(self);
                        break;
                    }
                    if (mode == MODE_SEARCH_GROUP) {
                        // The file name is the select button text with spaces and slashes turned
                        // into underscores, then "-", the from date as year, month and day digits,
                        // "-", the same for the to date, and ".html". For example, a button text
                        // of "Room A/B" gives "Room_A_B-" followed by the two date stamps.
                        HtmlReports.exportResourceReport(
                                self,
                                database,
                                selectedId,
                                fromDate,
                                toDate,
                                defaultValues.getAsString(getResources().getString(R.string.kv_key_storage_directory)),
                                selectButton.getText().toString().replace(" ", "_").replace("/", "_") + "-" + String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate) + "-" + String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate) + ".html"
                        );
                    } else if (mode == MODE_SEARCH_ITEM) {
                        HtmlReports.exportItemReport(
                                self,
                                database,
                                selectedId,
                                fromDate,
                                toDate,
                                defaultValues.getAsString(getResources().getString(R.string.kv_key_storage_directory)),
                                selectButton.getText().toString().replace(" ", "_").replace("/", "_") + "-" + String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate) + "-" + String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate) + ".html"
                        );
                    }
                    break;
                // This only acts when the checkbox column holds rows. It reruns the search through
                // the search button's click listener and then lets DatePrefs close the search
                // panel.
                case R.id.menu_close:
                    if (((LinearLayout) self.findViewById(R.id.dateFinderAppointmentLinearLayout)).getChildCount() > 0) {//_ not empty
                        findViewById(R.id.dateFinderSearchImageButton).performClick();
                        DatePrefs.closeSearchPanel(self);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Receives the answer of the confirm dialog opened by the close button. msg.arg1 identifies
     * the button that was pressed.
     */
    final Handler.Callback closeCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Any button other than the yes button returns false without recounting entries or
            // searching again.
            if (msg.arg1 != R.id.confirm_yes) {
                return false;
            }
            // A yes answer makes DatePrefs act on the entries with false as the flag, then
            // rebuilds the list so it reflects the change.
            DatePrefs.countEntries(self, database, false);
            onSearchClick((ImageView) findViewById(R.id.dateFinderSearchImageButton));
            return true;
        }
    };


    /**
     * The two values mode can take. They decide both the SQL filter and which popup the select
     * button opens.
     */
    final static private int MODE_SEARCH_GROUP = 0;
    final static private int MODE_SEARCH_ITEM = 1;

    /**
     * Sentinel shared by ids, mode and selectedWidth. It is also what the cancel and destroy paths
     * send back as y, m and d.
     */
    final static private int UNDEFINED = -1;

    /**
     * Id of the chosen group or contact. It is captured by each new SearchGroupTask and used as
     * the first SQL argument.
     */
    long selectedId = UNDEFINED;
    /**
     * Reset to UNDEFINED at the start of every load and set from the measured checkbox of each
     * shown row. If it is still UNDEFINED afterwards, nothing was shown.
     */
    int selectedWidth = UNDEFINED;//_ width of CheckBox
    /**
     * Both range ends are filled in onCreate from DatePrefs.loadDate (true for the start, false
     * for the end). They are read by the query, the options popup and the export file name.
     */
    Calendar fromDate = null;
    Calendar toDate = null;

    // set selectedId and show the selected group on the select button
    private void applyGroupSelection(long id, int index, String name) {
        // index is the stored group colour value. AppointmentColorMapper turns it into a
        // background drawable, so the button takes the group's colour.
        selectButton.setBackgroundResource(AppointmentColorMapper.getColorResource(getApplicationContext(), index));
        selectButton.setTextColor(Color.WHITE);
        selectButton.setText(name);

        selectedId = id;
    }

    /**
     * Loads the row by id through AbsenceLoader and shows its name on the select button with the
     * theme's select-button background.
     */
    private void restoreSelection(long id) {
        ContentValues values = AbsenceLoader.loadById(id, self, database);
        // An unknown id leaves the button text and selectedId unchanged.
        if (values == null) return;
        final String name = values.getAsString(self.getString(R.string.res_col_name));

        selectButton.setBackgroundResource(ThemeUtils.resolveThemeResourceId(self, R.attr.selectButtonBackground));
        // Saved theme values below 4 get white text and all others black. onCreate applies the
        // same rule.
        if (ThemeUtils.getSavedTheme(self) < 4) {
            selectButton.setTextColor(Color.WHITE);
        } else {
            selectButton.setTextColor(Color.BLACK);
        }
        selectButton.setText(name);

        selectedId = id;
    }


    /**************************************** ACTION (CLICK) ***********************************************************************/

    public boolean onCancelClick(View v) {

        // The cancel button returns RESULT_OK with -1 for y, m and d and an empty to_time, so the
        // caller receives no date.
        if (v.getId() == R.id.button_cancel) {

            Intent getData = new Intent();
            getData.putExtra("y", -1);
            getData.putExtra("m", -1);
            getData.putExtra("d", -1);
            getData.putExtra("to_time", "");
            setResult(RESULT_OK, getData);
            finish();
        }
        return true;
    }

    /**
     * Every refresh path ends here: selection, onStart, confirm, back key, menu close and
     * configuration change. If nothing has been chosen yet, the query runs with -1 as the id.
     */
    public boolean onSearchClick(View v) {

        // LIST APPOINTMENTS (dates) RELATED TO THE SELECTED GROUP OR CONTACT

        if (v.getId() == R.id.dateFinderSearchImageButton) {

            //_ cancel previous task if still running
            if ((searchTask != null) && (searchTask.isCancelled() == false)) {
                // Cancelling a task that has already finished has no effect. Cancelling a running
                // one interrupts its 200 ms sleep.
                searchTask.cancel(true);
            }
            // The task copies selectedId now, so a later selection change does not alter a search
            // that is already under way.
            searchTask = new SearchGroupTask(handler, selectedId);
            searchTask.execute(new Void[0]);
        }
        return true;
    }

    /**************************************** ACTION *************************************************************************/

    class SearchGroupTask extends AsyncTask {
        /**
         * The activity's main-thread handler. When it is null, every step of the task does
         * nothing.
         */
        private Handler handler;
        private long groupId;

        /**
         * groupId is the selection at launch time. Group mode re-checks rows against it, while the
         * SQL itself reads the live selectedId.
         */
        public SearchGroupTask(Handler h, long groupId) {
            this.groupId = groupId;
            this.handler = h;
        }


        /**
         * Waits 200 ms before loading, so several quick requests in a row lead to one load. A
         * cancel during that wait, or a cancel flag seen right after it, stops the task before any
         * query. The result is always 0.
         */
        protected Integer runSearch(Void... arg0) {
            if (handler == null) return 0;

            try {
                // An interrupt from cancel(true) lands in this sleep. The search then stops
                // without loading rows.
                Thread.sleep(200);
            } catch (Exception e) {
                return 0;
            }
            if (isCancelled()) return 0;

            // Runs the query and builds every view on this worker thread. Only adding the views to
            // the screen is posted to the UI thread.
            loadGroupResults(groupId);
            return 0;
        }

        /**
         * Re-enables the search and cancel buttons that onPreExecute disabled.
         */
        protected void onSearchFinished(Integer result) {
            if (handler == null) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.dateFinderSearchImageButton).setEnabled(true);//_ enable the search button again
                    findViewById(R.id.button_cancel).setEnabled(true);
                }
            });
        }


        /**
         * The raw AsyncTask signature receives Object[]. The cast works because onSearchClick
         * passes a Void array.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return runSearch((Void[]) params);
        }

        /**
         * AsyncTask skips onPostExecute for a cancelled task. The buttons then stay disabled until
         * the replacement task finishes.
         */
        @Override
        protected void onPostExecute(Object result) {
            onSearchFinished((Integer) result);
        }

        /**
         * This already runs on the UI thread. The post only queues the disabling behind any view
         * changes that are still pending.
         */
        @Override
        protected void onPreExecute() {
            if (handler == null) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.dateFinderSearchImageButton).setEnabled(false);//_ disable the search button
                    findViewById(R.id.button_cancel).setEnabled(false);
                }
            });
        }

    }


    /**
     * Empties both result containers, queries the appointments of the current selection within
     * fromDate..toDate, and builds two views per matching row. A checkbox row goes to the left
     * container and a detail row to the right container, and both are posted in the same order.
     * Views are created here and attached later through handler posts.
     */
    public void loadGroupResults(final long groupId) {

        /******************************************** INIT FIELDS *************************************************************************/

        //_ define layout params for text cell views in columns
        final LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Every text cell gets a left margin of twice the narrow padding and fills the row height.
        cellLayoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.padding_narrow) * 2, 0, 0, 0);

        /* define and convert layout params for check box */
        final LinearLayout.LayoutParams checkLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        checkLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        // The checkbox's left margin is 73% of the large margin, truncated. For example, 48 px
        // gives 35 px.
        checkLayoutParams.setMargins((int) (getResources().getDimensionPixelSize(R.dimen.margin_large) * 0.73F), 0, 0, 0);

        // Checkbox rows and detail rows share the search_row_height height, so the n-th checkbox
        // sits level with the n-th detail row.
        final LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (getResources().getDimensionPixelSize(R.dimen.search_row_height) * 1.0F));
        rowLayoutParams.setMargins(0, 0, 0, 0);
        rowLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        final LinearLayout.LayoutParams rowLayoutParams_center = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (getResources().getDimensionPixelSize(R.dimen.search_row_height) * 1.0F));
        rowLayoutParams_center.setMargins(0, 0, 0, 0);
        rowLayoutParams_center.gravity = Gravity.CENTER_VERTICAL;

        // A width of 1 keeps the hidden checkbox at the start of every detail row almost
        // invisible.
        final LinearLayout.LayoutParams manageCheckBoxesRowLayoutParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT);
        manageCheckBoxesRowLayoutParams.setMargins(0, 0, 0, 0);
        manageCheckBoxesRowLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        /* define and convert layout params for the color button */
        final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.list_button_width),
                getResources().getDimensionPixelSize(R.dimen.list_button_height));
        // Size and margins for the colour swatch that starts each detail row.
        buttonLayoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.margin_large), 0, getResources().getDimensionPixelSize(R.dimen.button_margin), 0);
        buttonLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        //_ reset the containers
        handler.post(new Runnable() {
            // Handler posts run in order, so this clearing runs before any row posted later by
            // this same load.
            public void run() {

                ((LinearLayout) self.findViewById(R.id.dateFinderAppointmentLinearLayout)).removeAllViews();//_ reset layout container
                ((LinearLayout) self.findViewById(R.id.manageAppointmentsDetailsLinearLayout)).removeAllViews();//_ reset layout container
                ((CheckBox) self.findViewById(R.id.manageAppointmentsAllCheckBox)).setChecked(false);

            }
        });


        //_ get all appointments of selected group/contact within the date range

        final String appointmentsTableName = getApplicationContext().getResources().getString(R.string.appt_table);

        // Only these columns are fetched. Every getColumnIndex call below must name one of them,
        // or it returns -1.
        final String[] appointmentsTableColumns = {
                BaseColumns._ID,
                getResources().getString(R.string.appt_col_client_ids),
                getResources().getString(R.string.appt_col_resource_id),
                getResources().getString(R.string.appt_col_year),
                getResources().getString(R.string.appt_col_month),
                getResources().getString(R.string.appt_col_day),
                getResources().getString(R.string.appt_col_hour),
                getResources().getString(R.string.appt_col_minute),
                getResources().getString(R.string.appt_col_end_hour),
                getResources().getString(R.string.appt_col_end_minute),
                getResources().getString(R.string.appt_col_category),
                getResources().getString(R.string.appt_col_status),
                getResources().getString(R.string.appt_col_title),
                getResources().getString(R.string.appt_col_vehicle_id),
                getResources().getString(R.string.appt_col_notes),
                getResources().getString(R.string.appt_col_extra)
        };


        final String query_and = " AND ";
        String query_where;
        String[] whereArgs;


        // Group mode matches the category column against the selection. Item mode uses the
        // resource id column. Both modes drop rows whose status equals int_rsrc_status_excluded.
        if (mode == MODE_SEARCH_GROUP) {//_ appointments of the selected group, excluding one status

            query_where =
                    getResources().getString(R.string.appt_col_category)
                            + " = ?"

                            + query_and

                            + getResources().getString(R.string.appt_col_status)
                            + " <> ? "
            ;
            // Both arguments are bound as text: the selected id and the excluded status value.
            whereArgs = new String[]{/*0*/ "" + selectedId, /*1 exclude*/"" + getResources().getInteger(R.integer.int_rsrc_status_excluded)};

        } else {//_ appointments of the selected contact, excluding one status
            query_where =

                    getResources().getString(R.string.appt_col_resource_id)
                            + " = ?"

                            + query_and

                            + getResources().getString(R.string.appt_col_status)
                            + " <> ? "
            ;

            whereArgs = new String[]{/*0*/ "" + selectedId, /*1 exclude*/"" + getResources().getInteger(R.integer.int_rsrc_status_excluded)};
        }

        //_ restrict to dates between fromDate and toDate
        query_where += query_and +
                "( strftime('%Y-%m-%d', "

                + getResources().getString(R.string.appt_col_year)
                + "||'-'||substr('0' || (" + getResources().getString(R.string.appt_col_month) + "+1), -2) "//_ month in Calendar are from 0-11
                + "||'-'||substr('0' || (" + getResources().getString(R.string.appt_col_day) + "), -2), "

                + " '-0 day' ) "
                + "BETWEEN "
                + "strftime('%Y-%m-%d', " + fromDate.get(Calendar.YEAR)

                + "||'-'||substr('0' || (" + fromDate.get(Calendar.MONTH) + "+1), -2) "//_ month in Calendar are from 0-11
                + "||'-'||substr('0' || (" + fromDate.get(Calendar.DAY_OF_MONTH) + "), -2), "
                + " '-0 day' )"

                + " AND "

                + "strftime('%Y-%m-%d', " + toDate.get(Calendar.YEAR)
                + "||'-'||substr('0' || (" + toDate.get(Calendar.MONTH) + "+1), -2) "//_ month in Calendar are from 0-11
                + "||'-'||substr('0' || (" + toDate.get(Calendar.DAY_OF_MONTH) + "), -2), "
                + " '-0 day' ) )";


        // The date condition just added builds a yyyy-mm-dd text from each row's year, month and
        // day. Month is zero-based like Calendar, so 1 is added, and substr('0'||n,-2) pads to two
        // digits: month 2 becomes '03', day 7 becomes '07', and day 12 stays '12'. The range ends
        // are built the same way from fromDate and toDate, and BETWEEN includes both. Results are
        // sorted chronologically by year, month, day, hour and minute.
        final String sortBy =
                self.getString(R.string.appt_col_year)
                        + ","
                        + self.getString(R.string.appt_col_month)
                        + ","
                        + self.getString(R.string.appt_col_day)
                        + ","
                        + self.getString(R.string.appt_col_hour)
                        + ","
                        + self.getString(R.string.appt_col_minute);


        // A single Calendar is reused for every row, only to format the date text.
        final Calendar dateCalendar = Calendar.getInstance();
        final SQLiteDatabase db = database.getWritableDatabase();
        final Cursor cursor = db.query(
                appointmentsTableName,
                appointmentsTableColumns,
                query_where,
                whereArgs,
                null,
                null,
                sortBy,
                null);

        final int selectedMenuIcon = ThemeUtils.resolveThemeResourceId(self, R.attr.ic_menu_selected);
        final int statusTextSize = R.style.CellText;
        // Longest note text passed to DatePrefs.formatText for the title cell.
        final int NOTE_LIMIT_LENGTH = 35;
        // The reset must come before the loop, so an empty result can be told apart from the
        // previous search's rows.
        selectedWidth = UNDEFINED;
        if (cursor != null && cursor.moveToFirst()) {

            do {

                final long databaseRowId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));

                //_ get stored fields
                final int contacts_id = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.appt_col_resource_id)));
                final int year = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.appt_col_year)));
                final int month = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.appt_col_month)));
                final int month_day = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.appt_col_day)));
                final int hour = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.appt_col_hour)));
                final int min = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.appt_col_minute)));
                // Named status_id, but it is read from the category column, which the group filter
                // matches.
                final long status_id = cursor.getLong(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.appt_col_category)));

                final String additional_contacts = cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.appt_col_client_ids)));

                final String note = cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.appt_col_title)));

                // Each row is checked again in Java. Group mode compares the category to the
                // task's groupId, while item mode compares the resource id to the current
                // selectedId.
                if ((mode == MODE_SEARCH_GROUP) ? (status_id == groupId) : (contacts_id == selectedId)) {

                    // month stays zero-based here, as Calendar.set expects.
                    dateCalendar.set(year, month, month_day);
                    // The date reads as day of month, short month name and four-digit year in the
                    // default locale, with the formatted start time appended after two spaces.
                    final String day = String.format(Locale.getDefault(), "%te", dateCalendar);
                    final String month_of_year = String.format(Locale.getDefault(), "%tb", dateCalendar);
                    final String year1 = String.format(Locale.getDefault(), "%tY", dateCalendar);
                    final String displayedDate = day + " " + month_of_year + " " + year1;

                    final String displayedTime = TimeFormatter.formatTime(getApplicationContext(), hour, min);

                    //_ column Date
                    final TextView date = new TextView(getApplicationContext());
                    date.setPadding(self.getResources().getDimensionPixelSize(R.dimen.text_padding_start), 0, 0, 0);
                    ThemeUtils.setTextViewAppearance(self, date, statusTextSize);
                    date.setText(displayedDate + "  " + displayedTime);
                    date.setTextColor(dateColor);
                    date.setSingleLine(true);
                    date.setEllipsize(TextUtils.TruncateAt.END);
                    date.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

                    TextView process_name = null;

                    // Only group mode adds a column naming each appointment's contact. In item
                    // mode that contact is already the selection, and process_name stays null.
                    if (mode == MODE_SEARCH_GROUP) {//_ show the contact of each appointment of the group

                        TextView process_data = new TextView(getApplicationContext());

                        process_data.setPadding(self.getResources().getDimensionPixelSize(R.dimen.text_padding_start), 0, 0, 0);
                        ThemeUtils.setTextViewAppearance(self, process_data, statusTextSize);

                        process_data.setTextColor(nameColor);
                        final String itemName = AbsenceLoader.getName(contacts_id, self, database);

                        process_data.setText(itemName);

                        process_data.setSingleLine(true);
                        process_data.setEllipsize(TextUtils.TruncateAt.END);
                        process_data.setGravity(Gravity.CENTER_VERTICAL);
                        process_name = process_data;
                    }

                    // TimeFormatter.durationMinutes combines the start hour and minute with the
                    // end hour and minute. formatDuration turns the result into the status cell
                    // text.
                    final int bid_status_index = TimeFormatter.durationMinutes(cursor.getInt(cursor.getColumnIndex(self.getString(R.string.appt_col_hour)))
                            , cursor.getInt(cursor.getColumnIndex(self.getString(R.string.appt_col_minute)))
                            , cursor.getInt(cursor.getColumnIndex(self.getString(R.string.appt_col_end_hour)))
                            , cursor.getInt(cursor.getColumnIndex(self.getString(R.string.appt_col_end_minute))));

                    final String bid_status = TimeFormatter.formatDuration(self, bid_status_index);

                    TextView bid_status_layoutContainer = new TextView(getApplicationContext());
                    bid_status_layoutContainer.setPadding(self.getResources().getDimensionPixelSize(R.dimen.text_padding_start), 0, 0, 0);
                    ThemeUtils.setTextViewAppearance(self, bid_status_layoutContainer, statusTextSize);
                    bid_status_layoutContainer.setText(bid_status);
                    bid_status_layoutContainer.setTextColor(statusColor);
                    bid_status_layoutContainer.setSingleLine(true);
                    bid_status_layoutContainer.setEllipsize(TextUtils.TruncateAt.END);
                    bid_status_layoutContainer.setGravity(Gravity.CENTER_VERTICAL);


                    // When the row's category has no stored values, the whole row is skipped.
                    // selectedWidth is then not updated for it.
                    final ContentValues values = AppointmentColorMapper.getAppointmentValues(status_id, self, database);

                    //_ rows whose group no longer exists are not shown
                    if (values != null) {
                        final int colorId = AppointmentColorMapper.getColorResource(getApplicationContext(), values.getAsInteger(self.getString(R.string.group_col_color)));

                        View colorButton = new View(self);

                        //_ set default attributes of color button
                        colorButton.setClickable(false);
                        colorButton.setBackgroundResource(colorId);


                        TextView statusLayoutContainer = new TextView(getApplicationContext());


                        statusLayoutContainer.setPadding(self.getResources().getDimensionPixelSize(R.dimen.text_padding_start), 0, self.getResources().getDimensionPixelSize(R.dimen.text_padding_start), 0);
                        statusLayoutContainer.setGravity(Gravity.CENTER_VERTICAL);

                        ThemeUtils.setTextViewAppearance(self, statusLayoutContainer, statusTextSize);
                        statusLayoutContainer.setTextColor(noteColor);

                        // The title cell is built for every row, but it is added to the row only
                        // when the title is non-empty.
                        statusLayoutContainer.setText(DatePrefs.formatText(self, note, "", NOTE_LIMIT_LENGTH, false));

                        statusLayoutContainer.setSingleLine(true);
                        statusLayoutContainer.setEllipsize(TextUtils.TruncateAt.END);

                        String appointmentFileNames = null;


                        //_ append all contact names for the appointment
                        appointmentFileNames = "";
                        String pieces = "";
                        // The client id list is parsed by ScheduleDao. Ids whose contact is
                        // missing are skipped.
                        if ((additional_contacts != null) && (additional_contacts.isEmpty() == false)) {//_ there are additional contacts
                            ArrayList<Long> contactIds = ScheduleDao.parseIdList(additional_contacts);

                            for (Long contactId : contactIds) {
                                ContentValues contactValues = ContactDao.getContact(contactId, self, database);
                                if (contactValues == null) continue;

                                String given = contactValues.getAsString(self.getString(R.string.contact_col_first_name));
                                // The given name gets a trailing space only when present, so a
                                // contact with just a last name shows no leading space.
                                if (!given.isEmpty()) given = given + " ";
                                String lastName = contactValues.getAsString(self.getString(R.string.contact_col_last_name));
                                String displayName = given + lastName;
                                if (!appointmentFileNames.isEmpty()) {
                                    appointmentFileNames += ", ";
                                }

                                appointmentFileNames += displayName;
                                final int MAX_LEMGTH = 100;//_ limit length
                                // Once the joined names pass 100 characters, they are cut to the
                                // first 100 and "..." is appended, and the loop stops. For
                                // example, a 112-character list becomes 100 characters plus "...".
                                if (appointmentFileNames.length() > MAX_LEMGTH) {
                                    appointmentFileNames = appointmentFileNames.substring(0, MAX_LEMGTH) + "...";
                                    break;
                                }
                            }


                            if (appointmentFileNames.isEmpty() == false) {
                                pieces = appointmentFileNames;
                            }
                        }

                        // The names cell is always created but styled and added only when at least
                        // one name was found.
                        TextView piecesTextView = new TextView(self.getApplicationContext());

                        if (pieces.isEmpty() == false) {
                            piecesTextView.setPadding((int) self.getResources().getDimensionPixelSize(R.dimen.text_padding_start), 0, (int) self.getResources().getDimensionPixelSize(R.dimen.text_padding_start), 0);
                            piecesTextView.setGravity(Gravity.CENTER_VERTICAL);
                            ThemeUtils.setTextViewAppearance(self, piecesTextView, statusTextSize);

                            piecesTextView.setText(pieces);

                            piecesTextView.setTextColor(detailColor);
                            piecesTextView.setSingleLine(true);
                            piecesTextView.setEllipsize(TextUtils.TruncateAt.END);
                        }

                        // The value read from the vehicle id column selects a text loaded by
                        // DurationFormatter. Negative values give an empty bold cell.
                        final long notes_id = cursor.getLong(cursor.getColumnIndex(self.getString(R.string.appt_col_vehicle_id)));
                        final String full_note;

                        if (notes_id >= 0) {
                            final String note_text = DurationFormatter.loadText(notes_id, self, database);

                            full_note = note_text;
                        } else {
                            full_note = "";
                        }


                        TextView noteTextView = new TextView(self.getApplicationContext());

                        noteTextView.setPadding((int) self.getResources().getDimensionPixelSize(R.dimen.text_padding_start), 0, (int) self.getResources().getDimensionPixelSize(R.dimen.text_padding_start), 0);
                        noteTextView.setGravity(Gravity.CENTER_VERTICAL);
                        ThemeUtils.setTextViewAppearance(self, noteTextView, statusTextSize);

                        noteTextView.setText(full_note);
                        noteTextView.setTextColor(detailColor);
                        noteTextView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                        noteTextView.setSingleLine(true);
                        noteTextView.setEllipsize(TextUtils.TruncateAt.END);


                        //_ insert checkbox into table.
                        final RecipientCheckBox recipientCheckBox = new RecipientCheckBox(self, databaseRowId);

                        recipientCheckBox.setButtonDrawable(selectedMenuIcon);

                        // The measured checkbox width is what marks the search as non-empty and
                        // drives the minimum width of the detail row below.
                        recipientCheckBox.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                        //_ the measured width of the checkbox is used to size the rows
                        selectedWidth = recipientCheckBox.getMeasuredWidth();


                        //_ insert an empty TextView with 0 width.
                        TextView empty = new TextView(self.getApplicationContext());
                        empty.setPadding(0, 0, 0, 0);
                        ThemeUtils.setTextViewAppearance(self, empty, statusTextSize);
                        empty.setText("");


                        // A narrow copy of the checkbox drawable that opens each detail row beside
                        // the colour swatch.
                        final CheckBox hidden = new CheckBox(self);
                        hidden.setButtonDrawable(selectedMenuIcon);
                        hidden.setWidth(1);
                        hidden.setBackgroundColor(0x112233);

                        // The left column row holds the real RecipientCheckBox, which carries this
                        // appointment's database id, plus an empty spacer cell.
                        final LinearLayout row = new LinearLayout(self);
                        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setPadding(getResources().getDimensionPixelSize(R.dimen.margin_medium), 0, getResources().getDimensionPixelSize(R.dimen.margin_medium), 0);
                        row.addView(recipientCheckBox, checkLayoutParams);
                        row.addView(empty, cellLayoutParams);

                        handler.post(new Runnable() {
                            public void run() {
                                ((LinearLayout) self.findViewById(R.id.dateFinderAppointmentLinearLayout)).addView(row, rowLayoutParams);
                            }
                        });


                        final LinearLayout rowBox = new LinearLayout(self);
                        rowBox.setOrientation(LinearLayout.HORIZONTAL);
                        rowBox.setGravity(Gravity.CENTER_VERTICAL);

                        // When the checkbox column is visible, the detail row is at least the
                        // screen width minus one and a half checkbox widths. For example, 1080 px
                        // minus 1.5 × 64 px gives 984 px. Otherwise only two medium margins are
                        // taken off.
                        if (selectedWidth > 10) {
                            int actualWidth;

                            actualWidth = DisplayUtils.getScreenWidth(self);

                            int tableWidth = 0;

                            if (findViewById(R.id.dateFinderAppointmentLinearLayout).getVisibility() == View.VISIBLE) {//_ checkbox column shown
                                tableWidth = actualWidth - (int) (selectedWidth * 1.5F);
                            } else {
                                tableWidth = actualWidth - (2 * getResources().getDimensionPixelSize(R.dimen.margin_medium));
                            }

                            // Widths of 10 px or less are ignored, so the row keeps its natural
                            // width.
                            if (tableWidth > 10) {//_ avoid errors when the screen seems not to be visible
                                rowBox.setMinimumWidth(tableWidth);
                            }
                        }


                        // Child order fixes the column order: hidden box, swatch, date, duration,
                        // contact (group mode only), bold text, names, then title.
                        rowBox.addView(hidden, manageCheckBoxesRowLayoutParams);
                        rowBox.addView(colorButton, buttonLayoutParams);

                        rowBox.addView(date, cellLayoutParams);
                        rowBox.addView(bid_status_layoutContainer, cellLayoutParams);
                        if (mode == MODE_SEARCH_GROUP) {
                            rowBox.addView(process_name, cellLayoutParams);
                        }


                        rowBox.addView(noteTextView, cellLayoutParams);

                        if (pieces.isEmpty() == false) {
                            rowBox.addView(piecesTextView, cellLayoutParams);
                        }

                        if (note != null && note.isEmpty() == false) {
                            rowBox.addView(statusLayoutContainer, cellLayoutParams);
                        }


                        rowBox.setBackgroundResource(ThemeUtils.resolveThemeResourceId(self, R.attr.listRowBackground));

                        rowBox.setPadding(0, 0, 0, 0);

                        //_ define action: return the chosen date or open the reservations page


                        rowBox.setOnClickListener(new View.OnClickListener() {

                            // In item mode, when the caller passed "cid", the tap opens
                            // CsAppMl21Activity at that day and time and this screen stays open.
                            // Otherwise the date and time are returned to the caller and the
                            // screen closes.
                            public void onClick(View v) {
                                Intent getData = new Intent();

                                if ((mode == MODE_SEARCH_ITEM) && (self.getIntent() != null) && (self.getIntent().hasExtra("cid")))
                                //_ go to reservations page
                                {
                                    Intent appi = new Intent(self, CsAppMl21Activity.class);
                                    appi.putExtra("y", year);
                                    appi.putExtra("m", month);
                                    appi.putExtra("d", month_day);
                                    appi.putExtra("to_time", displayedTime);
                                    self.startActivity(appi);

                                } else {
                                    // y, m and d are the stored values, with m zero-based. to_time
                                    // is the formatted start time shown in the row.
                                    getData.putExtra("y", year);
                                    getData.putExtra("m", month);
                                    getData.putExtra("d", month_day);
                                    getData.putExtra("to_time", displayedTime);
                                    setResult(RESULT_OK, getData);
                                    finish();
                                }
                            }
                        });

                        // Posted after the matching checkbox row, so both containers grow in step.
                        handler.post(new Runnable() {
                            public void run() {
                                ((LinearLayout) self.findViewById(R.id.manageAppointmentsDetailsLinearLayout)).addView(rowBox, rowLayoutParams_center);
                            }
                        });
                    }

                }
            } while (cursor.moveToNext());


        }//_ end if (cursor.moveToFirst()) {

        //_ nothing found: hide the result controls
        if (selectedWidth == UNDEFINED) {

            // With no shown row, the time bar, checkbox column and close button are hidden, and
            // only cancel stays visible.
            handler.post(new Runnable() {
                public void run() {
                    findViewById(R.id.dateFinderTimeRelativeLayout).setVisibility(View.GONE);
                    findViewById(R.id.dateFinderAppointmentLinearLayout).setVisibility(View.GONE);
                    findViewById(R.id.dateFinderCloseImageButton).setVisibility(View.GONE);
                    findViewById(R.id.button_cancel).setVisibility(View.VISIBLE);
                }
            });

        }

        // close cursor
        if (cursor != null) {
            // The cursor is closed only here. An exception while building rows would skip the
            // close.
            cursor.close();
        }

    }


    /********************************************************************** OPTIONS Menu ***********************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Opens the options popup instead of a system menu. Returning false keeps Android from
        // showing a menu of its own.
        new OptionsPopup().show(self, actionCallback, fromDate, toDate, false);

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) return;

        // Only request code 17032 is handled. The picker stores the returned access, and if access
        // now exists, storage is relocated and the export is retried.
        if (requestCode == 17032) {
            DocumentPicker dp = new DocumentPicker();
            dp.handleResult(self, data);
            if (dp.hasAccess(getApplicationContext())) {
                SettingsStore.relocateStorage(getApplicationContext());
                Message msg = new Message();
                msg.arg1 = R.id.menu_show;
                actionCallback.handleMessage(msg);//_ run export of search result
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change reruns the search through the search button's listener.
        findViewById(R.id.dateFinderSearchImageButton).performClick();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved theme must be applied before the colour attributes are read and before
        // setContentView inflates the layout.
        ThemeUtils.applySavedTheme(self);

        titleColor = ThemeUtils.resolveThemeColor(self, R.attr.listTitleColor);
        dateColor = ThemeUtils.resolveThemeColor(self, R.attr.listDateColor);
        statusColor = ThemeUtils.resolveThemeColor(self, R.attr.listStatusColor);
        nameColor = ThemeUtils.resolveThemeColor(self, R.attr.listNameColor);
        accentColor = ThemeUtils.resolveThemeColor(self, R.attr.listAccentColor);
        detailColor = ThemeUtils.resolveThemeColor(self, R.attr.listDetailColor);
        noteColor = ThemeUtils.resolveThemeColor(self, R.attr.listNoteColor);

        // Requesting a window feature only works before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search_group);


        // The banner is loaded and shown unless ProductExpiry reports the subscription as lapsed.
        // adView stays null in that case, and the lifecycle methods check for that.
        if (!ProductExpiry.isSubscriptionLapsed(self)) {
            AdBannerFactory bannerFactory = new AdBannerFactory();
            adView = findViewById(R.id.adView);
            adView.loadAd(bannerFactory.createBannerAd(self));
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }

        settings = new SettingsStore(getApplicationContext());
        defaultValues = SettingsStore.readAllSettings(getApplicationContext());

        database = new DatabaseHelper(getApplicationContext());

        mode = getIntent().getIntExtra("m", UNDEFINED);
        // finish() does not return from onCreate, so the rest of the setup still runs before the
        // activity closes.
        if (mode == UNDEFINED) finish();

        cid = getIntent().getLongExtra("cid", UNDEFINED);

        lastSelectedId = UNDEFINED;

        selectButton = (Button) findViewById(R.id.dateFinderSelectButton);

        // The select button opens the group popup in group mode and the employee choices popup in
        // item mode. Both report back through selectCallback.
        selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mode == MODE_SEARCH_GROUP) {
                    ServicePopup.showServicePopup(self, v, database, selectCallback);
                } else {
                    PopupMenuHelper.showChoicesPopup(self, database, v, self.getString(R.string.select_employee), false, selectCallback);
                }
            }
        });

        findViewById(R.id.dateFinderSearchImageButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSearchClick(v);
            }
        });

        // The time bar and checkbox column start hidden. An empty search result hides them again.
        findViewById(R.id.dateFinderTimeRelativeLayout).setVisibility(View.GONE);
        findViewById(R.id.dateFinderAppointmentLinearLayout).setVisibility(View.GONE);

        DatePrefs.initDatePrefs(self);

        findViewById(R.id.dateFinderCloseImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm dialog appears only when DatePrefs counts at least one entry, with
                // true as the flag.
                if (DatePrefs.countEntries(self, database, true) > 0) {
                    ConfirmDialogs.showConfirmDialog(v, "?", "", closeCallback, false);
                }
            }
        });
        findViewById(R.id.dateFinderCloseImageButton).setVisibility(View.GONE);
        findViewById(R.id.button_cancel).setVisibility(View.VISIBLE);

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelClick(view);
            }
        });


        // Both fields are null on every fresh creation, so the stored range is always loaded here.
        if (fromDate == null) {
            fromDate = Calendar.getInstance();
            fromDate.setTimeInMillis(DatePrefs.loadDate(getApplicationContext(), true));
        }
        if (toDate == null) {
            toDate = Calendar.getInstance();
            toDate.setTimeInMillis(DatePrefs.loadDate(getApplicationContext(), false));
        }


        TextView timeTextView = (TextView) findViewById(R.id.dateFinderTimetextView);
        timeTextView.setText(TimeFormatter.formatDate(self, fromDate) + "  -  " + TimeFormatter.formatDate(self, toDate));

        findViewById(R.id.dateFinderPopupImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OptionsPopup().show(self, actionCallback, fromDate, toDate, false);
            }
        });


        // Item mode starts with the theme's select-button look, since no group colour applies. The
        // text is then set to "?" until something is chosen.
        if (mode == MODE_SEARCH_ITEM) {
            selectButton.setBackgroundResource(ThemeUtils.resolveThemeResourceId(self, R.attr.selectButtonBackground));
            selectButton.setTextColor(ThemeUtils.resolveThemeColor(self, R.attr.selectButtonTextColor));
        }

        ((Button) findViewById(R.id.dateFinderSelectButton)).setText("?");

        if (ThemeUtils.getSavedTheme(self) < 4) {
            selectButton.setTextColor(Color.WHITE);
        } else {
            selectButton.setTextColor(Color.BLACK);
        }


        // A contact passed by the caller is shown and searched at once, without opening the popup.
        if ((mode == MODE_SEARCH_ITEM) && (cid != UNDEFINED)) {//_ a contact was passed by the caller

            selectedId = cid;

            restoreSelection(selectedId);

            onSearchClick(findViewById(R.id.dateFinderSearchImageButton));
        }

    }

    @Override
    protected void onPause() {

        //_ Pause the AdView.
        if (adView != null) {
            adView.pause();
        }

        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        //_ resume the AdView
        if (adView != null) {
            adView.resume();
        }

    }

    @Override
    protected void onDestroy() {

        //_ destroy the AdView.
        if (adView != null) {
            adView.destroy();
        }

        // Stops any pending search so it does not keep working on a destroyed screen, then closes
        // the database helper.
        if ((searchTask != null) && (searchTask.isCancelled() == false)) {
            searchTask.cancel(true);
        }
        searchTask = null;

        if (database != null) {
            database.close();
        }

        // Sets the same empty result as the cancel button: -1 for y, m and d and an empty to_time.
        Intent intent = new Intent();
        intent.putExtra("y", -1);
        intent.putExtra("m", -1);
        intent.putExtra("d", -1);
        intent.putExtra("to_time", "");
        setResult(RESULT_OK, intent);

        super.onDestroy();
    }

    /* The back key closes the search panel if shown, otherwise the activity. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While the checkbox column is visible, back reruns the search and closes the search
            // panel instead of leaving.
            if (self.findViewById(R.id.dateFinderAppointmentLinearLayout).getVisibility() == View.VISIBLE) {
                findViewById(R.id.dateFinderSearchImageButton).performClick();
                DatePrefs.closeSearchPanel(self);
                return true;
            }
            // Leaving by back sets RESULT_OK without data.
            setResult(RESULT_OK);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onStart() {


        // Each start clears both containers directly and then searches again, so returning from
        // another screen shows fresh rows.
        super.onStart();


        ((LinearLayout) self.findViewById(R.id.dateFinderAppointmentLinearLayout)).removeAllViews();//_ reset layout container
        ((LinearLayout) self.findViewById(R.id.manageAppointmentsDetailsLinearLayout)).removeAllViews();//_ reset layout container


        onSearchClick(findViewById(R.id.dateFinderSearchImageButton));

    }

}
