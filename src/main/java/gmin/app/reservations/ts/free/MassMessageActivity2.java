/*
 * Lets the user choose SMS recipients through one of four filters (contact category, appointment
 * category, appointments in a date range, or absence), shows how many distinct contacts match, and
 * sends one message to all of them. onCreate resolves theme colours, loads the message template
 * and the stored start and end dates, wires the buttons, builds the shared layout params and then
 * loads the contact category filter. Each load method fills two parallel columns: ticks in
 * tableHeaderAppointments and descriptive rows in tableAppointments. Tick changes recount matching
 * contacts into selectedIds and the count label, and the send button turns selectedIds into a
 * comma-separated number list. The listenersEnabled flag stops checkbox changes made by code from
 * triggering recounts.
 */
package gmin.app.reservations.ts.free;

import app.ui.AbsenceLoader;
import app.ui.AppointmentColorMapper;
import app.ui.ButtonMessageHelper;
import app.ui.ContactDao;
import app.ui.DatabaseHelper;
import app.ui.PhoneActions;
import app.ui.RecordEntry;
import app.ui.ScheduleDao;
import app.ui.SettingsStore;
import app.ui.ThemeUtils;
import app.ui.TimeFormatter;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/*
 * Send an SMS to the clients picked by contact category, appointment category, appointment date or absence
 */

