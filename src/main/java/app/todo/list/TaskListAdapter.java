/*
 * Shows to-do tasks in a RecyclerView, one row per entry of a static TaskEntry list that the
 * constructor takes over, along with the filter mode, four theme colors and two maps loaded once.
 * For each bind, onBindViewHolder calls bindRow, which asks buildRow to read the task's event row
 * (and, when the entry's rd is not -1, its schedule entry), work out the signed day offset from
 * today, apply the filter and pack a RowData; a null result hides the row. bindRow then fills the
 * texts, wires the done checkbox, the expand tap and the edit button, and ends with applyRowStyle,
 * which reads those texts back. Checking a task off saves the done flag, reschedules alarms,
 * writes a history record through startClosingComment and asks whether to delete the task.
 */
package app.todo.list;

import app.reminder.AlarmScheduler;
import app.ui.ThemeUtils;
import app.ui.AppointmentColorMapper;
import app.ui.AbsenceLoader;
import app.ui.EntryStore;
import app.ui.ContactDao;
import app.ui.ScheduleDao;
import app.ui.EventDao;
import app.ui.DatabaseHelper;
import app.ui.ConfirmDialogs;
import app.ui.TagWriter;
import app.ui.ValueWriter;
import app.ui.HistoryEntry;
import app.ui.HistoryLoader;
import app.ui.DurationFormatter;
import app.ui.ChangeTriggers;
import app.ui.TimeFormatter;
import app.ui.SettingsStore;
import app.appointments.AppointmentDetailsBinder;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.ts.free.AddAppointmentActivity;
import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.history.DlgAddHistClosingComment;
import gmin.app.reservations.ts.free.tdl.CreateTaskActivity;
import gmin.app.reservations.ts.free.tdl.ToDoTasksActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Declared against the raw RecyclerView.Adapter type, so onBindViewHolder must cast each holder;
 * the cast holds because onCreateViewHolder only ever builds TaskViewHolder instances.
 */
public class TaskListAdapter extends RecyclerView.Adapter {


    /**
     * Keeps only the row root; every child view is looked up by id on each bind, so a recycled
     * holder carries whatever visibility, alpha and colors its last row left, and bindRow and
     * applyRowStyle reset them.
     */
    public static class TaskViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout itemView;