public class MassMessageActivity2
                      extends ComponentActivity
	 {
    /**
     * Alias for the activity, so anonymous listeners and runnables can reach it without `this`
     * meaning the inner class.
     */
    ComponentActivity activity = this;
	 /**
	  * Created in onCreate and read there for the SMS template and the user's own phone number.
	  */
	 SettingsStore settings = null;
	 /**
	  * Opened in onCreate, passed to every DAO call in this class, and closed in onDestroy.
	  */
	 DatabaseHelper dbHelper = null;
	 /**
	  * Holds the full settings set read once in onCreate.
	  */
	 ContentValues colorsOfEvents = null;
    /**
     * Created in onCreate, so it is bound to the main thread's looper. Rows posted through it are
     * added only after the current load method has returned.
     */
    Handler handler = null;
	 // selected contact ids
	 ArrayList<Long> selectedIds = new ArrayList<>();
    // dates in range
    long startDate = -1L;
	 /**
	  * Start and end bounds of the date range in epoch millis. startDate is 00:00 and endDate is
	  * 23:56 of the picked days. Both stay -1 until onCreate loads them from DatePrefs.
	  */
	 long endDate = -1L;
    // to find out which date was picked
    int pickedButtonId = -1;
	 // filtering modes
    final int MODE_CATEGORY = 1;
    final int MODE_STATUS = 2;
    /**
     * The value 1 matches SEND_MODE_SMS. sendToSelected and sendMessages act only in that mode.
     */
    int sendMode = 1;
    final int SEND_MODE_SMS = 1;
    final int SEND_MODE_EMAIL = 2;
    final int SEND_MODE_PUSH = 3;
    final int SEND_MODE_ALL = 4;
    // current filter: 1 contact category, 2 appointment category, 3 appointment date, 4 absence
    int filterMode = -1;
    final String smsSentAction = "SMS_SENT";
    /**
     * Outcome of the last sendMessages call. It is null when nothing was sent, which sendMessages
     * reports as 1.
     */
    Integer lastResult = null;
    /**
     * Layout params shared by every row built by the load methods. onCreate creates them before
     * its final call to loadContactCategoryFilter, so any load must run after that point.
     */
    private LinearLayout.LayoutParams textParams = null;
    private LinearLayout.LayoutParams matchParams = null;
    private LinearLayout.LayoutParams groupRowParams = null;
    private LinearLayout.LayoutParams listRowParams = null;
    private LinearLayout.LayoutParams checkBoxParams = null;
    private LinearLayout.LayoutParams iconParams = null;
    private LinearLayout.LayoutParams buttonParams = null;
    // false while checkboxes are changed by code
    boolean listenersEnabled = true;

    // contact categories as filter
    private void loadContactCategoryFilter() {
        // Sets the mode before updateFilterButton so the filter button shows the contact category
        // label and icon. Unlike the other three filters, this one hides the send options.
        filterMode = 1;
        updateFilterButton();
        ((RelativeLayout) findViewById(R.id.lay_all)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.tableHeaderAppointments)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tableAppointments)).removeAllViews();
        ((LinearLayout) findViewById(R.id.lay_send_options)).setVisibility(View.GONE);
        // no recipients for now
        ((TextView) findViewById(R.id.textViewRecipientsCount)).setText("0");
        // Entries are category rows. When the loader returns null, the columns stay empty and the
        // select-all area stays hidden.
        ArrayList<RecordEntry> results = AppointmentColorMapper.loadEntries(activity, dbHelper);
        if (results == null)
            return;
        // The tick drawable is resolved from the theme once per load and reused for every checkbox
        // built below.
        int cbDrawableId = ThemeUtils.resolveThemeResourceId(activity, R.attr.ic_tick_checkbox);
        for (RecordEntry entry : results) {
            ContentValues values = entry.getValues();
            // Categories flagged as not shown get no row in either column.
            if (values.getAsInteger(getString(R.string.category_table_show)) == 0)
                continue;
            int colorId = values.getAsInteger(activity.getString(R.string.category_table_color));
            String name = values.getAsString(activity.getString(R.string.category_table_description));
            TextView colorBlock = new TextView(activity);
            ThemeUtils.setTextViewAppearance(activity, colorBlock, R.style.textViewNormal);
            colorBlock.setTextColor(Color.WHITE);
            colorBlock.setText(name);
            // The name is cut to one ellipsized line, so long category names keep every row at the
            // fixed height from listRowParams.
            colorBlock.setMaxLines(1);// sealed to one line
            colorBlock.setEllipsize(TextUtils.TruncateAt.END);// end with dots
            colorBlock.setGravity(Gravity.CENTER);
            colorBlock.setBackgroundResource(AppointmentColorMapper.getColorResource(activity, colorId));// category color
            colorBlock.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.padding_16),
                    activity.getResources().getDimensionPixelSize(R.dimen.padding_10),
                    activity.getResources().getDimensionPixelSize(R.dimen.padding_16),
                    activity.getResources().getDimensionPixelSize(R.dimen.padding_10));
            // The checkbox carries the category row id. countContactCategoryRecipients reads that
            // id back to learn which categories are ticked.
            CompoundButton tick = new RecipientCheckBox(activity, entry.getRowId());
            tick.setButtonDrawable(cbDrawableId);
            tick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // no loops when select all is activated
                    if (!listenersEnabled)
                        return;
                    // Recounts from every tick in the column rather than adding or removing one
                    // category, so the label always matches the current ticks.
                    countContactCategoryRecipients();
                    // if any of the checkboxes unchecked, need to uncheck select all box
                    if (!isChecked) {
                        // The flag is cleared around unchecking select-all so its listener returns
                        // at once instead of clearing every row tick.
                        listenersEnabled = false;
                        ((CheckBox) activity.findViewById(R.id.checkboxSelectAll)).setChecked(false);
                        listenersEnabled = true;
                    }
                }
            });
            // color idicator in new column
            CheckBox colorBox = new CheckBox(activity);
            // Uses the tick drawable on a 1-pixel-wide box laid out with checkBoxParams, so the
            // list row measures like the tick row beside it.
            colorBox.setButtonDrawable(cbDrawableId);
            colorBox.setWidth(1);
            colorBox.setBackgroundColor(0x111113);
            // row with the tick
            final LinearLayout rowTick = new LinearLayout(activity);
            // This row goes into the tick column and the row built below goes into the list
            // column. Both are posted once per entry in the same order, so index i in one column
            // lines up with index i in the other.
            rowTick.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rowTick.setOrientation(LinearLayout.HORIZONTAL);
            rowTick.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_7), 0, getResources().getDimensionPixelSize(R.dimen.padding_7), 0);
            rowTick.addView(tick, buttonParams);
            // Rows are added through the handler after this method returns. removeAllViews above
            // has already run synchronously, so old rows never mix with new ones. Runnables posted
            // to one handler run in posting order.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.tableHeaderAppointments)).addView(rowTick, groupRowParams);
                }
            });
            // row with color indicator and category name
            final LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.addView(colorBox, checkBoxParams);
            row.addView(colorBlock, matchParams);
            row.setPadding(0, 0, 0, 0);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.tableAppointments)).addView(row, listRowParams);
                }
            });
        }
        // The select-all area becomes visible when the loader returned any entry. The count
        // includes categories skipped as hidden.
        if (results.size() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((RelativeLayout) activity.findViewById(R.id.lay_all)).setVisibility(View.VISIBLE);
                }
            });
        }
        // Select-all is reset with listeners off so the change does not loop over rows. The new
        // rows are still waiting in the handler queue at this point.
        listenersEnabled = false;
        ((CheckBox) activity.findViewById(R.id.checkboxSelectAll)).setChecked(false);
        listenersEnabled = true;
    }

    // absences as filter
    private void loadAbsenceFilter() {
        // Absence filter: one tick and one named row per absence entry. Unlike the category rows,
        // there is no show flag and no coloured background.
        filterMode = 4;
        updateFilterButton();
        ((RelativeLayout) findViewById(R.id.lay_all)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.tableHeaderAppointments)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tableAppointments)).removeAllViews();
        ((LinearLayout) findViewById(R.id.lay_send_options)).setVisibility(View.VISIBLE);
        // no recipients for now
        ((TextView) findViewById(R.id.textViewRecipientsCount)).setText("0");
        // Entries are absence records. Their row ids become the tick ids that
        // countAbsenceRecipients compares with each appointment's absence column.
        ArrayList<RecordEntry> results = AbsenceLoader.loadAll(activity, dbHelper);
        if (results == null)
            return;
        // add by one
        int cbDrawableId = ThemeUtils.resolveThemeResourceId(activity, R.attr.ic_tick_checkbox);
        for (RecordEntry entry : results) {
            ContentValues values = entry.getValues();
            String name = values.getAsString(activity.getString(R.string.absence_fragment_name));
            TextView colorBlock = new TextView(activity);
            ThemeUtils.setTextViewAppearance(activity, colorBlock, R.style.textViewNormal);
            // Saved themes below 4 get white text and the rest get black, because this block has
            // no coloured background of its own.
            colorBlock.setTextColor(ThemeUtils.getSavedTheme(activity) < 4 ? Color.WHITE : Color.BLACK);
            colorBlock.setText(name);
            colorBlock.setMaxLines(1);// sealed to one line
            colorBlock.setEllipsize(TextUtils.TruncateAt.END);// end with dots
            colorBlock.setGravity(Gravity.CENTER);
            // Uses padding_12 vertically where the category rows use padding_10.
            colorBlock.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.padding_16),
                    activity.getResources().getDimensionPixelSize(R.dimen.padding_12),
                    activity.getResources().getDimensionPixelSize(R.dimen.padding_16),
                    activity.getResources().getDimensionPixelSize(R.dimen.padding_12));
            // Carries the absence row id.
            CompoundButton tick = new RecipientCheckBox(activity, entry.getRowId());
            tick.setButtonDrawable(cbDrawableId);
            tick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // no loops when select all is activated
                    if (!listenersEnabled)
                        return;
                    // Recipients are the clients of appointments in the date range whose absence
                    // column holds one of the ticked ids.
                    countAbsenceRecipients();
                    // if any of the checkboxes unchecked, need to uncheck select all box
                    if (!isChecked) {
                        // Same guard as the category rows: a manual untick clears select-all
                        // without making it clear every other tick.
                        listenersEnabled = false;
                        ((CheckBox) activity.findViewById(R.id.checkboxSelectAll)).setChecked(false);
                        listenersEnabled = true;
                    }
                }
            });
            // color idicator in new column
            CheckBox colorBox = new CheckBox(activity);
            // The 1-pixel box keeps absence rows aligned with their ticks, as in the category
            // filter.
            colorBox.setButtonDrawable(cbDrawableId);
            colorBox.setWidth(1);
            colorBox.setBackgroundColor(0x111113);
            // row with the tick
            final LinearLayout rowTick = new LinearLayout(activity);
            // Tick row for the absence. Index pairing with the list column holds because both
            // views are posted per entry in the same order.
            rowTick.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rowTick.setOrientation(LinearLayout.HORIZONTAL);
            rowTick.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_7), 0, getResources().getDimensionPixelSize(R.dimen.padding_7), 0);
            rowTick.addView(tick, buttonParams);
            // Queued after the clears above, so only this load's ticks end up in the column.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.tableHeaderAppointments)).addView(rowTick, groupRowParams);
                }
            });
            // row with color indicator and absence name
            final LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.addView(colorBox, checkBoxParams);
            row.addView(colorBlock, matchParams);
            row.setPadding(0, 0, 0, 0);
            // The list row follows its tick row in the queue, keeping both columns in step.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.tableAppointments)).addView(row, listRowParams);
                }
            });
        }
        // Shows select-all only when the loader returned at least one absence.
        if (results.size() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((RelativeLayout) activity.findViewById(R.id.lay_all)).setVisibility(View.VISIBLE);
                }
            });
        }
        // Select-all starts unticked after each reload, with listeners off so no recount runs.
        listenersEnabled = false;
        ((CheckBox) activity.findViewById(R.id.checkboxSelectAll)).setChecked(false);
        listenersEnabled = true;
    }

	 // appointment categories as filter
    private void loadAppointmentCategoryFilter() {
        // Builds the same visible category list as the contact category filter, but shows the send
        // options. Ticks are counted by countAppointmentCategoryRecipients, which matches each
        // appointment's status column against the ticked category ids within the date range.
        filterMode = 2;
        updateFilterButton();
        ((RelativeLayout) findViewById(R.id.lay_all)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.tableHeaderAppointments)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tableAppointments)).removeAllViews();
        ((LinearLayout) findViewById(R.id.lay_send_options)).setVisibility(View.VISIBLE);
        // no recipients for now
        ((TextView) findViewById(R.id.textViewRecipientsCount)).setText("0");
        // Uses the same category source as the contact category filter. Only the counting step
        // differs.
        ArrayList<RecordEntry> results = AppointmentColorMapper.loadEntries(activity, dbHelper);
        if (results == null)
            return;
        // add by one
        int cbDrawableId = ThemeUtils.resolveThemeResourceId(activity, R.attr.ic_tick_checkbox);
        for (RecordEntry entry : results) {
            ContentValues values = entry.getValues();
            if (values.getAsInteger(getString(R.string.category_table_show)) == 0)
                continue;// shown=1, hidden=0
            // The colour id picks the drawable used as the row's background through
            // getColorResource.
            int colorId = values.getAsInteger(activity.getString(R.string.category_table_color));
            String name = values.getAsString(activity.getString(R.string.category_table_description));
            TextView colorBlock = new TextView(activity);
            ThemeUtils.setTextViewAppearance(activity, colorBlock, R.style.textViewNormal);
            colorBlock.setTextColor(Color.WHITE);
            colorBlock.setText(name);
            colorBlock.setMaxLines(1);// sealed to one line
            colorBlock.setEllipsize(TextUtils.TruncateAt.END);// end with dots
            colorBlock.setGravity(Gravity.CENTER);
            colorBlock.setBackgroundResource(AppointmentColorMapper.getColorResource(activity, colorId));// category color
            colorBlock.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.padding_16),
                    activity.getResources().getDimensionPixelSize(R.dimen.padding_10),
                    activity.getResources().getDimensionPixelSize(R.dimen.padding_16),
                    activity.getResources().getDimensionPixelSize(R.dimen.padding_10));
            // Carries the category row id, later compared with appointment status values.
            CompoundButton tick = new RecipientCheckBox(activity, entry.getRowId());
            tick.setButtonDrawable(cbDrawableId);
            tick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // no loops when select all is activated
                    if (!listenersEnabled)
                        return;
                    // Recomputes from every tick in the column. The method returns early while
                    // listenersEnabled is false.
                    countAppointmentCategoryRecipients();
                    // if any of the checkboxes unchecked, need to uncheck select all box
                    if (!isChecked) {
                        // Clears select-all with listeners off so the other ticks are left as they
                        // are.
                        listenersEnabled = false;
                        ((CheckBox) activity.findViewById(R.id.checkboxSelectAll)).setChecked(false);
                        listenersEnabled = true;
                    }
                }
            });
            // color idicator in new column
            CheckBox colorBox = new CheckBox(activity);
            // Same 1-pixel alignment box as the other category list.
            colorBox.setButtonDrawable(cbDrawableId);
            colorBox.setWidth(1);
            colorBox.setBackgroundColor(0x111113);
            // row with the tick
            final LinearLayout rowTick = new LinearLayout(activity);
            // Tick row paired by index with the category row posted below.
            rowTick.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rowTick.setOrientation(LinearLayout.HORIZONTAL);
            rowTick.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_7), 0, getResources().getDimensionPixelSize(R.dimen.padding_7), 0);
            rowTick.addView(tick, buttonParams);
            // Deferred through the handler like the other filters.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.tableHeaderAppointments)).addView(rowTick, groupRowParams);
                }
            });
            // row with color indicator and category name
            final LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.addView(colorBox, checkBoxParams);
            row.addView(colorBlock, matchParams);
            row.setPadding(0, 0, 0, 0);
            // Posted right after its tick row so the columns stay index-aligned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.tableAppointments)).addView(row, listRowParams);
                }
            });
        }
        // The visibility check counts hidden categories as well.
        if (results.size() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((RelativeLayout) activity.findViewById(R.id.lay_all)).setVisibility(View.VISIBLE);
                }
            });
        }
        // Leaves select-all unticked without firing its listener.
        listenersEnabled = false;
        ((CheckBox) activity.findViewById(R.id.checkboxSelectAll)).setChecked(false);
        listenersEnabled = true;
    }


	 // appointments in the picked date range
    private void loadAppointmentFilter() {
        // Lists every appointment in the date range with date and time, duration, absence, clients
        // and note. Each tick holds an appointment id, and its listener expands ticked
        // appointments into their distinct clients.
        filterMode = 3;
        updateFilterButton();
        ((RelativeLayout) findViewById(R.id.lay_all)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.tableHeaderAppointments)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tableAppointments)).removeAllViews();
        ((LinearLayout) findViewById(R.id.lay_send_options)).setVisibility(View.VISIBLE);
        // no recipients for now
        ((TextView) findViewById(R.id.textViewRecipientsCount)).setText("0");
        // Entries come from ScheduleDao for the current bounds. The loop below also checks the
        // record type and tests day-based overlap.
        ArrayList<RecordEntry> schedule = ScheduleDao.getEntriesInRange(activity, dbHelper, startDate, endDate);
        if (schedule == null)
            return;
        // Widens the bounds to whole days: 00:00:01 of the start day and 23:58:01 of the end day.
        // The same calendar is reused below for each appointment's day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 1);
        long reverseStartDate = calendar.getTimeInMillis();
        calendar.setTimeInMillis(endDate);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 58);
        calendar.set(Calendar.SECOND, 1);
        long reverseEndDate = calendar.getTimeInMillis();
        int cbDrawableId = ThemeUtils.resolveThemeResourceId(activity, R.attr.ic_tick_checkbox);
        // Maps an appointment status value to the drawable used as its colour bullet.
        HashMap hm = AppointmentColorMapper.getColorMap(activity, dbHelper);
        for (RecordEntry entry : schedule) {
            // Records whose type column is not the appointments value are skipped before any other
            // work.
            ContentValues values = entry.getValues();
            //*****************date filter start****************************
            if (values.getAsInteger(activity.getString(R.string.appointment_table_type)) != activity.getResources().getInteger(R.integer.appointments))
                continue;
            // calculate start-end time
            calendar.set(Calendar.YEAR, values.getAsInteger(activity.getString(R.string.appointment_table_year)));
            calendar.set(Calendar.MONTH, values.getAsInteger(activity.getString(R.string.appointment_table_month)));
            calendar.set(Calendar.DAY_OF_MONTH, values.getAsInteger(activity.getString(R.string.appointment_table_day)));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 1);
            // get time
            long apStart = calendar.getTimeInMillis();
            // apStart is 00:00:01 of the appointment's day. apEnd adds durationMinutes of its
            // start and end times to that. If durationMinutes returns 90, apEnd is 01:31:01 of the
            // same day.
            calendar.add(Calendar.MINUTE, TimeFormatter.durationMinutes(
                    values.getAsInteger(activity.getString(R.string.appointment_table_hour)),
                    values.getAsInteger(activity.getString(R.string.appointment_table_minute)),
                    values.getAsInteger(activity.getString(R.string.appointment_table_end_hour)),
                    values.getAsInteger(activity.getString(R.string.appointment_table_end_minute))));
            long apEnd = calendar.getTimeInMillis();
            // An appointment is dropped only when it lies entirely before the widened start or
            // entirely after the widened end. Any overlap keeps it.
            if (apEnd < reverseStartDate || apStart > reverseEndDate)
                continue;
            //*****************date filter end******************************
            // get appointment info
            final long apId = entry.getRowId();
            // Reads the absence id and status before building views. These columns are unboxed
            // into primitives here.
            final long absenceEventId = values.getAsLong(activity.getString(R.string.appointment_table_absences));
            final int apYear = values.getAsInteger(activity.getString(R.string.appointment_table_year));
            final int apMonth = values.getAsInteger(activity.getString(R.string.appointment_table_month));
            final int apDay = values.getAsInteger(activity.getString(R.string.appointment_table_day));
            final int apHour = values.getAsInteger(activity.getString(R.string.appointment_table_hour));
            final int apMinute = values.getAsInteger(activity.getString(R.string.appointment_table_minute));
            // The status becomes a long so it can be used as the lookup key into the colour map.
            final long bulletResId = values.getAsInteger(activity.getString(R.string.appointment_table_status)).intValue();
            final String contacts = values.getAsString(activity.getString(R.string.appointment_table_contacts));
            // Only year, month and day are reset. The time left by the add above does not matter
            // because only the date is formatted.
            calendar.set(apYear, apMonth, apDay);
            // The format gives the day of month, the short month name and the year, using the
            // default locale.
            String dateStr = String.format(Locale.getDefault(), "%te %tb %tY", calendar, calendar, calendar);
            // TimeFormatter formats the start time in the application context's format.
            String timeStr = TimeFormatter.formatTime(getApplicationContext(), apHour, apMinute);
            // date and time
            TextView textV = new TextView(getApplicationContext());
            textV.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.text_padding_start), 0, 0, 0);
            ThemeUtils.setTextViewAppearance(activity, textV, R.style.textViewNormal);
            textV.setText(dateStr + "  " + timeStr);
            textV.setTextColor(dateTextColor);
            textV.setSingleLine(true);
            textV.setEllipsize(TextUtils.TruncateAt.END);
            textV.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            // absence name
            TextView textV2 = new TextView(getApplicationContext());
            textV2.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.text_padding_start), 0, 0, 0);
            ThemeUtils.setTextViewAppearance(activity, textV2, R.style.textViewNormal);
            textV2.setTextColor(absenceTextColor);
            textV2.setSingleLine(true);
            textV2.setEllipsize(TextUtils.TruncateAt.END);
            textV2.setGravity(Gravity.CENTER_VERTICAL);
            // Looks up the name of the absence linked to this appointment.
            textV2.setText(AbsenceLoader.getName(absenceEventId, activity, dbHelper));
            // appointment duration
            int duration = TimeFormatter.durationMinutes(
                    values.getAsInteger(activity.getString(R.string.appointment_table_hour)),
                    values.getAsInteger(activity.getString(R.string.appointment_table_minute)),
                    values.getAsInteger(activity.getString(R.string.appointment_table_end_hour)),
                    values.getAsInteger(activity.getString(R.string.appointment_table_end_minute)));
            // Computes the same minute count used for apEnd and formats it as display text.
            String durationString = TimeFormatter.formatDuration(activity, duration);
            // ----------display appointment duration
            TextView textV2a = new TextView(getApplicationContext());
            textV2a.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.text_padding_start), 0, 0, 0);
            ThemeUtils.setTextViewAppearance(activity, textV2a, R.style.textViewNormal);
            textV2a.setText(durationString);
            textV2a.setTextColor(durationTextColor);
            textV2a.setSingleLine(true);
            textV2a.setEllipsize(TextUtils.TruncateAt.END);
            textV2a.setGravity(Gravity.CENTER_VERTICAL);
            // color bullet
            View colorBox = new View(activity);
            colorBox.setClickable(false);// Makes the click pass through to the row's onClickListener.
            // The colour map value is cast to an Integer drawable resource for this status.
            colorBox.setBackgroundResource((Integer) hm.get(bulletResId));
            // read clients
            String name2 = "";
            // An appointment without a contacts string gets no clients view.
            if (contacts != null && !contacts.isEmpty()) {
                ArrayList<Long> clientIds = ScheduleDao.parseIdList(contacts);
                for (Long clientId : clientIds) {
                    ContentValues client = ContactDao.getContact(clientId, activity, dbHelper);
                    // Contacts that cannot be loaded are left out of the list.
                    if (client == null)
                        continue;
                    String name = client.getAsString(activity.getString(R.string.contact_table_name));
                    // The space is added only after a non-empty first name, so a contact with only
                    // a surname has no leading space.
                    if (!name.isEmpty())
                        name += " ";
                    name += client.getAsString(activity.getString(R.string.contact_table_surname));
                    name2 = name2 + (name2.isEmpty() ? "( " : ", ") + name;
                    // The length check runs after each client is appended, so the text before
                    // "..." is at most 100 characters.
                    if (name2.length() > 100) {
                        name2 = name2.substring(0, 100) + "...";
                        break;
                    }
                }
                // The closing bracket is added only when at least one name was written.
                if (!name2.isEmpty())
                    name2 += " )";
            }
            // The view is always created but is added to the row only when name2 is non-empty.
            TextView textV3 = new TextView(activity.getApplicationContext());
            if (!name2.isEmpty()) {
                textV3.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.text_padding_start), 0,
                        activity.getResources().getDimensionPixelSize(R.dimen.text_padding_start), 0);
                textV3.setGravity(Gravity.CENTER_VERTICAL);// text to center side
                ThemeUtils.setTextViewAppearance(activity, textV3, R.style.textViewNormal);
                textV3.setText(name2);
                textV3.setTextColor(contactsTextColor);
                textV3.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                textV3.setSingleLine(true);
                textV3.setEllipsize(TextUtils.TruncateAt.END);
            }
            // appointment note
            String apNote = values.getAsString(activity.getString(R.string.appointment_table_note)).toString().replace("\n", " ");
            // Newlines are replaced first so the note fits on one line. It is then cut to 100
            // characters plus "...", and the view's ellipsis handles any remaining overflow.
            if (apNote.length() > 100) {
                apNote = apNote.substring(0, 100) + "...";
            }
            TextView textV4 = new TextView(activity.getApplicationContext());
            textV4.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.text_padding_start), 0,
                    activity.getResources().getDimensionPixelSize(R.dimen.text_padding_start), 0);
            textV4.setGravity(Gravity.CENTER_VERTICAL);// text to center side
            ThemeUtils.setTextViewAppearance(activity, textV4, R.style.textViewNormal);
            textV4.setText(apNote);
            textV4.setTextColor(noteTextColor);
            textV4.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            textV4.setSingleLine(true);
            textV4.setEllipsize(TextUtils.TruncateAt.END);
            // checkbox for the appointment
            CompoundButton tick = new RecipientCheckBox(activity, apId);
            tick.setButtonDrawable(cbDrawableId);
            tick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // no loops when select all is activated
                    if (!listenersEnabled)
                        return;
                    // Rebuilds selectedIds from scratch. Each ticked appointment is re-read, its
                    // contacts are parsed, and each client with a trimmed main phone of at least
                    // four characters is added once. A client booked in two ticked appointments is
                    // counted once.
                    selectedIds.clear();
                    int recpts = 0;
                    // check for every checkbox in the tick column
                    for (int i = 0; i < ((LinearLayout) activity.findViewById(R.id.tableHeaderAppointments)).getChildCount(); i++) {
                        ViewGroup row1 = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.tableHeaderAppointments)).getChildAt(i);
                        for (int j = 0; j < row1.getChildCount(); j++) {
                            if (row1.getChildAt(j) instanceof RecipientCheckBox && ((RecipientCheckBox) row1.getChildAt(j)).isChecked()) {
                                long clickedId = ((RecipientCheckBox) row1.getChildAt(j)).getRecipientId();
                                ContentValues apValues = ScheduleDao.getEntryValues(clickedId, activity, dbHelper);
                                // Appointments that can no longer be loaded add no recipients.
                                if (apValues != null) {
                                    ArrayList<Long> clientIds = ScheduleDao.parseIdList(apValues.getAsString(activity.getString(R.string.appointment_table_contacts)));
                                    for (Long clientId : clientIds) {
                                        ContentValues client = ContactDao.getContact(clientId, activity, dbHelper);
                                        if (client == null
                                                || client.getAsString(activity.getString(R.string.contact_table_main_phone_number)).trim().length() < 4
                                                || selectedIds.contains(clientId))
                                            continue;
                                        // selectedIds keeps insertion order, which is the order
                                        // the numbers are later joined in sendToSelected.
                                        selectedIds.add(clientId);
                                        recpts++;
                                    }
                                }
                            }
                        }
                    }
                    ((TextView) findViewById(R.id.textViewRecipientsCount)).setText("" + recpts);
                    // if any of the checkboxes unchecked, need to uncheck select all box
                    if (!isChecked) {
                        // Unticking one appointment also clears select-all, with listeners off so
                        // the other ticks stay.
                        listenersEnabled = false;
                        ((CheckBox) activity.findViewById(R.id.checkboxSelectAll)).setChecked(false);
                        listenersEnabled = true;
                    }
                }
            });
            // dummy view which takes color idicator place for proper alignment and not clickable
            CheckBox colorIndicator = new CheckBox(activity);
            // Kept as a 1-pixel box so appointment rows align with their ticks the same way as in
            // the other filters.
            colorIndicator.setButtonDrawable(cbDrawableId);
            colorIndicator.setWidth(1);
            colorIndicator.setBackgroundColor(0x111113);
            // row with the tick
            final LinearLayout rowTick = new LinearLayout(activity);
            // Tick row paired by index with the appointment row posted below.
            rowTick.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rowTick.setOrientation(LinearLayout.HORIZONTAL);
            rowTick.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_7), 0, getResources().getDimensionPixelSize(R.dimen.padding_7), 0);
            rowTick.addView(tick, buttonParams);
            // Posted in order with the list row so both columns stay aligned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.tableHeaderAppointments)).addView(rowTick, groupRowParams);
                }
            });
            // row with color bullet and appointment info
            final LinearLayout row = new LinearLayout(activity);
            // Column order is alignment box, bullet, date and time, duration, absence, clients
            // (only when present) and note.
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.addView(colorIndicator, checkBoxParams);
            row.addView(colorBox, iconParams);
            row.addView(textV, textParams);
            row.addView(textV2a, textParams);
            row.addView(textV2, textParams);
            if (!name2.isEmpty())
                row.addView(textV3, textParams);
            row.addView(textV4, textParams);
            row.setPadding(0, 0, 0, 0);
            // Added after the tick row already queued for this appointment.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.tableAppointments)).addView(row, listRowParams);
                }
            });
        }
        // The size counts every entry the DAO returned, including those skipped by type or date.
        if (schedule.size() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((RelativeLayout) activity.findViewById(R.id.lay_all)).setVisibility(View.VISIBLE);
                }
            });
        }
        // Resets select-all after the reload without firing recounts.
        listenersEnabled = false;
        ((CheckBox) activity.findViewById(R.id.checkboxSelectAll)).setChecked(false);
        listenersEnabled = true;
    }

	 // counts contacts with a phone number in the ticked contact categories
    private void countContactCategoryRecipients() {
        // Returns at once while the flag is false, so code-driven tick changes do not recount.
        if (!listenersEnabled)
            return;
        // selectedIds is cleared and the label reset to 0 before anything else, so an early return
        // leaves no recipients.
        selectedIds.clear();
        ((TextView) findViewById(R.id.textViewRecipientsCount)).setText("" + 0);
        // ticked category ids
        ArrayList<Long> ids = new ArrayList<Long>();
        // Collects each ticked category id once by scanning every row of the tick column for
        // RecipientCheckBox children.
        for (int i = 0; i < ((LinearLayout) findViewById(R.id.tableHeaderAppointments)).getChildCount(); i++) {
            ViewGroup row1 = (LinearLayout) ((LinearLayout) findViewById(R.id.tableHeaderAppointments)).getChildAt(i);
            for (int j = 0; j < row1.getChildCount(); j++) {
                if (row1.getChildAt(j) instanceof RecipientCheckBox && ((RecipientCheckBox) row1.getChildAt(j)).isChecked()
                        && !ids.contains(((RecipientCheckBox) row1.getChildAt(j)).getRecipientId()))
                    ids.add(((RecipientCheckBox) row1.getChildAt(j)).getRecipientId());
            }
        }
        // With no category ticked, the count stays 0 and selectedIds stays empty.
        if (ids.size() == 0)
            return;
        // Loads the contact list through ContactDao with the argument -9999, as shown, and filters
        // it locally by category.
        ArrayList<RecordEntry> results = ContactDao.loadContacts(-9999, activity, dbHelper);
        if (results == null)
            return;
        int rid1 = 0;
        for (RecordEntry entry : results) {
            final TableRow row = new TableRow(this.getApplicationContext());
            row.setPadding(0, 0, 0, 0);
            // A contact is kept only when its category id is ticked, its trimmed main phone has at
            // least four characters, and its row id is not already in selectedIds.
            ContentValues values = entry.getValues();
            // count only those with telephone number
            if (!ids.contains(values.getAsLong(activity.getString(R.string.contact_table_category_id)))
                    || values.getAsString(activity.getString(R.string.contact_table_main_phone_number)).trim().length() < 4
                    || selectedIds.contains(entry.getRowId()))
                continue;
            // selectedIds holds contact row ids, and rid1 rises with it, so the label always
            // equals selectedIds.size().
            selectedIds.add(entry.getRowId());
            rid1++;
        }
        ((TextView) findViewById(R.id.textViewRecipientsCount)).setText("" + rid1);
    }


	 // counts clients of appointments in range with a ticked absence
    private void countAbsenceRecipients() {
        // Has no listenersEnabled check of its own. Its only caller, the absence tick listener,
        // checks the flag first.
        selectedIds.clear();
        ((TextView) findViewById(R.id.textViewRecipientsCount)).setText("" + 0);
        // ticked absence ids
        ArrayList<Long> ids = new ArrayList<Long>();
        // Gathers the distinct ticked absence ids from the tick column.
        for (int i = 0; i < ((LinearLayout) findViewById(R.id.tableHeaderAppointments)).getChildCount(); i++) {
            ViewGroup row1 = (LinearLayout) ((LinearLayout) findViewById(R.id.tableHeaderAppointments)).getChildAt(i);
            for (int j = 0; j < row1.getChildCount(); j++) {
                if (row1.getChildAt(j) instanceof RecipientCheckBox && ((RecipientCheckBox) row1.getChildAt(j)).isChecked()
                        && !ids.contains(((RecipientCheckBox) row1.getChildAt(j)).getRecipientId()))
                    ids.add(((RecipientCheckBox) row1.getChildAt(j)).getRecipientId());
            }
        }
        // Nothing ticked leaves the label at 0.
        if (ids.size() == 0)
            return;
        // Queries appointments for the current range, then checks each one's absence column and
        // date.
        ArrayList<RecordEntry> records = ScheduleDao.getEntriesInRange(activity, dbHelper, startDate, endDate);
        if (records == null)
            return;
        Calendar calendar = Calendar.getInstance();
        int rid1 = 0;
        for (RecordEntry entry : records) {
            final TableRow row = new TableRow(this.getApplicationContext());
            row.setPadding(0, 0, 0, 0);
            ContentValues values = entry.getValues();
            // Only appointments linked to a ticked absence go on to the date test.
            if (ids.contains(values.getAsLong(activity.getString(R.string.appointment_table_absences)))) {
                // date filter
                calendar.set(Calendar.YEAR, values.getAsInteger(activity.getString(R.string.appointment_table_year)));
                calendar.set(Calendar.MONTH, values.getAsInteger(activity.getString(R.string.appointment_table_month)));
                calendar.set(Calendar.DAY_OF_MONTH, values.getAsInteger(activity.getString(R.string.appointment_table_day)));
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                // Same day-start plus duration calculation as loadAppointmentFilter, reusing one
                // calendar across records.
                calendar.set(Calendar.SECOND, 1);
                // get time
                long apStart = calendar.getTimeInMillis();
                calendar.add(Calendar.MINUTE, TimeFormatter.durationMinutes(
                        values.getAsInteger(activity.getString(R.string.appointment_table_hour)),
                        values.getAsInteger(activity.getString(R.string.appointment_table_minute)),
                        values.getAsInteger(activity.getString(R.string.appointment_table_end_hour)),
                        values.getAsInteger(activity.getString(R.string.appointment_table_end_minute))));
                long apEnd = calendar.getTimeInMillis();
                // The overlap test here uses startDate (00:00 of the start day) and endDate (23:56
                // of the end day) directly, not widened bounds.
                if (apEnd < startDate || apStart > endDate)
                    continue;
                // date filter pass
                ArrayList<Long> clientIds = ScheduleDao.parseIdList(values.getAsString(activity.getString(R.string.appointment_table_contacts)));
                // Each linked client is added once, and only when it can be loaded and its trimmed
                // main phone has at least four characters.
                for (Long clientId : clientIds) {
                    ContentValues client = ContactDao.getContact(clientId, activity, dbHelper);
                    if (client == null
                            || client.getAsString(activity.getString(R.string.contact_table_main_phone_number)).trim().length() < 4
                            || selectedIds.contains(clientId))
                        continue;
                    // Keeping rid1 in step with selectedIds makes the label match the number of
                    // distinct contacts.
                    selectedIds.add(clientId);
                    rid1++;
                }
            }
        }
        ((TextView) findViewById(R.id.textViewRecipientsCount)).setText("" + rid1);
    }


	 // counts clients of appointments in range with a ticked appointment category
    private void countAppointmentCategoryRecipients() {
        // Skips recounts while checkboxes are being changed by code.
        if (!listenersEnabled)
            return;
        // Clears selectedIds and resets the label before collecting ticks.
        selectedIds.clear();
        ((TextView) findViewById(R.id.textViewRecipientsCount)).setText("" + 0);
        // ticked category ids
        ArrayList<Long> ids = new ArrayList<Long>();
        // The ticked ids here are category row ids from the appointment category list.
        for (int i = 0; i < ((LinearLayout) findViewById(R.id.tableHeaderAppointments)).getChildCount(); i++) {
            ViewGroup row1 = (LinearLayout) ((LinearLayout) findViewById(R.id.tableHeaderAppointments)).getChildAt(i);
            for (int j = 0; j < row1.getChildCount(); j++) {
                if (row1.getChildAt(j) instanceof RecipientCheckBox && ((RecipientCheckBox) row1.getChildAt(j)).isChecked()
                        && !ids.contains(((RecipientCheckBox) row1.getChildAt(j)).getRecipientId()))
                    ids.add(((RecipientCheckBox) row1.getChildAt(j)).getRecipientId());
            }
        }
        // Nothing ticked leaves zero recipients.
        if (ids.size() == 0)
            return;
        // Queries with -1L for both bounds. The date test below then keeps only appointments
        // overlapping startDate..endDate.
        ArrayList<RecordEntry> records = ScheduleDao.getEntriesInRange(activity, dbHelper, -1L, -1L);
        if (records == null)
            return;
        Calendar calendar = Calendar.getInstance();
        int rid1 = 0;
        for (RecordEntry entry : records) {
            final TableRow row = new TableRow(this.getApplicationContext());
            row.setPadding(0, 0, 0, 0);
            ContentValues values = entry.getValues();
            // The appointment's status column is compared against the ticked category ids.
            if (ids.contains(values.getAsLong(activity.getString(R.string.appointment_table_status)))) {
                // date filter
                calendar.set(Calendar.YEAR, values.getAsInteger(activity.getString(R.string.appointment_table_year)));
                calendar.set(Calendar.MONTH, values.getAsInteger(activity.getString(R.string.appointment_table_month)));
                calendar.set(Calendar.DAY_OF_MONTH, values.getAsInteger(activity.getString(R.string.appointment_table_day)));
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                // Same day-based start and duration end as in the other appointment filters.
                calendar.set(Calendar.SECOND, 1);
                // get time
                long apStart = calendar.getTimeInMillis();
                calendar.add(Calendar.MINUTE, TimeFormatter.durationMinutes(
                        values.getAsInteger(activity.getString(R.string.appointment_table_hour)),
                        values.getAsInteger(activity.getString(R.string.appointment_table_minute)),
                        values.getAsInteger(activity.getString(R.string.appointment_table_end_hour)),
                        values.getAsInteger(activity.getString(R.string.appointment_table_end_minute))));
                long apEnd = calendar.getTimeInMillis();
                // Appointments entirely outside startDate..endDate are skipped.
                if (apEnd < startDate || apStart > endDate)
                    continue;
                // date filter pass
                ArrayList<Long> clientIds = ScheduleDao.parseIdList(values.getAsString(activity.getString(R.string.appointment_table_contacts)));
                // Clients are deduplicated across all matching appointments through selectedIds.
                for (Long clientId : clientIds) {
                    ContentValues client = ContactDao.getContact(clientId, activity, dbHelper);
                    if (client == null
                            || client.getAsString(activity.getString(R.string.contact_table_main_phone_number)).trim().length() < 4
                            || selectedIds.contains(clientId))
                        continue;
                    // The final count equals the number of distinct contacts collected.
                    selectedIds.add(clientId);
                    rid1++;
                }
            }
        }
        ((TextView) findViewById(R.id.textViewRecipientsCount)).setText("" + rid1);
    }

    /**
     * Sends the message to the comma separated numbers; returns 0 when sent, 1 otherwise
     */
    private synchronized int sendMessages(String mail, String fileName) {
        System.currentTimeMillis();
        // Cleared first, so a mode other than SMS leaves it null and the method returns 1.
        lastResult = null;
        // In SMS mode the argument holds the comma-separated number list. lastResult becomes 0
        // once sendSms returns.
        if (sendMode == 1) {
            sendSms(mail);
            lastResult = 0;
        }
        Integer result = lastResult;
        if (result == null) {
            return 1;
        }
        return result;
    }

	 /** builds the number list of the selected contacts and sends the message; 1 when nothing to send **/
    private int sendToSelected() {
        // Reads the recipient count back from the label. Zero recipients or a blank message
        // returns 1 without sending.
        int rid1 = Integer.parseInt(((TextView) findViewById(R.id.textViewRecipientsCount)).getText().toString());
        if ((rid1 == 0) || (((EditText) activity.findViewById(R.id.editTextMessage)).getText().toString().trim().length() == 0)) {
            return 1;
        }
        // Reset before the loop. The loop stops collecting numbers if canSend becomes false.
        canSend = true;
        ContentValues client;
        String s1 = "";
        // Walks selectedIds in insertion order and skips contacts that cannot be loaded.
        for (Long cid : selectedIds) {
            client = ContactDao.getContact(cid, activity, dbHelper);
            if (client == null)
                continue;
            if (!canSend)
                break;
            if (sendMode == 1) {
                // A comma goes before every number except the first, for example
                // "5551234,5559876".
                s1 += (s1.trim().length() == 0) ? "" : ",";
                s1 += client.getAsString(activity.getString(R.string.contact_table_main_phone_number));
            }
        }
        // The list is sent only when it is longer than five characters after trimming. The method
        // returns 0 either way.
        if (s1.trim().length() > 5)
            sendMessages(s1, null);
        return 0;
    }

    /**
     * Send SMS to multiple recipients separated by commas
	 */
    private void sendSms(String number) {
        // A null or empty message returns without calling PhoneActions.
        if (((EditText) activity.findViewById(R.id.editTextMessage)).getText() == null) return;
        if (((EditText) activity.findViewById(R.id.editTextMessage)).getText().toString().isEmpty()) return;

        // The message is trimmed before it is handed to PhoneActions with the number list.
        PhoneActions.sendSms(activity, number, ((EditText) activity.findViewById(R.id.editTextMessage)).getText().toString().trim());
    }

    /**
     * Set correct text and image on top-left button
     */
    private void updateFilterButton() {
        // Unknown modes leave the text empty and the image id -1.
        String text = "";
        int imageId = -1;
        switch (filterMode) {
            case 1:
                text = activity.getString(R.string.category_filter_mass_message);
                // Saved themes above 4 use the plain icon and the others use the black variant.
                // The status filter uses the same icon for every theme.
                imageId = ThemeUtils.getSavedTheme(activity) > 4 ? R.drawable.ic_thematic : R.drawable.ic_thematic_black;
                break;
            case 2:
                text = activity.getString(R.string.status_filter_all);
                imageId = R.drawable.ic_assessment;
                break;
            case 3:
                text = activity.getString(R.string.date_filter_all);
                imageId = ThemeUtils.getSavedTheme(activity) > 4 ? R.drawable.ic_reverse_date : R.drawable.ic_reverse_date_black;
                break;
            case 4:
                text = activity.getString(R.string.absence_filter_all);
                imageId = ThemeUtils.getSavedTheme(activity) > 4 ? R.drawable.ic_event_busy : R.drawable.ic_event_busy_black;
                break;
            default:
                break;
        }
        ((Button) findViewById(R.id.btnFilterAppointments)).setText(text);
        ((Button) findViewById(R.id.btnFilterAppointments)).setCompoundDrawablesWithIntrinsicBounds(imageId, 0, 0, 0);
    }

    /**
     * Filter menu selection
     */
    Handler.Callback menuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // arg1 carries the id of the chosen menu item. filterMode is set here and again inside
            // each loader. Unknown ids leave the current filter unchanged.
            switch (msg.arg1) {
                case R.id.menuKategory:
                    filterMode = 1;
                    loadContactCategoryFilter();
                    break;
                case R.id.menuSeparate:
                    filterMode = 4;
                    loadAbsenceFilter();
                    break;
                case R.id.menuGroup:
                    filterMode = 3;
                    loadAppointmentFilter();
                    break;
                case R.id.menuRingScheme:
                    filterMode = 2;
                    loadAppointmentCategoryFilter();
                    break;
                default:
                    return true;
            }
            return true;
        }
    };
    // stops collecting numbers when false
    boolean canSend = true;

	 /** date picked in DatePickerAct **/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed pickers leave the dates unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        // All three extras y, m and d must be present. The month is passed to Calendar.MONTH as it
        // arrives.
        if (data.hasExtra("y") && data.hasExtra("m") && data.hasExtra("d")) {
            // create calendar
            Calendar calendarPicked = Calendar.getInstance();
            calendarPicked.set(Calendar.SECOND, 0);
            // pickedButtonId is set by the date button's click listener before the picker starts.
            // Any other value falls through to the end-date branch.
            if (pickedButtonId == R.id.btnDatePicker1) {
                calendarPicked.set(Calendar.YEAR, data.getExtras().getInt("y"));
                calendarPicked.set(Calendar.MONTH, data.getExtras().getInt("m"));
                calendarPicked.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
                calendarPicked.set(Calendar.HOUR_OF_DAY, 0);
                calendarPicked.set(Calendar.MINUTE, 0);
                // The start bound is stored as 00:00 of the picked day and saved through DatePrefs
                // so onCreate restores it next time.
                startDate = calendarPicked.getTimeInMillis();
                DatePrefs.saveDate(getApplicationContext(), true, startDate);
                ((Button) findViewById(R.id.btnDatePicker1)).setText(String.format(Locale.getDefault(), "%te %tb %tY", calendarPicked, calendarPicked, calendarPicked));
            } else {
                calendarPicked.set(Calendar.YEAR, data.getExtras().getInt("y"));
                calendarPicked.set(Calendar.MONTH, data.getExtras().getInt("m"));
                calendarPicked.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
                calendarPicked.set(Calendar.HOUR_OF_DAY, 23);
                calendarPicked.set(Calendar.MINUTE, 56);
                // The end bound is stored as 23:56 of the picked day. Afterwards only the
                // date-dependent filters (modes 2, 3 and 4) are reloaded.
                endDate = calendarPicked.getTimeInMillis();
                DatePrefs.saveDate(getApplicationContext(), false, endDate);
                ((Button) findViewById(R.id.btnDatePicker2)).setText(String.format(Locale.getDefault(), "%te %tb %tY", calendarPicked, calendarPicked, calendarPicked));
            }
            // reload the date dependent filters
            if (filterMode == 2)
                loadAppointmentCategoryFilter();
            else if (filterMode == 3)
                loadAppointmentFilter();
            else if (filterMode == 4)
                loadAbsenceFilter();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Edge-to-edge insets are set up again after a configuration change.
        ThemeUtils.setupEdgeToEdge(activity, R.id.root_layout);
    }

    /**
     * Static colours resolved in onCreate from the current theme and read when appointment rows
     * are built. They are shared by every instance of the class.
     */
    static int selectedDayTextColor, selectedDayColor, pastDateColor, dayTextColor, headerBackgroundColor,
            dateTextColor, durationTextColor, absenceTextColor, contactsBackgroundColor, contactsTextColor, noteTextColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved theme is applied before any attribute is resolved and before setContentView,
        // so colours and views follow it.
        ThemeUtils.applySavedTheme(activity);
        selectedDayTextColor = ThemeUtils.resolveThemeColor(activity, R.attr.calendar_day_selected_textColor);
        selectedDayColor = ThemeUtils.resolveThemeColor(activity, R.attr.calendar_day_selected_color);
        pastDateColor = ThemeUtils.resolveThemeColor(activity, R.attr.calendar_64_date_color_pastDates);
        dayTextColor = ThemeUtils.resolveThemeColor(activity, R.attr.calendar_day_selected_textColor);
        headerBackgroundColor = ThemeUtils.resolveThemeColor(activity, R.attr.color_appointment_header_background);
        dateTextColor = ThemeUtils.resolveThemeColor(activity, R.attr.color_appointment_header_textColor);
        durationTextColor = ThemeUtils.resolveThemeColor(activity, R.attr.color_appointment_duration_textColor);
        absenceTextColor = ThemeUtils.resolveThemeColor(activity, R.attr.color_appointment_duration_textColor);
        contactsBackgroundColor = ThemeUtils.resolveThemeColor(activity, R.attr.color_appointment_contacts_background);
        contactsTextColor = ThemeUtils.resolveThemeColor(activity, R.attr.color_appointment_contacts_textColor);
        noteTextColor = ThemeUtils.resolveThemeColor(activity, R.attr.color_appointments_note_textColor);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mass_message2);
        ThemeUtils.setupEdgeToEdge(activity, R.id.root_layout);
        // get db handlers
        settings = new SettingsStore(getApplicationContext());
        // The settings set read here is kept in colorsOfEvents.
        colorsOfEvents = SettingsStore.readAllSettings(getApplicationContext());
        dbHelper = new DatabaseHelper(getApplicationContext());
        handler = new Handler();
        colorsOfEvents.getAsString(getResources().getString(R.string.setting_email));
        // message template with the own phone number filled in
        String host = settings.getSetting(activity.getString(R.string.setting_sms)).replace(activity.getString(R.string.your_number), settings.getSetting(activity.getString(R.string.setting_phone)));
        host = host.replace(activity.getString(R.string.main_phone_number), "");
        host = host.replace(activity.getString(R.string.dash), "");
        ((EditText) findViewById(R.id.editTextMessage)).setText(host);
        // Obtain the date picked by user from shared preferences
        Calendar calendarPicked = Calendar.getInstance();
        // true selects the stored start date and false the end date, matching the flags passed to
        // DatePrefs.saveDate.
        long dateSharedPreferences = DatePrefs.loadDate(getApplicationContext(), true);
        startDate = dateSharedPreferences;
        calendarPicked.setTimeInMillis(dateSharedPreferences);
        ((Button) findViewById(R.id.btnDatePicker1)).setText(String.format(Locale.getDefault(), "%te %tb %tY", calendarPicked, calendarPicked, calendarPicked));
        ((Button) findViewById(R.id.btnDatePicker1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(startDate);
                // Records which button opened the picker so onActivityResult updates the right
                // bound.
                pickedButtonId = v.getId();
                Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
                // The picker is seeded with the current start date through the y, m and d extras,
                // and the svi extra names the button.
                intent.putExtra("svi", R.id.btnDatePicker1);
                intent.putExtra("y", calendar.get(Calendar.YEAR));
                intent.putExtra("m", calendar.get(Calendar.MONTH));
                intent.putExtra("d", calendar.get(Calendar.DAY_OF_MONTH));
                // The request code comes from resources. onActivityResult does not check it.
                startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.request_date));
            }
        });
        // Obtain the date picked by user from shared preferences
        dateSharedPreferences = DatePrefs.loadDate(getApplicationContext(), false);
        endDate = dateSharedPreferences;
        calendarPicked.setTimeInMillis(dateSharedPreferences);
        ((Button) findViewById(R.id.btnDatePicker2)).setText(String.format(Locale.getDefault(), "%te %tb %tY", calendarPicked, calendarPicked, calendarPicked));
        ((Button) findViewById(R.id.btnDatePicker2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(endDate);
                // Same flow as the start button, but for the end bound.
                pickedButtonId = v.getId();
                Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
                intent.putExtra("svi", R.id.btnDatePicker2);
                intent.putExtra("y", calendar.get(Calendar.YEAR));
                intent.putExtra("m", calendar.get(Calendar.MONTH));
                intent.putExtra("d", calendar.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.request_date));
            }
        });
        // filter menu button
        ((Button) findViewById(R.id.btnFilterAppointments)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the filter menu. The chosen item reaches menuCallback as msg.arg1.
                ButtonMessageHelper.showOptionsPopup(activity, v, activity.getString(R.string.options), menuCallback);
            }
        });
        //********************** send button ************************
        ((TextView) findViewById(R.id.textViewRecipientsCount)).setText("0");
        findViewById(R.id.imageView9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending is refused with a message when PhoneActions reports that SMS cannot be
                // sent.
                if (!PhoneActions.canSendSms(activity)) {
                    ThemeUtils.showProgressDialog(activity, activity.getString(R.string.no_phone_number));
                    return;
                }
                // Sends only when the last recount left recipients in selectedIds. Otherwise it
                // shows the empty-list message.
                if (selectedIds != null && selectedIds.size() != 0) {
                    sendToSelected();
                    return;
                }
                ThemeUtils.showProgressDialog(activity, activity.getString(R.string.empty_recipient_list));
            }
        });
        // back button
        ((ImageButton) findViewById(R.id.buttonPhoneBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button returns RESULT_CANCELED with an empty intent.
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        });
        // These params are built before the initial loadContactCategoryFilter call, because every
        // row built there uses them.
        matchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        matchParams.setMargins(0, 0, 0, 0);
        matchParams.gravity = Gravity.CENTER_VERTICAL;
        textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        textParams.setMargins(0, 0, 0, 0);
        textParams.gravity = Gravity.CENTER_VERTICAL;
        // Tick rows and list rows share the same fixed height so paired rows line up across the
        // two columns.
        groupRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                (int) (getResources().getDimensionPixelSize(R.dimen.table_checkbox_border_height) * 1.0f));
        groupRowParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.padding_12), 0);
        groupRowParams.gravity = Gravity.CENTER_VERTICAL;
        listRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (getResources().getDimensionPixelSize(R.dimen.table_checkbox_border_height) * 1.0f));
        listRowParams.setMargins(0, 0, 0, 0);
        listRowParams.gravity = Gravity.CENTER_VERTICAL;
        // Gives the alignment boxes a width of one pixel.
        checkBoxParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT);
        checkBoxParams.setMargins(0, 0, 0, 0);
        checkBoxParams.gravity = Gravity.CENTER_VERTICAL;
        iconParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.icon_appointment_width),
                getResources().getDimensionPixelSize(R.dimen.icon_appointment_height));
        // The bullet gets fixed icon dimensions, with a right margin of twice padding_22 before
        // the date text.
        iconParams.setMargins(getResources().getDimensionPixelSize(R.dimen.padding_10), 0, getResources().getDimensionPixelSize(R.dimen.padding_22) * 2, 0);
        iconParams.gravity = Gravity.CENTER_VERTICAL;
        buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER_VERTICAL;
        // The tick's left margin is 73 percent of padding_20.
        buttonParams.setMargins((int) (getResources().getDimensionPixelSize(R.dimen.padding_20) * 0.73f), 0, 0, 0);
        // select all checkbox
        ((CheckBox) activity.findViewById(R.id.checkboxSelectAll)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Code-driven changes to select-all, made with the flag off, return here
                        // without touching the rows.
                        if (!listenersEnabled) {
                            return;
                        }
                        // Every row tick is set with listeners off. On the last row the tick is
                        // first set to the opposite state, then listeners are re-enabled, then it
                        // is set to the target. That guarantees one real change, so its listener
                        // recounts once for the whole column.
                        listenersEnabled = false;
                        int numRows = ((LinearLayout) activity.findViewById(R.id.tableHeaderAppointments)).getChildCount();
                        for (int i = 0; i < numRows; i++) {
                            ViewGroup row = (LinearLayout) ((LinearLayout) findViewById(R.id.tableHeaderAppointments)).getChildAt(i);
                            for (int j = 0; j < row.getChildCount(); j++) {
                                if (row.getChildAt(j) instanceof RecipientCheckBox) {
                                    // on the last row the listener is enabled again so the final change recounts the recipients
                                    if (i == (numRows - 1)) {
                                        ((RecipientCheckBox) row.getChildAt(j)).setChecked(!isChecked);
                                        // With three rows, rows 0 and 1 change silently, and row 2
                                        // flips and then changes back with listeners on, which
                                        // triggers a single recount.
                                        listenersEnabled = true;
                                    }
                                    ((RecipientCheckBox) row.getChildAt(j)).setChecked(isChecked);
                                }
                            }
                        }
                    }
                });
        //  category by default
        loadContactCategoryFilter();
    }


    @Override
    protected void onStart() {
        // Only calls the framework implementation.
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database helper opened in onCreate.
        if (dbHelper != null)
            dbHelper.close();
    }
}