        public TaskViewHolder(LinearLayout itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    /**
     * Per-bind snapshot built by buildRow and captured by the listeners that bindRow installs;
     * done is the only field changed afterwards, when the checkbox flips it.
     */
    private class RowData {
        String  timeText, placeText, summary, detailA, detailB, extraText;
        /**
         * aius receives the int color value from buildRow, widened to long.
         */
        long    td, rd, sd, aiu, aius;
        /**
         * Signed whole days between the task's start and today: 0 is today, 1 is tomorrow, -1 is
         * yesterday.
         */
        int     dayDiff;
        boolean isAppointment, canEdit, done;

        /**
         * Parameter order is td, sd, rd, unlike the field declaration order, so callers must pass
         * sd before rd.
         */
        public RowData(
                String timeText,
                String placeText,
                String summary,
                String detailA, String detailB,
                String extraText,
                long td, long sd, long rd,
                long aiu,
                int aius,
                int dayDiff,
                boolean isAppointment,
                boolean canEdit,
                boolean done) {

            this.timeText   = timeText;
            this.placeText  = placeText;
            this.summary    = summary;

            this.detailA    = detailA;
            this.detailB    = detailB;

            this.extraText  = extraText;

            this.td         = td;
            this.rd         = rd;
            this.sd         = sd;

            this.aiu        = aiu;
            this.aius       = aius;

            this.dayDiff    = dayDiff;

            this.isAppointment  = isAppointment;

            this.canEdit        = canEdit;
            this.done           = done;
        }
    }

    /**
     * Static and holding the caller's list itself rather than a copy: the delete callback's remove
     * also changes the list the activity passed in, and every adapter instance sees whichever list
     * the latest constructor stored.
     */
    private static ArrayList<TaskEntry>    alTaskEntry;

    private ToDoTasksActivity activity;
    private DatabaseHelper helper;

    private boolean hasSelection = false;
    /**
     * Position of the row whose expand state was last toggled by a tap, or -1 before any tap;
     * bindRow animates the detail panel only on this row.
     */
    private int selectedPosition = -1;

    boolean checking = false;

    /**
     * Resolved once from theme attributes; applyRowStyle picks colorBelow for past days, colorZero
     * for today, colorSmall for tomorrow and colorLarge for two or more days ahead.
     */
    int colorBelow;
    int colorZero;
    int colorSmall;
    int colorLarge;

    /**
     * Keyed by the long read from a schedule entry's _wp_ column; values are cast to int (colors)
     * and String (names) where they are read.
     */
    private static HashMap hmWpColors;
    private static HashMap hmWpNames;

    private static int iSortOrder;
    /**
     * Read by buildRow as a day window: 1 keeps only today, 2 keeps -1..1, 3 keeps -7..7, 4 keeps
     * -31..31; any other value keeps every row.
     */
    private static int iFilterMode;
    private static int iShowMode;

    /**
     * Shared by all rows: fadeIn lasts 350 ms and fadeOut 120 ms, and fadeOut gets a fresh
     * listener on every fade-out, so only the layout passed last is hidden when it ends.
     */
    Animation fadeIn, fadeOut;

    public TaskListAdapter(
            ToDoTasksActivity activity,
            DatabaseHelper helper,
            ArrayList<TaskEntry> alEntries,
            int iSortOrder,
            int iFilterMode,
            int iShowMode) {

        // Each construction overwrites the static fields below, so building a second adapter
        // changes the list and modes the first one binds from.
        this.activity   = activity;
        this.helper     = helper;

        TaskListAdapter.alTaskEntry  = alEntries;

        TaskListAdapter.iSortOrder   = iSortOrder;
        TaskListAdapter.iFilterMode  = iFilterMode;
        TaskListAdapter.iShowMode    = iShowMode;

        // Loaded once per adapter; colors or names changed later only show after a new adapter is
        // built.
        hmWpColors = AppointmentColorMapper.getColorMap(activity, helper);
        hmWpNames  = AppointmentColorMapper.loadNames(activity, helper);

        colorBelow = ThemeUtils.resolveThemeColor(activity, R.attr.appColorDayDiffBelow);
        colorZero  = ThemeUtils.resolveThemeColor(activity, R.attr.appColorDayDiffZero);
        colorSmall = ThemeUtils.resolveThemeColor(activity, R.attr.appColorDayDiffSmall);
        colorLarge = ThemeUtils.resolveThemeColor(activity, R.attr.appColorDayDiffLarge);

        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(350);

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }

            @Override public void onAnimationEnd(Animation animation) { }

            @Override public void onAnimationRepeat(Animation animation) { }
        });

        // Left without a listener here; animateLayout installs one before each use.
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(120);
    }

    /**
     * Creates a history entry for the completed task (copied from its appointment
     * when it has one) and opens the closing comment dialog for it.
     */
    private void startClosingComment(long aiu, long td) {

        long aid;
        ContentValues cvData = new ContentValues();

        // bindRow passes the entry's rd as aiu when it is set and -1 otherwise, so a positive
        // value copies the history record from the schedule entry and anything else copies it from
        // the event row for td.
        if(aiu > 0) {

            ContentValues _cvEntry;
            _cvEntry = ScheduleDao.getEntryValues(aiu, activity, helper);

            // A missing or empty entry returns before anything is saved, so no history record is
            // written and no dialog opens.
            if(_cvEntry == null) return;
            if(_cvEntry.size() == 0) return;

            String tagIds   = _cvEntry.getAsString(activity.getString(R.string._tag_));
            String tagNames = "";

            // The parsed tag id list is kept and walked again below to write one tag row per named
            // contact.
            ArrayList<Long> alTempI = ScheduleDao.parseIdList(tagIds);

            for(long tempL : alTempI) {

                String tempS = ContactDao.formatName(activity, helper, tempL, 2);

                if(tempS != null && !tempS.isEmpty()) {

                    if(!tagNames.isEmpty()) tagNames += ", ";

                    tagNames += tempS;
                }
            }

            cvData.put(activity.getString(R.string._updated_at_), System.currentTimeMillis());
            cvData.put(activity.getString(R.string._title_), _cvEntry.getAsString(activity.getString(R.string._descr_short_)));

            // The stored month is handed straight to Calendar, whose months count from 0. The
            // six-argument set replaces the seconds set just above with 1, and milliseconds keep
            // the value taken from getInstance.
            Calendar cal = Calendar.getInstance();

            cal.set(Calendar.SECOND, 0);

            cal.set(
                _cvEntry.getAsInteger(activity.getString(R.string._year_)),
                _cvEntry.getAsInteger(activity.getString(R.string._month_)),
                _cvEntry.getAsInteger(activity.getString(R.string._dom_)),
                _cvEntry.getAsInteger(activity.getString(R.string._hour_)),
                _cvEntry.getAsInteger(activity.getString(R.string._min_)),
                1
            );

            cvData.put(activity.getString(R.string._date_), cal.getTimeInMillis());

            String timeText = TimeFormatter.formatDate(activity, cal);

            // The minute span between start and end is cast to int for formatting and appended on
            // a second line under the formatted date.
            long span = TimeFormatter.durationMinutes(
                _cvEntry.getAsInteger(activity.getString(R.string._hour_)  ),
                _cvEntry.getAsInteger(activity.getString(R.string._min_)   ),
                _cvEntry.getAsInteger(activity.getString(R.string._hour_till_)),
                _cvEntry.getAsInteger(activity.getString(R.string._min_till_) )
            );

            timeText += "\n " + TimeFormatter.formatDuration(activity, (int) span);

            cvData.put(activity.getString(R.string._date_tx_), timeText);
            cvData.put(activity.getString(R.string._h_code_), _cvEntry.getAsString(activity.getString(R.string._code_)));
            cvData.put(activity.getString(R.string._h_desc_), _cvEntry.getAsString(activity.getString(R.string._desc_)));
            cvData.put(activity.getString(R.string._tagn_), ContactDao.getContactNames(activity, helper, _cvEntry.getAsString(activity.getString(R.string._tag_))));

            ContentValues summaryMap = ScheduleDao.getSummary(_cvEntry.getAsString(activity.getString(R.string._history_)), activity, helper);

            cvData.put(activity.getString(R.string._sums_), summaryMap.getAsString("txt"));

            cvData.put(activity.getString(R.string._aut_), AbsenceLoader.getName(_cvEntry.getAsLong(activity.getString(R.string._ut_)), activity, helper));

            ContentValues detailMap = DurationFormatter.loadValues(
                _cvEntry.getAsLong(activity.getString(R.string._detail_)),
                activity, helper);

            // Detail columns are only added when the detail lookup returns values; otherwise the
            // record is saved without them.
            if(detailMap != null && detailMap.size() > 0) {

                cvData.put(activity.getString(R.string._detail_a_), detailMap.getAsString(activity.getString(R.string._ds1_)));
                cvData.put(activity.getString(R.string._detail_b_), detailMap.getAsString(activity.getString(R.string._ds2_)));
            }

            // Keeps the source entry id in the saved record.
            cvData.put(activity.getString(R.string._aiu_), aiu);

            // The id returned here is the key for every value and tag row written below and for
            // the dialog started at the end.
            aid = EntryStore.saveEntry(cvData, activity, helper);

            ContentValues cvHistEntry = new ContentValues();

            cvHistEntry.put(activity.getString(R.string._aci_), aid);

            HistoryLoader history = new HistoryLoader();

            ArrayList<HistoryEntry> alHist;

            alHist = history.loadHistory(activity, helper, _cvEntry.getAsString(activity.getString(R.string._history_)));

            // Each history entry becomes one value row linked to the new record; entries whose
            // code equals "S00R00U00N" are skipped.
            for(HistoryEntry histEntry: alHist) {

                if(histEntry.getCode().equals("S00R00U00N")) { continue; }

                cvHistEntry.put(activity.getString(R.string._agi_), histEntry.getId()  );
                cvHistEntry.put(activity.getString(R.string._agc_), histEntry.getCode());
                cvHistEntry.put(activity.getString(R.string._agq_), histEntry.getQuantity());
                cvHistEntry.put(activity.getString(R.string._agp_), histEntry.getAmount  ());

                ValueWriter.writeValues(cvHistEntry, activity, helper);
            }

            // The same ContentValues is reused for tag rows, so it is cleared first to keep the
            // value-row columns out of them.
            cvHistEntry.clear();

            cvHistEntry.put(activity.getString(R.string._tai_), aid);

            // Only ids whose formatted name is non-empty get a tag row, using the same formatting
            // mode as the loop above.
            for(long tempL : alTempI) {

                String tempS = ContactDao.formatName(activity, helper, tempL, 2);

                if(tempS == null || tempS.isEmpty()) continue;

                cvHistEntry.put(activity.getString(R.string._ati_), tempL);
                cvHistEntry.put(activity.getString(R.string._atn_), tempS );

                TagWriter.writeValues(cvHistEntry, activity, helper);
            }
        }
        else{

            // Event-only tasks copy just the time, title text, description and remarks; no value
            // or tag rows are written for them.
            ContentValues tensMap = EventDao.getEvent(td, activity, helper);

            if(tensMap == null) return;
            if(tensMap.size() == 0) return;

            cvData.put(activity.getString(R.string._updated_at_), System.currentTimeMillis());

            cvData.put(activity.getString(R.string._h_time_), tensMap.getAsLong  (activity.getString(R.string._time_  )));
            cvData.put(activity.getString(R.string._title_),  tensMap.getAsString(activity.getString(R.string._time_tx_)));
            cvData.put(activity.getString(R.string._h_code_), tensMap.getAsString(activity.getString(R.string._td_descr_)));
            cvData.put(activity.getString(R.string._h_desc_), tensMap.getAsString(activity.getString(R.string._td_remarks_)));

            aid = EntryStore.saveEntry(cvData, activity, helper);

        }

        // Opened after the record exists, with its id and md set to 1.
        Intent intent = new Intent(activity, DlgAddHistClosingComment.class);

        intent.putExtra("id", aid);
        intent.putExtra("md", 1  );

        activity.startActivity(intent);
    }

    /**
     * Converts the start time of a backing appointment into millis for date-filter calculations.
     */
    private long getAppointmentStart(long aiu, Activity activity, DatabaseHelper helper) {

        long result;
        ContentValues cvEntry;

        // Returns -1 when the entry cannot be read; otherwise each date field is set separately,
        // seconds become 1 and milliseconds keep the current instant's value, the stored month
        // being passed as Calendar's 0-based month.
        cvEntry = ScheduleDao.getEntryValues(aiu, activity, helper);

        if(cvEntry == null) return -1;

        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.YEAR        , cvEntry.getAsInteger(activity.getString(R.string._year_)));
        cal.set(Calendar.MONTH       , cvEntry.getAsInteger(activity.getString(R.string._month_)));
        cal.set(Calendar.DAY_OF_MONTH, cvEntry.getAsInteger(activity.getString(R.string._dom_)));
        cal.set(Calendar.HOUR_OF_DAY , cvEntry.getAsInteger(activity.getString(R.string._hour_)));
        cal.set(Calendar.MINUTE      , cvEntry.getAsInteger(activity.getString(R.string._min_)));
        cal.set(Calendar.SECOND      , 1);

        result = cal.getTimeInMillis();

        return result;
    }

    /**
     * Builds the task title according to the title display setting: the description,
     * the list of tagged contacts, the detail text or the waypoint name.
     */
    public static String buildTaskTitles(
        Activity activity,
        DatabaseHelper helper,
        String titleWp,
        String titleGc,
        String td,
        String titleRc_Dt) {

        String result;

        ContentValues row;

        // The setting is parsed as an int, so a missing or non-numeric value throws
        // NumberFormatException before any title is built.
        int value = Integer.parseInt(
            SettingsStore.querySetting(
                activity, activity.getString(R.string.title_show_what_)));

        String outTitle = "";

        // Builds the contact list from the comma-style id string: each contact gives its short
        // part, a space if that is non-empty, then its last part, joined with ", " and wrapped in
        // "( " and " )". Example: contacts with short "Ab"/last "Cd" and short ""/last "Ef" give
        // "( Ab Cd, Ef )".
        if(td != null && !td.isEmpty()) {

            ArrayList<Long> alTdIds = ScheduleDao.parseIdList(td);

            for(long oneTdId : alTdIds) {

                row = ContactDao.getContact(oneTdId, activity, helper);

                // Ids with no contact row are skipped without adding a separator.
                if(row == null) continue;

                String one = row.getAsString(activity.getString(R.string._short_));

                if(!one.isEmpty()) {

                    one += " ";
                }
                one += row.getAsString(activity.getString(R.string._last_));

                if(!outTitle.isEmpty()) {

                    outTitle += ", ";
                }
                else{

                    outTitle +=  "( ";
                }

                outTitle += one;

                // Once the text passes 100 characters it is cut to 100, "..." is added and later
                // contacts are dropped; the closing " )" is still appended, so the list is at most
                // 105 characters.
                if(outTitle.length() > 100) {

                    outTitle = outTitle.substring(0, 100);

                    outTitle += "...";

                    break;
                }
            }

            if(!outTitle.isEmpty()) {

                outTitle +=  " )";
            }
        }

        // The contact list is built whatever the setting, then picked: the waypoint-description
        // setting prefers titleGc and falls back to the list when it is empty; the waypoint-name
        // setting uses the list; the remarks setting prefers titleRc_Dt and falls back to titleWp;
        // any other value uses titleWp.
        if    (value == activity.getResources().getInteger(R.integer.title_show_waypoint_descr_)) {

            if(titleGc.length() != 0) result = titleGc;
            else                      result = outTitle;
        }
        else
        if(value == activity.getResources().getInteger(R.integer.title_show_waypoint_name_)) result = outTitle;
        else
        if(value == activity.getResources().getInteger(R.integer.title_show_remarks_files_descr_)) {

            if(!titleRc_Dt.isEmpty()) result = titleRc_Dt;
            else                      result = titleWp;
        }
        else{

            result = titleWp;
        }

        return result;
    }

    /**
     * Returns null when the row cannot be read or is outside the active date filter; bindRow then
     * hides the holder.
     */
    private RowData buildRow(int pos) {
        if(pos > 0) {

            if(pos >= alTaskEntry.size()) return null;
        }

        // Without an activity or helper nothing can be read, so the row is hidden.
        if(activity == null) return null;
        if(helper   == null) return null;

        ContentValues cvTensData;
        // The event row is the base of every task; when it is missing or empty the row is hidden.
        cvTensData = EventDao.getEvent(alTaskEntry.get(pos).td, activity, helper);

        if(cvTensData == null) return null;
        if(cvTensData.size() == 0) return null;

        ContentValues _cvRcData = null;

        String timeTx = "";

        String placeStr = null;

        long rd, td, sd, aiu;

        String summary = "";

        String detailA = "";
        String detailB = "";

        String extraTx = null;

        int    dayDiff;

        // When rd is set the schedule entry must load, or the row is hidden; its _ut_ value gives
        // the place text and a non-negative _detail_ value gives the extra text.
        if(alTaskEntry.get(pos).rd != -1) {

            _cvRcData = ScheduleDao.getEntryValues(alTaskEntry.get(pos).rd, activity, helper);

            if    (_cvRcData == null) return null;
            else
            if(_cvRcData.size() == 0) return null;

            placeStr = AbsenceLoader.getName(
                    _cvRcData.getAsLong(
                            activity.getString(R.string._ut_)), activity, helper);

            if(_cvRcData.getAsLong(
                    activity.getString(R.string._detail_)) >= 0) {

                extraTx = DurationFormatter.loadText(
                        _cvRcData.getAsLong(
                                activity.getString(R.string._detail_)
                        ),
                        activity, helper
                );
            }
        }

        long _aiut;

        td  = alTaskEntry.get(pos).td;
        sd  = alTaskEntry.get(pos).sd;
        rd  = alTaskEntry.get(pos).rd;

        Calendar cal = Calendar.getInstance();

        Calendar calNow = Calendar.getInstance();

        // bounds of today: yesterday 23:59:59 and today 23:59:59
        calNow.add(Calendar.DAY_OF_MONTH, -1);
        calNow.set(Calendar.HOUR_OF_DAY, 23);
        calNow.set(Calendar.MINUTE, 59);
        calNow.set(Calendar.SECOND, 59);

        // Only milliseconds carry over from the current instant, so a start time after _min and no
        // later than _max counts as today (dayDiff 0).
        long _min = calNow.getTimeInMillis();

        calNow.add(Calendar.DAY_OF_MONTH, 1);

        long _max = calNow.getTimeInMillis();

        // A task with _td_aiu_ set and _td_aiu_till_ still -1 takes its start from that schedule
        // entry; every other task uses the event's own _time_ value.
        if(cvTensData.getAsLong(activity.getString(R.string._td_aiu_     )) != -1 &&
           cvTensData.getAsLong(activity.getString(R.string._td_aiu_till_)) == -1) {

            _aiut = getAppointmentStart(
                        cvTensData.getAsLong(activity.getString(R.string._td_aiu_)),
                        activity, helper
                    );
        }
        else{

            _aiut = cvTensData.getAsLong(activity.getString(R.string._time_));
        }

        cal.setTimeInMillis(_aiut);

        // The time text is taken before the day loop below moves cal, so it shows the task's own
        // hour and minute.
        timeTx = TimeFormatter.formatTime(
                activity,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE     )
        );

        dayDiff = 0;

        // Counts days by stepping cal one day at a time until it falls inside today. Example: a
        // start two days ahead at 00:00 steps to tomorrow 00:00, still after today 23:59:59, then
        // to today 00:00, giving dayDiff 2; yesterday 23:00 steps once forward, giving -1.
        if(cal.getTimeInMillis() > _max) {

            while(cal.getTimeInMillis() > _max) {

                cal.add(Calendar.DAY_OF_MONTH, -1);

                dayDiff++;

                // The loop stops after more than 5370 steps and the row is then dropped, which
                // bounds the work for far-off dates.
                if(dayDiff > 5370) {

                    break;
                }
            }

            if(dayDiff > 5370) return null;
        }
        else
        if(cal.getTimeInMillis() < _min) {

            while(cal.getTimeInMillis() < _min) {

                cal.add(Calendar.DAY_OF_MONTH,  1);

                dayDiff--;

                if(dayDiff < -5370) {

                    break;
                }
            }

            if(dayDiff < -5370) return null;
        }

        // Filtering happens here, after the day offset is known; filtered rows return null and are
        // hidden rather than removed from the list.
        if   (iFilterMode == 1) {

            if(dayDiff != 0) return null;
        }
        else
        if(iFilterMode == 2) {

            if(dayDiff < -1 || dayDiff > 1) return null;
        }
        else
        if(iFilterMode == 3) {

            if(dayDiff < -7 || dayDiff > 7) return null;
        }
        else
        if(iFilterMode == 4) {

            if(dayDiff < -31 || dayDiff > 31) return null;
        }

        String textDDiff = "";

        if(dayDiff > 0) {

            textDDiff += "+";
        }

        // Stays -1 for event-only tasks; applyRowStyle shows the color icon only when it is not
        // -1.
        aiu = -1;

        int colorWp = -1;

        // For schedule-backed tasks the _wp_ value keys both static maps, and the title is chosen
        // by buildTaskTitles from the name, short description, tag list and detail text.
        if(_cvRcData != null) {

            aiu = _cvRcData.getAsLong(activity.getString(R.string._wp_));

            colorWp = (int)hmWpColors.get(aiu);

            String titleRc_Dt = DurationFormatter.loadText(
                _cvRcData.getAsLong(activity.getString(R.string._detail_)),
                activity,
                helper
            );

            String titleWp = (String)hmWpNames.get(aiu);

            detailA = _cvRcData.getAsString( activity.getString(R.string._code_));
            detailB = _cvRcData.getAsString( activity.getString(R.string._desc_));

            String titleGc = _cvRcData.getAsString(activity.getString(R.string._descr_short_));

            String tdTensData = _cvRcData.getAsString(activity.getString(R.string._tag_));

            summary = buildTaskTitles(
                activity,
                helper,
                titleWp,
                titleGc,
                tdTensData,
                titleRc_Dt
            );
        }
        else{

            // Event-only tasks take their title and both detail lines straight from the event row.
            summary = cvTensData.getAsString (activity.getString(R.string._time_tx_));

            detailA = cvTensData.getAsString(activity.getString(R.string._td_descr_));
            detailB = cvTensData.getAsString(activity.getString(R.string._td_remarks_));
        }

        // The length test uses the trimmed text but the cut applies to the untrimmed one: a
        // 50-character summary becomes its first 40 characters plus " ...", 44 in all.
        if(summary.trim().length() > 40) {

            summary = summary.substring(0, 40);

            summary += " ...";
        }

        // Editing stays open only when the event has no linked _td_aiu_, _ri_ is not -1 and _yi_
        // is still -1; since the checkbox writes the completion time into _yi_, a checked task
        // becomes non-editable on its next bind.
        boolean freeToEdit;

        freeToEdit = true;

        if     (cvTensData.getAsLong(activity.getString(R.string._td_aiu_)) != -1) freeToEdit = false;
        else if(cvTensData.getAsInteger(activity.getString(R.string._ri_ )) == -1) freeToEdit = false;
        else if(cvTensData.getAsLong(activity.getString(R.string._yi_    )) != -1) freeToEdit = false;

        // Only a stored _yn_ of exactly 1 counts as done.
        boolean done = cvTensData.getAsInteger(activity.getString(R.string._yn_)) == 1;

        RowData rowData = new RowData(
            timeTx, placeStr,
            summary,
            detailA, detailB,
            extraTx,
            td, sd, rd,
            aiu, colorWp,
            dayDiff,
            _cvRcData != null,
            freeToEdit,
            done
        );

        return rowData;
    }

    /**
     * Reads the texts bindRow has already set to decide visibility, so it must run after them; it
     * also runs from the checkbox listener, where the texts are still in place.
     */
    private void applyRowStyle(TaskViewHolder holder, RowData rowData) {

        // Cleared each time because holders are recycled; only a not-done row for today sets "td0"
        // again.
        holder.itemView.findViewById(R.id.td_day).setContentDescription(null);

        // Done rows draw every text in the background color at 0.75 alpha and fade the separator
        // to 0.35; the icon gets the delete drawable and stays visible only for schedule-backed
        // rows whose aiu is set.
        if(rowData.done) {

            int[] done = {
                    R.id.td_day,
                    R.id.td_timeTx,
                    R.id.td_wp_tags,
                    R.id.td_descr,
                    R.id.td_wp_ds1,
                    R.id.td_wp_ds2,
                    R.id.td_wp_ds_wr,
            };
            for(int viewId: done) {

                ((TextView)holder.itemView.findViewById(viewId)).setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.appColorAcBackground ));
                ((TextView)holder.itemView.findViewById(viewId)).setAlpha(0.75f );
            }

            holder.itemView.findViewById(R.id.td_descr_sp).setAlpha(0.35f );

            ((ImageView)holder.itemView.findViewById(R.id.td_wp_td)).setBackgroundResource(
                              ThemeUtils.resolveThemeResourceId(activity, R.attr.resDelete));

            if(rowData.isAppointment) {

                if (rowData.aiu != -1) {

                    ((ImageView) holder.itemView.findViewById(R.id.td_wp_td))
                        .setBackgroundResource(
                            ThemeUtils.resolveThemeResourceId(activity, R.attr.resDelete));

                    holder.itemView.findViewById(R.id.td_wp_td).setVisibility(View.VISIBLE);
                }
                else {

                    holder.itemView.findViewById(R.id.td_wp_td).setVisibility(View.GONE);
                }
            }
            else{
                holder.itemView.findViewById(R.id.td_wp_td).setVisibility(View.GONE);
            }
        }
        else{

            // Not-done rows reset alpha to 1 on all views first, because a recycled holder may
            // still carry done styling.
            int[] n = {
                    R.id.td_day,
                    R.id.td_timeTx,
                    R.id.td_wp_tags,
                    R.id.td_descr,
                    R.id.td_wp_ds1,
                    R.id.td_wp_ds2,
                    R.id.td_wp_ds_wr,
                    R.id.td_descr_sp,
            };

            for(int viewId: n) {

                holder.itemView.findViewById(viewId).setAlpha(1.0f);
            }

            // Day color: 0 uses colorZero, negatives colorBelow, 1 colorSmall, and 2 or more
            // colorLarge.
            if(rowData.dayDiff == 0) {

                ((TextView) holder.itemView.findViewById(R.id.td_day)).setContentDescription("td0");

                ((TextView) holder.itemView.findViewById(R.id.td_day)).setTextColor(colorZero);
            }
            else if(rowData.dayDiff < 0) {

                ((TextView) holder.itemView.findViewById(R.id.td_day)).setTextColor(colorBelow);
            }
            else if(rowData.dayDiff < 2) {

                ((TextView) holder.itemView.findViewById(R.id.td_day)).setTextColor(colorSmall);
            }
            else{
                ((TextView) holder.itemView.findViewById(R.id.td_day)).setTextColor(colorLarge);
            }

            holder.itemView.setAnimation(null);

            // Today's rows get the light card and all others the dark one.
            if(rowData.dayDiff == 0) {

                holder.itemView.setBackgroundResource(ThemeUtils.resolveThemeResourceId(activity, R.attr.resCardBgLight));
            }
            else{
                holder.itemView.setBackgroundResource(ThemeUtils.resolveThemeResourceId(activity, R.attr.resCardBgDark));
            }

            ((TextView)holder.itemView.findViewById(R.id.td_timeTx      )).setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.appColorRmSelected      ));
            ((TextView)holder.itemView.findViewById(R.id.td_wp_tags     )).setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.appColorRtSelected         ));
            ((TextView)holder.itemView.findViewById(R.id.td_descr       )).setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.appSelectingTextTimelineDt));
            ((TextView)holder.itemView.findViewById(R.id.td_wp_ds1      )).setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.appColorDetailSelected    ));
            ((TextView)holder.itemView.findViewById(R.id.td_wp_ds2      )).setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.appSelectingTextRemarks     ));
            ((TextView)holder.itemView.findViewById(R.id.td_wp_ds_wr    )).setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.appColorExtraSelected       ));

            ((TextView)holder.itemView.findViewById(R.id.td_wp_ds_wr)).setAlpha(0.80f );

            // The icon background is taken from the color map by aiu, only for schedule-backed
            // rows with aiu set.
            if(rowData.isAppointment && rowData.aiu != -1) {

                ((ImageView) holder.itemView.findViewById(R.id.td_wp_td))
                    .setBackgroundResource(
                        (int) hmWpColors.get(rowData.aiu)
                    );

                holder.itemView.findViewById(R.id.td_wp_td).setVisibility(View.VISIBLE);
            }
            else{

                holder.itemView.findViewById(R.id.td_wp_td).setVisibility(View.GONE);
            }
        }

        // Hides the first detail line and the tags line when their text is empty, so rows without
        // those values take no space.
        if(((TextView)holder.itemView.findViewById(R.id.td_wp_ds1  )).getText().toString().isEmpty()) holder.itemView.findViewById(R.id.td_wp_ds1).setVisibility(View.GONE);
        else                                                                                          holder.itemView.findViewById(R.id.td_wp_ds1).setVisibility(View.VISIBLE);

        boolean isEmpty = ((TextView)holder.itemView.findViewById(R.id.td_wp_tags)).getText().toString().isEmpty();

        View view = holder.itemView.findViewById(R.id.td_wp_tags);

        if(isEmpty) view.setVisibility(View.GONE);
        else        view.setVisibility(View.VISIBLE);
    }

    /**
     * With animate false, or fadeIn missing, it plays fadeOut and hides the layout when that ends;
     * with animate true it plays fadeIn and leaves visibility to the caller. Returns without
     * animating when fadeOut is also missing.
     */
    public void animateLayout(LinearLayout addlLayout, boolean animate) {

        Animation _anim;

        if ( !animate || fadeIn == null) {

            if(fadeOut == null) return;

            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) { }

                @Override public void onAnimationEnd(Animation animation) {

                    addlLayout.setVisibility(View.GONE);
                }
                @Override public void onAnimationRepeat(Animation animation) { }
            });

            _anim = fadeOut;
        }
        else{

            _anim = fadeIn;
        }
        addlLayout.startAnimation(_anim);
    }

    public void bindRow(TaskViewHolder holder, int pos) {

        RowData rowData = buildRow(pos);

        // Hidden rows keep their adapter position and are still counted by getItemCount.
        if(rowData == null) { holder.itemView.setVisibility(View.GONE); return; }

        holder.itemView.setVisibility(View.VISIBLE);

        // Recycled holders may have these views hidden by an earlier row, so they are made visible
        // again before this row's rules apply.
        holder.itemView.findViewById(R.id.td_day).setVisibility(View.VISIBLE);
        holder.itemView.findViewById(R.id.td_timeTx).setVisibility(View.VISIBLE);
        holder.itemView.findViewById(R.id.td_wp_td).setVisibility(View.VISIBLE);

        holder.itemView.findViewById(R.id.td_descr_sp).setVisibility(View.VISIBLE);
        holder.itemView.findViewById(R.id.td_wp_ds1).setVisibility(View.VISIBLE);
        holder.itemView.findViewById(R.id.td_wp_tags).setVisibility(View.VISIBLE);

        // The separator is only shown for tasks buildRow marked editable.
        if(!rowData.canEdit) holder.itemView.findViewById(R.id.td_descr_sp).setVisibility(View.GONE);

        checking = false;

        ((CheckBox) holder.itemView.findViewById(R.id.td_yn)).setOnCheckedChangeListener(null);
        ((CheckBox) holder.itemView.findViewById(R.id.td_yn)).setChecked(rowData.done);
        ((CheckBox) holder.itemView.findViewById(R.id.td_yn)).setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(
                    CompoundButton buttonView,
                    boolean isChecked) {

                    // Flipping done instead of reading isChecked works because the box was set
                    // from done while no listener was attached, keeping the two in step.
                    rowData.done = !rowData.done;

                    applyRowStyle(holder, rowData);

                    ContentValues cvTdMap = new ContentValues();

                    // Checking stores 1 and the current time; unchecking stores 0 and -1, which
                    // reopens editing.
                    cvTdMap.put(
                        activity.getString(R.string._yn_),
                        isChecked ? 1 : 0);

                    cvTdMap.put(activity.getString(R.string._yi_),
                        isChecked ? (long) (System.currentTimeMillis()) : -1);

                    EventDao.updateEvent(
                        alTaskEntry.get(pos).td, cvTdMap,
                        activity, helper
                    );

                    // Runs on every change so stored change time and alarms match the new done
                    // state.
                    ChangeTriggers.touchUpdatedAt(activity, helper);
                    new AlarmScheduler().rescheduleAll(activity.getApplicationContext(), helper);

                    // Only checking off triggers the closing record and the delete prompt; the
                    // record is written before the prompt, so it exists whatever the answer.
                    if(isChecked) {

                        String message;

                        if(alTaskEntry.get(pos).rd != -1) {

                            startClosingComment(alTaskEntry.get(pos).rd, alTaskEntry.get(pos).td);

                            message = activity.getString(R.string.trl_q_delete_ss);
                        }
                        else{

                            startClosingComment(-1, alTaskEntry.get(pos).td);

                            message = activity.getString(R.string.trl_q_delete_r);
                        }

                        ConfirmDialogs.showConfirmDialog((CheckBox) holder.itemView.findViewById(R.id.td_yn),
                            "?", message,
                            new Handler.Callback() {

                                @Override
                                public boolean handleMessage(Message msg) {

                                    // Only the dialog's yes button deletes; any other answer
                                    // leaves the task, and its appointment, in place.
                                    if (msg.arg1 != R.id.confirm_yes) return false;

                                    // On yes, the schedule entry (if any) and the event are
                                    // deleted, alarms are rescheduled, the entry leaves the list
                                    // and the activity's reload button is clicked to refresh the
                                    // screen.
                                    if (alTaskEntry.get(pos).rd != -1) {

                                        ScheduleDao.deleteById(alTaskEntry.get(pos).rd, activity, helper);
                                    }

                                    EventDao.deleteEvent(alTaskEntry.get(pos).td, activity, helper);
                                    new AlarmScheduler().rescheduleAll(activity.getApplicationContext(), helper);
                                    // pos is the position captured when this row was bound.
                                    alTaskEntry.remove(pos);

                                    activity.findViewById(R.id.tdl_reload).performClick();

                                    return false;
                                }
                            }, false
                        );
                    }
                }
            }
        );

        holder.itemView.findViewById(R.id.todo_ll2).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Toggles the stored expand flag; notifyDataSetChanged rebinds every row, and
                    // selectedPosition makes only this one animate.
                    alTaskEntry.get(pos).setExpanded(
                        !alTaskEntry.get(pos).isExpanded()
                    );

                    selectedPosition = pos;

                    notifyDataSetChanged();
                }
            }
        );

        String textDDiff = "";

        // Shows the offset with an explicit plus for future days: 2 gives "+2", 0 gives "0", -3
        // gives "-3".
        textDDiff += ((rowData.dayDiff > 0) ?  "+" : "") + rowData.dayDiff;

        ((TextView)holder.itemView.findViewById(R.id.td_day)).setText(textDDiff);

        if(!rowData.isAppointment) holder.itemView.findViewById(R.id.td_timeTx).setVisibility(View.VISIBLE);

        ((TextView)holder.itemView.findViewById(R.id.td_timeTx)).setText(rowData.timeText);

        ((TextView)holder.itemView.findViewById(R.id.td_wp_tags)).setText(rowData.placeText);

        ((TextView)holder.itemView.findViewById(R.id.td_descr)).setText(rowData.summary);

        ((TextView)holder.itemView.findViewById(R.id.td_wp_ds1)).setText(rowData.detailA);

        if(alTaskEntry.get(pos).isExpanded()) {

            // Event-only tasks show their own panel with the second detail line when non-empty;
            // the extra line needs both a non-null detailB and non-empty extra text.
            if(alTaskEntry.get(pos).rd == -1) {

                holder.itemView.findViewById(R.id.todo_ll).setVisibility(View.VISIBLE);
                holder.itemView.findViewById(R.id.todo_ll1).setVisibility(View.GONE);

                if(rowData.detailB != null && !rowData.detailB.isEmpty()) {

                    ((TextView) holder.itemView.findViewById(R.id.td_wp_ds2)).setText(rowData.detailB);

                    holder.itemView.findViewById(R.id.td_wp_ds2).setVisibility(View.VISIBLE);
                } else {

                    holder.itemView.findViewById(R.id.td_wp_ds2).setVisibility(View.GONE);
                }

                if(rowData.detailB != null && rowData.extraText != null && !rowData.extraText.isEmpty()) {

                    ((TextView) holder.itemView.findViewById(R.id.td_wp_ds_wr)).setText(rowData.extraText);

                    holder.itemView.findViewById(R.id.td_wp_ds_wr).setVisibility(View.VISIBLE);
                }
                else{

                    holder.itemView.findViewById(R.id.td_wp_ds_wr).setVisibility(View.GONE);
                }
            }
            else{

                // Schedule-backed tasks fill the detail layout from the schedule entry and switch
                // to the other panel.
                new AppointmentDetailsBinder().fillDetailView(activity, helper,
                    (LinearLayout) holder.itemView.findViewById(R.id.d_ll),
                    alTaskEntry.get(pos).rd, ""
                );

                holder.itemView.findViewById(R.id.todo_ll).setVisibility(View.GONE);

                holder.itemView.findViewById(R.id.todo_ll1).setVisibility(View.VISIBLE);
            }

            holder.itemView.findViewById(R.id.bt_edit).setVisibility(View.VISIBLE);
            holder.itemView.findViewById(R.id.d_ll).setVisibility(View.VISIBLE);
            // The edit target depends on the row type; the request codes let the activity tell the
            // two results apart.
            holder.itemView.findViewById(R.id.bt_edit).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent;
                        if(rowData.isAppointment) {

                            intent = new Intent(activity, AddAppointmentActivity.class);

                            intent.putExtra("appointment_db_id", alTaskEntry.get(pos).rd);

                            activity.startActivityForResult(intent, 23047);
                        }
                        else{

                            intent = new Intent(activity, CreateTaskActivity.class);

                            intent.putExtra("td", alTaskEntry.get(pos).td);
                            intent.putExtra("rd", alTaskEntry.get(pos).rd);
                            intent.putExtra("sd", alTaskEntry.get(pos).sd);

                            activity.startActivityForResult(intent, 23042);
                        }
                    }
                }
            );

            // Only the row just tapped fades in; other expanded rows rebound by
            // notifyDataSetChanged appear without animation.
            if(selectedPosition == pos) {

                animateLayout(((LinearLayout)holder.itemView.findViewById(R.id.d_ll)), true);
            }
        }
        else{

            ((TextView)holder.itemView.findViewById(R.id.td_wp_ds2)   ).setText("");
            ((TextView)holder.itemView.findViewById(R.id.td_wp_ds_wr)).setText("");

            holder.itemView.findViewById(R.id.bt_edit).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.d_ll).setVisibility(View.GONE);

            // The row just collapsed gets a fade-out, whose end hides the detail layout.
            if(selectedPosition != pos) {

                holder.itemView.findViewById(R.id.d_ll).setVisibility(View.GONE);
            }
            else{

                animateLayout(((LinearLayout)holder.itemView.findViewById(R.id.d_ll)), false);
            }
        }

        // Styling comes last because it reads the texts set above.
        applyRowStyle(holder, rowData);
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The layout root must be a LinearLayout for the cast; attachToRoot is false so
        // RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_todo_entry, parent, false);

        return new TaskViewHolder((LinearLayout)view);
    }

    @Override
    public int getItemCount() {

        // Before any list is stored the adapter reports no rows.
        if(alTaskEntry == null) return 0;
        else                    return alTaskEntry.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder only creates TaskViewHolder instances.
        bindRow((TaskViewHolder) holder, position);
    }
}
