package gmin.app.reservations.ts.free;

import app.ui.ThemeUtils;
import app.ui.EventRepository;
import app.ui.AppointmentColorMapper;
import app.ui.BlockRepository;
import app.ui.AbsenceLoader;
import app.ui.ContactDao;
import app.ui.ScheduleDao;
import app.ui.DatabaseHelper;
import app.ui.DayState;
import app.ui.RecordEntry;
import app.ui.PanelToggle;
import app.ui.RowQueries;
import app.ui.DurationFormatter;
import app.ui.TimeFormatter;
import app.ui.SettingsStore;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gmin.app.reservations.ts.free.shape.EmployeeDayLinearLayout;

import widget.DayCellButton;
import widget.HourSlotButton;
import widget.LayoutBar;
import widget.WeekDayButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * All members are static, so every caller shares one rendering state; renderWeekView resets the
 * width list, counter, day state and selected id at the start of each render, and selectHourAt
 * changes the last two afterwards.
 */
public abstract class DayScheduleRenderer {
    /**
     * Handed unchanged to each AppointmentView constructor; this class never assigns it after the
     * 1.0 initializer.
     */
    static float density = 1.0F;

    // measured widths of the day columns, consumed when the employee header cells are sized
    private static ArrayList columnWidths = new ArrayList();
    /**
     * Index for the next columnWidths.add call; it must stay equal to the list size, because
     * add(index, value) throws when the index is past the end. renderWeekView clears the list and
     * zeroes this counter together, and createSlots increments it on each append, so each render
     * starts at index 0.
     */
    private static int columnWidthCount = 0;
    /**
     * Suffix for the "dayApptBtn" content descriptions set in createSlots; zeroed at the start of
     * renderWeekView so the descriptions run 0, 1, 2 and so on across all columns of one render.
     */
    static int buttonCounter = 0;
    /**
     * Set to -1 when renderWeekView starts; selectHourAt replaces it with the dateMillis of the
     * column the user touched. Read through getSelectedId.
     */
    static long selectedId;
    /**
     * Replaced by setDayState with a new DayState, never mutated in place: first with the render's
     * start day, then with each touched column's date.
     */
    static DayState dayState = null;

    /**
     * Appends a thin full-height separator to a horizontal row. Its width is the divider size,
     * with half the divider margin on each side, so each call widens the row by the divider size
     * plus one divider margin.
     */
    private static void addSpacer(Activity activity, LinearLayout layout, boolean flag) {
        // -2 is WRAP_CONTENT and -1 is MATCH_PARENT; the height is forced to MATCH_PARENT right
        // after, either way.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -1);
        layoutParams.height = -1;
        layoutParams.width = activity.getResources().getDimensionPixelSize(R.dimen.day_layout_divider_size);
        layoutParams.bottomMargin = 0;
        layoutParams.topMargin = 0;
        layoutParams.leftMargin = (activity.getResources().getDimensionPixelSize(R.dimen.day_layout_divider_margin) / 2);
        layoutParams.rightMargin = (activity.getResources().getDimensionPixelSize(R.dimen.day_layout_divider_margin) / 2);
        layout.addView(new View(activity), layoutParams);
    }

    /**
     * Adds horizontal grid lines to one sub-column as thin, non-clickable TextViews placed by top
     * margin, since a RelativeLayout positions these children only through their margins. Nothing
     * is drawn when the show-hour-in-grid preference is off; that preference defaults to on.
     */
    private static void addGridLines(Activity activity, Handler handler, SharedPreferences preferences, RelativeLayout column, int columnWidth, int startHour, int interval, int rowCount, int margin) {
        if (!preferences.getBoolean(activity.getString(R.string.save_scheduler_view_preference_showhouringrid), true))
            return;
        // Row height shrinks as zoom grows: a 60 px label height at zoom 1.5 gives 40 px rows.
        // createSlots and selectHourAt use the same division, which is what keeps lines, bookings
        // and touch rows aligned.
        float zoom = preferences.getFloat(activity.getString(R.string.save_scheduler_view_preference_zoomscalefactor), 1.0F);
        int rowHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.day_grid_label_height) / zoom);
        // number of rows between two grid lines, depending on the scheduler interval
        int grid_ceil = 1;
        // Each listed interval puts a line on every full hour, except 5, which shares 6 with 10
        // and so gets a line every 30 minutes. Any other interval leaves grid_ceil at 1 and draws
        // a line on every row.
        switch (interval) {
            case 5:
            case 10:
                grid_ceil = 6;
                break;
            case 15:
                grid_ceil = 4;
                break;
            case 20:
                grid_ceil = 3;
                break;
            case 30:
                grid_ceil = 2;
                break;
        }
        // Row 0 always draws and then resets the countdown to grid_ceil, so the starting value
        // grid_ceil + 1 never decides anything; after that a line appears every grid_ceil rows.
        // With interval 30, rows 0, 2, 4 and so on get lines.
        int countdown = grid_ceil + 1;

        for (int row = 0; row < rowCount; row++) {
            if (row > 0) {
                countdown--;
                if (countdown > 0)
                    continue;
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The line for row r sits at r * rowHeight, the top edge of that row, on the same
            // scale as the booking top margins in createSlots.
            layoutParams.topMargin = (rowHeight * row);
            layoutParams.height = activity.getResources().getDimensionPixelSize(R.dimen.day_grid_height);
            // createSlots passes -1 for the empty-day column, so there the line keeps MATCH_PARENT
            // width; otherwise it spans the column width plus one margin.
            if (columnWidth > 0)
                layoutParams.width = (columnWidth + margin);
            TextView textView = new TextView(activity);
            textView.setPadding(0, 0, 0, 0);
            textView.setClickable(false);
            textView.setBackgroundColor(ThemeUtils.resolveThemeColor(activity, R.attr.hours_gridlines_background));
            textView.setAlpha(0.75F);
            column.addView(textView, layoutParams);
            countdown = grid_ceil;
        }
    }

    /**
     * Shades one sub-column with grey blocks: the time before the working start and after the
     * working end, or the whole column height when workTime is false. Both blocks are fixed to the
     * appointment-container width divided by zoom. It runs right after addGridLines for a new
     * sub-column, so the blocks draw over the grid lines but under the bookings added later.
     */
    private static void addUnavailableBlocks(Activity activity, Handler handler, RelativeLayout column, boolean workTime, int startHour, int startMinute, int endHour, int endMinute, int firstHour, int interval, int rowHeight, int rowCount, int columnWidth, int margin, int offset, HashMap columns, float zoom) {
        int blockWidth = (int) (activity.getResources().getDimensionPixelSize(R.dimen.day_layout_appointment_container_width) / zoom);
        int color = ThemeUtils.resolveThemeColor(activity, R.attr.mygray_dark);
        RelativeLayout.LayoutParams beforeParams = new RelativeLayout.LayoutParams(-2, -2);
        RelativeLayout.LayoutParams afterParams = new RelativeLayout.LayoutParams(-2, -2);
        afterParams.width = blockWidth;
        beforeParams.width = blockWidth;
        int startTime = startHour * 60 + startMinute;
        int gridTime = firstHour * 60;
        int time = gridTime;
        int rowsBefore = 0;
        // Counts grid rows from firstHour up to the working start, rounding a partial row up.
        // Example: firstHour 8, interval 30 and start 10:15 (615): time steps 510, 540, 570, 600,
        // 630, giving rowsBefore 5. A start at or before the grid start gives 0 and leaves a
        // zero-height block.
        while (time < startTime) {
            time += interval;
            rowsBefore++;
        }
        beforeParams.topMargin = 0;
        beforeParams.height = 0;
        if (rowsBefore > 0) {
            // The block ends one top-area height above the row boundary, while bookings in
            // createSlots start one top-area height below it.
            beforeParams.height = rowHeight * rowsBefore - activity.getResources().getDimensionPixelSize(R.dimen.day_top_area_height2);
        }
        // With no working time the block covers rowHeight * rowCount. afterParams.topMargin is
        // still its default 0 here, so the subtraction changes nothing.
        if (!workTime) {
            beforeParams.height = rowHeight * rowCount - afterParams.topMargin;
        }
        View view = new View(activity);
        view.setBackgroundColor(color);
        view.setPadding(0, 0, 0, 0);
        column.addView(view, beforeParams);
        // The grid end is taken as firstHour plus rowCount whole hours: firstHour 8 and rowCount
        // 12 give 1200 (20:00). The after-block is built only on a working day whose end comes
        // before that.
        int gridEnd = (firstHour + rowCount) * 60;
        int endTime = endHour * 60 + endMinute;
        if (workTime && endTime < gridEnd) {
            int rowsUntilEnd = 0;
            // Continues from gridTime, which the first loop left at firstHour * 60, counting rows
            // up to the working end with the same rounding up. Example: firstHour 8, interval 30
            // and end 16:00 (960) give 16 rows, so the block starts at 16 * rowHeight plus twice
            // the top-area height.
            while (gridTime < endTime) {
                gridTime += interval;
                rowsUntilEnd++;
            }
            afterParams.topMargin = rowHeight * rowsUntilEnd + activity.getResources().getDimensionPixelSize(R.dimen.day_top_area_height2) * 2;
            afterParams.bottomMargin = 0;
            // The block reaches down to the bottom of rowCount rows; a negative height is clamped
            // to 0.
            afterParams.height = rowHeight * rowCount - afterParams.topMargin;
            if (afterParams.height < 0)
                afterParams.height = 0;
        }
        if (workTime && endTime < gridEnd) {
            View view2 = new View(activity);
            view2.setBackgroundColor(color);
            view2.setPadding(0, 0, 0, 0);
            column.addView(view2, afterParams);
        }
    }

    /**
     * Widens the background children of each sub-column after all bookings are placed. In a
     * sub-column holding an AppointmentView, each child that is not an AppointmentView, TextView
     * or ImageView (the grey blocks; Button is a TextView subclass, so the overlay button is left
     * alone) gets columnWidth plus one margin, or plus two margins in the last sub-column. A
     * sub-column with no booking takes the other branch, which adjusts sub-column 0.
     */
    private static void adjustColumnWidths(boolean workTime, int columnWidth, int margin, int columnCount, HashMap columns) {
        int b = 0;
        while (b < columns.size()) {
            int b1 = 0;
            // Scans for the first AppointmentView; b1 reaching the child count means this
            // sub-column has none.
            while (b1 < ((RelativeLayout) columns.get(b)).getChildCount() && !(((RelativeLayout) columns.get(b)).getChildAt(b1) instanceof AppointmentView))
                b1++;
            if (b1 < ((RelativeLayout) columns.get(b)).getChildCount()) {
                for (int b2 = 0; b2 < ((RelativeLayout) columns.get(b)).getChildCount(); b2++) {
                    if (!(((RelativeLayout) columns.get(b)).getChildAt(b2) instanceof AppointmentView) && !(((RelativeLayout) columns.get(b)).getChildAt(b2) instanceof TextView) && !(((RelativeLayout) columns.get(b)).getChildAt(b2) instanceof ImageView))
                        if (b == columns.size() - 1) {
                            ((RelativeLayout) columns.get(b)).getChildAt(b2).getLayoutParams().width = columnWidth + margin * 2;
                        } else {
                            ((RelativeLayout) columns.get(b)).getChildAt(b2).getLayoutParams().width = columnWidth + margin;
                        }
                }
            } else {
                // This branch reads sub-column 0 rather than b. It is reached only by the
                // empty-day layout from createSlots, where index 0 is the only sub-column, and
                // there up to the first two children get columnWidth plus two margins.
                if (((RelativeLayout) columns.get(0)).getChildCount() == 0)
                    ((RelativeLayout) columns.get(0)).getChildAt(0).getLayoutParams().width = workTime ? columnWidth + margin : columnWidth + margin * 2;
                if (((RelativeLayout) columns.get(0)).getChildCount() > 0)
                    ((RelativeLayout) columns.get(0)).getChildAt(0).getLayoutParams().width = columnWidth + margin * 2;
                if (((RelativeLayout) columns.get(0)).getChildCount() > 1)
                    ((RelativeLayout) columns.get(0)).getChildAt(1).getLayoutParams().width = columnWidth + margin * 2;
            }
            b++;
        }
    }

    /**
     * Puts a divider with the same geometry as addSpacer at the left of a day column. It uses the
     * muted divider colour when the saved theme is below 4 and highlighted is false, or when the
     * theme is 4 or above and highlighted is true; the other two cases use the grid-line colour.
     */
    private static void addColumnDivider(Activity activity, Handler handler, EmployeeDayLinearLayout dayLayout, boolean highlighted) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -1);
        layoutParams.height = -1;
        layoutParams.width = activity.getResources().getDimensionPixelSize(R.dimen.day_layout_divider_size);
        layoutParams.bottomMargin = 0;
        layoutParams.topMargin = 0;
        layoutParams.leftMargin = (activity.getResources().getDimensionPixelSize(R.dimen.day_layout_divider_margin) / 2);
        layoutParams.rightMargin = (activity.getResources().getDimensionPixelSize(R.dimen.day_layout_divider_margin) / 2);
        View view = new View(activity);
        view.setBackgroundColor((ThemeUtils.getSavedTheme(activity) < 4 ? !highlighted : highlighted) ? activity.getResources().getColor(R.color.my_mutelight_divider) : ThemeUtils.resolveThemeColor(activity, R.attr.hours_gridlines_background));
        dayLayout.addView(view, layoutParams);
    }

    /**
     * Returns every hour-label button in day_hours_container to the unselected look and clears its
     * selected flag, undoing what selectHourAt applied. Each Button child is cast to
     * HourSlotButton, so that container must hold no other Button type.
     */
    private static void resetButtonStyles(Activity activity) {
        LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.day_hours_container);
        for (int b = 0; b < linearLayout.getChildCount(); b++) {
            if (linearLayout.getChildAt(b) instanceof Button) {
                ((HourSlotButton) linearLayout.getChildAt(b)).setBackgroundResource(R.drawable.button_selectable_hour_background);
                ((HourSlotButton) linearLayout.getChildAt(b)).setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.hours_text));
                ((HourSlotButton) linearLayout.getChildAt(b)).selected = false;
                ((HourSlotButton) linearLayout.getChildAt(b)).setTypeface(null, Typeface.NORMAL);
                ((HourSlotButton) linearLayout.getChildAt(b)).setTextScaleX(1.0F);
            }
        }
    }

    /**
     * Parses the nofactionmenucolums setting as an int; renderWeekView uses it as the number of
     * days to draw. A non-numeric value throws NumberFormatException, which nothing here catches.
     */
    public static int getIntSetting(Activity activity, SettingsStore settings) {
        return Integer.parseInt(settings.getSetting(activity.getString(R.string.db_table_settings_column_value_nofactionmenucolums)));
    }

    /**
     * Turns a stored id list into a comma-separated string of contact names. Ids whose contact
     * lookup returns null are skipped, and a space goes between first and last name only when both
     * are non-empty. Example: contacts (first "X", last "Y") and (first "", last "Z") give "X Y,
     * Z"; an empty list gives "".
     */
    private static String buildContactNames(Activity activity, DatabaseHelper dbHelper, String idList) {
        ArrayList arrayList = ScheduleDao.parseIdList(idList);
        String str = "";
        if (arrayList.size() > 0)
            for (Long contactId : (ArrayList<Long>) arrayList) {
                ContentValues contentValues = ContactDao.getContact(contactId, activity, dbHelper);
                if (contentValues == null)
                    continue;
                if (str.length() > 0)
                    str = str + ", ";
                if (contentValues.getAsString(activity.getString(R.string.db_table_contacts_column_firstname)).length() > 0) {
                    str = str + contentValues.getAsString(activity.getString(R.string.db_table_contacts_column_firstname));
                    if (contentValues.getAsString(activity.getString(R.string.db_table_contacts_column_lastname)).length() > 0)
                        str = str + " ";
                }
                if (contentValues.getAsString(activity.getString(R.string.db_table_contacts_column_lastname)).length() > 0)
                    str = str + contentValues.getAsString(activity.getString(R.string.db_table_contacts_column_lastname));
            }
        return str;
    }

    /**
     * The date set last: the start day from renderWeekView, or the touched column's date after
     * selectHourAt.
     */
    public static DayState getDayState() {
        return dayState;
    }

    /**
     * -1 right after a render starts, then the dateMillis of the last touched column.
     */
    public static long getSelectedId() {
        return selectedId;
    }

    /**
     * Handles a touch on a body column. It maps the Y position to an hour-label row, restyles the
     * hour buttons, resets every day column in day_scrollcontainer, then selects the touched one
     * and stores its date and dateMillis. The resets come before select() so the touched column is
     * not reset afterwards.
     */
    private static void selectHourAt(Activity activity, EmployeeDayLinearLayout dayLayout, float touchY) {
        (new PanelToggle()).hideIfVisible(activity);
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        float zoom = sharedPreferences.getFloat(activity.getString(R.string.save_scheduler_view_preference_zoomscalefactor), 1.0F);
        LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.day_hours_container);
        int rowHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.day_grid_label_height) / zoom);
        // Without grid lines the row is the plain floor. With them, half a row is added first, so
        // the nearer line wins. Example: rowHeight 40 and touchY 70 give row 1 without grid lines
        // and (70 + 20) / 40 = 2 with them.
        int selectedRow = (int) touchY / rowHeight;
        if (sharedPreferences.getBoolean(activity.getString(R.string.save_scheduler_view_preference_showhouringrid), true))
            selectedRow = (int) (touchY + (rowHeight / 2)) / rowHeight;
        // selectedRow is compared with the child index in day_hours_container, so the hour buttons
        // must be its children from index 0, one per row; a row past the last child highlights
        // nothing.
        for (int b = 0; b < linearLayout.getChildCount(); b++) {
            if (linearLayout.getChildAt(b) instanceof HourSlotButton) {
                if (b == selectedRow) {
                    linearLayout.getChildAt(b).setBackgroundResource(R.drawable.button_selectable_hour_background_selected);
                    ((HourSlotButton) linearLayout.getChildAt(b)).setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.hours_text_selected));
                    ((HourSlotButton) linearLayout.getChildAt(b)).selected = true;
                    ((HourSlotButton) linearLayout.getChildAt(b)).setTypeface(null, Typeface.BOLD);
                    ((HourSlotButton) linearLayout.getChildAt(b)).setTextScaleX(0.942F);
                    continue;
                }
                linearLayout.getChildAt(b).setBackgroundResource(R.drawable.button_selectable_hour_background);
                ((HourSlotButton) linearLayout.getChildAt(b)).setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.hours_text));
                ((HourSlotButton) linearLayout.getChildAt(b)).selected = false;
                ((HourSlotButton) linearLayout.getChildAt(b)).setTypeface(null, Typeface.NORMAL);
                ((HourSlotButton) linearLayout.getChildAt(b)).setTextScaleX(1.0F);
            }
        }
        LinearLayout linearLayout2 = (LinearLayout) activity.findViewById(R.id.day_scrollcontainer_rows);
        linearLayout2.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.gapsize_padding), 0, 0, 0);
        LinearLayout linearLayout3 = (LinearLayout) activity.findViewById(R.id.day_scrollcontainer);
        // Only EmployeeDayLinearLayout children are reset; spacers and other views fail the type
        // check and are skipped.
        for (int b1 = 0; b1 < linearLayout3.getChildCount(); b1++) {
            if (linearLayout3.getChildAt(b1) instanceof EmployeeDayLinearLayout)
                ((EmployeeDayLinearLayout) linearLayout3.getChildAt(b1)).reset();
        }
        setDayState(dayLayout.year, dayLayout.month, dayLayout.day);
        dayLayout.select();
        setSelectedId(dayLayout.dateMillis);
    }

    /**
     * Fills one day column with its bookings and returns how many sub-columns it used, or 0 when
     * the day has no matching rows. It clears dayLayout, fixes its height to rowCount rows, adds
     * the left divider, then works out the working hours for employeeId on weekDay. Rows arrive in
     * start order and each goes into the first sub-column free at its start, so overlapping
     * bookings sit side by side. Finally it widens the backgrounds, measures the column and
     * appends its width to columnWidths for the header-sizing pass in renderWeekView.
     */
    public static int createSlots(Activity activity, DatabaseHelper dbHelper, SettingsStore settings, Handler handler, HashMap backgrounds, HashMap names, ArrayList occurrences, ArrayList workTimes, long employeeId, EmployeeDayLinearLayout dayLayout, int year, int month, int day, int weekDay, int layoutResId, int rowCount, boolean highlighted) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        float zoom = sharedPreferences.getFloat(activity.getString(R.string.save_scheduler_view_preference_zoomscalefactor), 1.0F);
        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(-2, -1);
        int rowHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.day_grid_label_height) / zoom);
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.lll_margin);

        HashMap<Integer, RelativeLayout> columns = new HashMap<Integer, RelativeLayout>();
        HashMap<Integer, Integer> columnEnds = new HashMap<Integer, Integer>();
        // Dropping the old children lets the same column be rebuilt without leftovers from an
        // earlier call.
        dayLayout.removeAllViews();
        int layoutHeight = rowCount * rowHeight;
        // Height is rowCount rows at the zoomed row height: 24 rows of 40 px give 960 px.
        dayLayout.setLayoutParams(new LinearLayout.LayoutParams(-2, layoutHeight));
        addColumnDivider(activity, handler, dayLayout, highlighted);
        // Width of one booking: the container width less one divider margin on each side, scaled
        // by zoom. Example: a 200 px container, 8 px divider margin and zoom 1 give 184.
        int columnWidth = (int) ((activity.getResources().getDimensionPixelSize(R.dimen.day_layout_container_width) - activity.getResources().getDimensionPixelSize(R.dimen.day_layout_divider_margin) * 2) / zoom);
        // Stays 30 when the interval setting is missing or not an integer, because the exception
        // is swallowed. Every row height, span and top margin below is measured in units of this
        // interval.
        int interval = 30;
        try {
            interval = Integer.parseInt(settings.getSetting(activity.getString(R.string.db_table_settings_column_value_schedulerintervall)));
        } catch (Exception exception) {}
        int startHour = RefreshHelper.getStartHour();
        // Defaults used when no work-time row matches. With workTime still false they only reach
        // addUnavailableBlocks, which then shades the whole column anyway.
        int workStartHour = 10;
        int workStartMinute = 0;
        int workEndHour = 16;
        int workEndMinute = 0;
        boolean workTime = false;
        // renderWeekView passes -2 for days outside the work-day setting, so those columns skip
        // the lookup and keep workTime false. Otherwise the first row whose employee id and
        // weekday match decides: an order value of 1 means working, and that row's start and end
        // times replace the defaults.
        if (employeeId != -2L && workTimes != null && workTimes.size() > 0)
            for (ContentValues values : (ArrayList<ContentValues>) workTimes) {
                if (employeeId != values.getAsLong(activity.getString(R.string.db_employeestimemanagemt_column_employeeid)).longValue())
                    continue;
                if (weekDay != values.getAsInteger(activity.getString(R.string.db_employeestimemanagemt_column_weekday)).intValue())
                    continue;
                workTime = 1 == values.getAsInteger(activity.getString(R.string.db_employeestimemanagemt_column_order)).intValue();
                workStartHour = values.getAsInteger(activity.getString(R.string.db_employeestimemanagemt_column_employeetimegeneralmanged_timestart_hour));
                workStartMinute = values.getAsInteger(activity.getString(R.string.db_employeestimemanagemt_column_employeetimegeneralmanged_timestart_min));
                workEndHour = values.getAsInteger(activity.getString(R.string.db_employeestimemanagemt_column_employeetimegeneralmanged_timeend_hour));
                workEndMinute = values.getAsInteger(activity.getString(R.string.db_employeestimemanagemt_column_employeetimegeneralmanged_timeend_min));
                break;
            }
        // A matching entry in occurrences for this employee and date overrides the work-time row
        // and turns the whole day into shaded time.
        if (EventRepository.containsDate(activity, occurrences, employeeId, year, month, day) == true)
            workTime = false;
        String table = activity.getString(R.string.db_table_dates);
        String[] columnNames = new String[] {"_id",
                activity.getString(R.string.db_table_dates_column_employee),
                activity.getString(R.string.db_table_dates_column_hourstart),
                activity.getString(R.string.db_table_dates_column_minstart),
                activity.getString(R.string.db_table_dates_column_gethourafter_visit_hour),
                activity.getString(R.string.db_table_dates_column_gethourafter_visit_min),
                activity.getString(R.string.db_table_dates_column_service),
                activity.getString(R.string.db_table_dates_column_businessaction),
                activity.getString(R.string.db_table_dates_column_notes),
                activity.getString(R.string.db_table_dates_column_completed),
                activity.getString(R.string.db_table_dates_column_pay_manually),
                activity.getString(R.string.db_table_dates_column_customer),
                activity.getString(R.string.db_table_dates_column_notes2) };
        // Selects this employee's rows whose ceo column equals the bookingType_activity value and
        // whose start year, month and day match the given date.
        String selection = activity.getString(R.string.db_table_dates_column_employee) + " = ?  AND " + activity.getString(R.string.db_table_dates_column_ceo) + " = ?  AND " + activity.getString(R.string.db_table_dates_column_daterepeartsstartyear) + " = ?  AND " + activity.getString(R.string.db_table_dates_column_daterepeartsstartmonth) + " = ?  AND " + activity.getString(R.string.db_table_dates_column_daterepeartsstartday) + " = ?";
        // The sub-column packing depends on ascending start time: each sub-column remembers only
        // its latest end, which is enough only when bookings arrive in start order.
        String orderBy = activity.getString(R.string.db_table_dates_column_hourstart) + " ASC, " + activity.getString(R.string.db_table_dates_column_minstart) + " ASC, " + activity.getString(R.string.db_table_dates_column_businessaction) + " DESC";
        String[] selectionArgs = new String[] { "" + employeeId, "" + activity.getResources().getInteger(R.integer.bookingType_activity), "" + year, "" + month, "" + day };
        Cursor cursor = dbHelper.getReadableDatabase().
                query(table, columnNames, selection, selectionArgs, null, null, orderBy, null);
        int rows = 0;
        // A null or empty cursor skips the loop, so rows stays 0 and the empty-day branch below
        // builds the single placeholder sub-column.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                rows++;
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                int hour = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_hourstart)));
                int minute = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_minstart)));
                // Duration in minutes, from the start time and the end hour and minute columns; it
                // drives the row span and height below.
                int duration = TimeFormatter.durationMinutes(hour, minute, cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_gethourafter_visit_hour))), cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_gethourafter_visit_min))));
                long serviceId = cursor.getLong(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_service)));
                int completed = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_completed)));
                int payManually = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_pay_manually)));
                AppointmentView appointmentView = new AppointmentView(activity, id, hour, minute, duration, serviceId, density);
                appointmentView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                ThemeUtils.setTextViewAppearance(activity, appointmentView, R.style.appointments);
                // -1 is opaque white as an ARGB int.
                appointmentView.setTextColor(-1);
                appointmentView.setContentDescription(activity.getString(R.string.free_appointment));
                // Gravity 17 is CENTER, horizontally and vertically.
                appointmentView.setGravity(17);
                // Both listeners cast the activity to CsAppMl21Activity and hand it the
                // AppointmentView itself; the long click returns true, so it consumes the press.
                appointmentView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        ((CsAppMl21Activity) activity).showAppointmentDetails(view, false);
                    }
                });
                appointmentView.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        ((CsAppMl21Activity) activity).showAppointmentSimpleMenuPopup(view);
                        return true;
                    }
                });
                // Every service id in the rows must have an entry in backgrounds, since a missing
                // key unboxes null and throws NullPointerException. names may lack it, which
                // leaves label null until the empty-string fallback.
                int background = (Integer) backgrounds.get(serviceId);
                String label = (String) names.get(serviceId);
                // The label starts as the service name. In send_name_customer mode the notes
                // column wins, then the customer contact names. In send_name_employee mode the
                // contact names are used. In send_no_name mode the text loaded from notes2 is
                // used. In each mode an empty candidate keeps the service name.
                String text = DurationFormatter.loadText(cursor.getLong(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_notes2))), activity, dbHelper);
                int textMode = Integer.parseInt(settings.getSetting(activity.getString(R.string.db_table_settings_column_value_nofactiontext)));
                if (textMode == activity.getResources().getInteger(R.integer.send_name_customer)) {
                    text = cursor.getString(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_notes)));
                    if (text.length() == 0)
                        text = buildContactNames(activity, dbHelper, cursor.getString(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_customer))));
                    if (text.length() != 0)
                        label = text;
                } else if (textMode == activity.getResources().getInteger(R.integer.send_name_employee)) {
                    text = buildContactNames(activity, dbHelper, cursor.getString(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_customer))));
                    if (text.length() != 0)
                        label = text;
                } else if (textMode == activity.getResources().getInteger(R.integer.send_no_name) && !text.isEmpty()) {
                    label = text;
                }
                if (label == null)
                    label = "";
                appointmentView.setBackgroundResource(background);
                // Replaces the free_appointment description set earlier, so only the counter-based
                // one remains.
                appointmentView.setContentDescription("dayApptBtn" + buttonCounter++);
                float intervalLength = interval;
                // Rows covered is duration over interval. Example: 45 minutes at interval 30 give
                // 1.5 rows; with a 60 px label height, zoom 1 and a 2 px top-area height the view
                // is (int)(60 * 1.5) - 2 = 88 px tall, leaving a small gap before the next
                // booking.
                float rowsSpan = duration * 1.0F / intervalLength;
                int height = (int) (activity.getResources().getDimensionPixelSize(R.dimen.day_grid_label_height) * rowsSpan / zoom) - activity.getResources().getDimensionPixelSize(R.dimen.day_top_area_height2);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
                // Rule 9 is ALIGN_PARENT_LEFT, so the view is placed only by its left and top
                // margins.
                layoutParams.addRule(9);
                int startTime = hour * 60 + minute;
                appointmentView.setEllipsize(TextUtils.TruncateAt.END);
                // A booking of at most one row gets one ellipsized line. A longer one allows
                // floor(rowsSpan) lines, so 1.5 rows allow 1 line and 2.5 allow 2.
                if (rowsSpan <= 1.0F) {
                    appointmentView.setSingleLine();
                } else {
                    appointmentView.setMaxLines((int) rowsSpan);
                }
                int gridStart = startHour * 60;
                for (int time = gridStart; time < startTime; time += interval) {}
                int endTime = startTime + duration;
                // first sub-column whose last appointment ends before this one starts
                int subColumn = 0;
                // A sub-column is free when its stored end is not after this start, so a booking
                // may begin exactly where another ends. Example: 9:00-10:00 goes to 0 (end 600),
                // 9:30 finds 0 busy and opens 1, and 10:00 reuses 0. columns and columnEnds always
                // gain keys together, so this lookup never misses below columns.size().
                while (subColumn < columns.size() && columnEnds.get(subColumn).intValue() > startTime)
                    subColumn++;
                // A new sub-column gets its grid lines and shaded blocks before any booking, so
                // those are earlier children and draw underneath. Its stored end starts at 0 and
                // is replaced once the booking is added.
                if (!columns.containsKey(subColumn)) {
                    RelativeLayout newColumn = new RelativeLayout(activity);
                    newColumn.setContentDescription("daySubCol" + subColumn);
                    newColumn.setLayoutParams(new LinearLayout.LayoutParams(-2, layoutHeight));
                    addGridLines(activity, handler, sharedPreferences, newColumn, columnWidth, startHour, interval, RefreshHelper.getHourCount(), margin);
                    addUnavailableBlocks(activity, handler, newColumn, workTime, workStartHour, workStartMinute, workEndHour, workEndMinute, startHour, interval, rowHeight, rowCount, columnWidth, margin, 0, columns, zoom);
                    columns.put(Integer.valueOf(subColumn), newColumn);
                    columnEnds.put(Integer.valueOf(subColumn), Integer.valueOf(0));
                }
                RelativeLayout relativeLayout1 = columns.get(Integer.valueOf(subColumn));
                // The top offset counts rows from the grid start, fractions included, plus the
                // top-area gap. Example: grid start 8:00, booking 9:15, interval 30 and 40 px rows
                // give 75 / 30 = 2.5 rows, so 100 px plus the gap. A booking before the grid start
                // gets a negative margin.
                layoutParams.topMargin = (int) (rowHeight * ((startTime * 1.0F - gridStart) / intervalLength)) + activity.getResources().getDimensionPixelSize(R.dimen.day_top_area_height2);
                layoutParams.leftMargin = margin;
                layoutParams.width = columnWidth;
                layoutParams.height = height;
                // Text is first shrunk by zoom. A booking shorter than one row then takes its text
                // size from its own height: span 0.5 and height 18 px give (1 - 0.2) * 18 = 14.4
                // px.
                appointmentView.setTextSize(0, (int) (appointmentView.getTextSize() / zoom));
                if (rowsSpan < 1.0F) {
                    appointmentView.setTextSize(0, (1.0F - 0.4F * rowsSpan) * height);
                }

                int leftPad = activity.getResources().getDimensionPixelSize(R.dimen.day_layout_appointment_label_padding);
                int rigthPad = activity.getResources().getDimensionPixelSize(R.dimen.day_layout_appointment_label_padding);
                int topPad;
                // Short bookings get a negative top padding that pulls the text up: span 0.5 and
                // height 18 give -(int)(0.5 * 0.2 * 18) = -1 px.
                if (rowsSpan < 1.0F) {
                    topPad = (int) ((1.0F - rowsSpan) * 0.2F * height) * -1;
                } else {
                    topPad = 0;
                }
                // A value above -1 in completed or pay_manually means a status icon is drawn at
                // the left. The label's left padding then becomes the icon width over zoom plus
                // the label left padding, so the text starts after the icon.
                if (completed > -1 || payManually > -1)
                    leftPad = (int) (activity.getResources().getDimensionPixelSize(R.dimen.small_checkicon_width) / zoom
                            + activity.getResources().getDimensionPixelSize(R.dimen.day_layout_appointment_label_left_padding));
                appointmentView.setPadding(leftPad, topPad, rigthPad, 0);

                appointmentView.setText(label);
                relativeLayout1.addView(appointmentView, layoutParams);
                // Stored after the view is added; later rows compare their start with this end
                // when they pick a sub-column.
                columnEnds.put(Integer.valueOf(subColumn), Integer.valueOf(endTime));
                // The confirm icon shares the booking's top margin and sits one top-area height in
                // from its left edge. Above zoom 1 it moves up by 1.1 * zoom top-area heights and
                // one more top-area height to the right, and then its left margin and width are
                // divided by zoom.
                if (completed > -1) {
                    RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(-2, -2);
                    layoutParams2.topMargin = layoutParams.topMargin;
                    if (zoom > 1.0F)
                        layoutParams2.topMargin -= (int) (1.1F * zoom * activity.getResources().getDimensionPixelSize(R.dimen.day_top_area_height2));
                    layoutParams2.leftMargin = layoutParams.leftMargin + activity.getResources().getDimensionPixelSize(R.dimen.day_top_area_height2);
                    if (zoom > 1.0F)
                        layoutParams2.leftMargin += activity.getResources().getDimensionPixelSize(R.dimen.day_top_area_height2);
                    int iconWidth = activity.getResources().getDimensionPixelSize(R.dimen.small_checkicon_width);
                    layoutParams2.leftMargin = (int) (layoutParams2.leftMargin / zoom);
                    layoutParams2.width = (int) (iconWidth / zoom);
                    ImageView imageView = new ImageView(activity);
                    imageView.setImageResource(R.drawable.button_icon_confirm);
                    relativeLayout1.addView(imageView, layoutParams2);
                }
                // The info icon sits one scaled icon size below the booking's top, with a left
                // margin of 1.4 times the booking's left margin plus one top-area height. It gets
                // the same zoom corrections as the confirm icon.
                if (payManually > -1) {
                    RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(-2, -2);
                    layoutParams2.topMargin = layoutParams.topMargin + (int) (activity.getResources().getDimensionPixelSize(R.dimen.smallhelpicon_image_width) / zoom);
                    if (zoom > 1.0F)
                        layoutParams2.topMargin -= (int) (1.1F * zoom * activity.getResources().getDimensionPixelSize(R.dimen.day_top_area_height2));
                    layoutParams2.leftMargin = (int) (layoutParams.leftMargin * 1.4D + activity.getResources().getDimensionPixelSize(R.dimen.day_top_area_height2));
                    if (zoom > 1.0F)
                        layoutParams2.leftMargin += activity.getResources().getDimensionPixelSize(R.dimen.day_top_area_height2);
                    int iconWidth = activity.getResources().getDimensionPixelSize(R.dimen.smallhelpicon_image_height);
                    layoutParams2.leftMargin = (int) (layoutParams2.leftMargin / zoom);
                    layoutParams2.width = (int) (iconWidth / zoom);
                    ImageView imageView = new ImageView(activity);
                    imageView.setImageResource(R.drawable.info_icon);
                    relativeLayout1.addView(imageView, layoutParams2);
                }
            } while (cursor.moveToNext());
            cursor.close();
            // Sub-columns are attached left to right by index. Each index up to size - 1 exists,
            // because a new key is always created equal to the current size.
            for (int b1 = 0; b1 < columns.size(); b1++) {
                if (columns.get(Integer.valueOf(b1)) != null)
                    dayLayout.addView(columns.get(Integer.valueOf(b1)), columnParams);
            }
        } else if (cursor != null) {
            cursor.close();
        }
        int columnCount;
        // columns is empty exactly when no row was read, since each row either creates or reuses
        // one. The placeholder is one appointment-container width over zoom, gets full-width grid
        // lines (-1) and the same shading, and columnCount becomes 0.
        if (columns.size() == 0) {
            int emptyWidth = (int) (activity.getResources().getDimensionPixelSize(R.dimen.day_layout_appointment_container_width) / zoom);
            RelativeLayout relativeLayout = new RelativeLayout(activity);
            relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(emptyWidth, layoutHeight));
            columns.put(Integer.valueOf(0), relativeLayout);
            addGridLines(activity, handler, sharedPreferences, relativeLayout, -1, startHour, interval, RefreshHelper.getHourCount(), margin);
            addUnavailableBlocks(activity, handler, relativeLayout, workTime, workStartHour, workStartMinute, workEndHour, workEndMinute, startHour, interval, rowHeight, rowCount, columnWidth, margin, 0, columns, zoom);
            dayLayout.addView(columns.get(Integer.valueOf(0)));
            columnCount = 0;
        } else {
            columnCount = columns.size();
        }
        // A transparent, empty, full-height button with id 9999 is added to sub-column 0 after all
        // other children, so it lies above them in drawing order. It takes no touches, so taps
        // still reach the appointments below it and the column's own touch and long-click.
        Button button = new Button(activity);
        button.setId(9999);
        button.setBackgroundColor(0);
        button.setText("");
        button.setClickable(false);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(-2, layoutHeight);
        layoutParams3.addRule(9);
        columns.get(Integer.valueOf(0)).addView(button, layoutParams3);
        // Runs after the overlay button is added; that button counts as a TextView, so its width
        // is left unchanged.
        adjustColumnWidths(workTime, columnWidth, margin, columnCount, columns);
        // MeasureSpec mode 0 is UNSPECIFIED, so the size arguments are ignored and the column
        // reports the natural width of its children before any layout pass.
        dayLayout.measure(View.MeasureSpec.makeMeasureSpec(dayLayout.getWidth(), 0), View.MeasureSpec.makeMeasureSpec(dayLayout.getHeight(), 0));
        int measuredWidth = dayLayout.getMeasuredWidth();
        int dividerMargin = activity.getResources().getDimensionPixelSize(R.dimen.day_layout_divider_margin);
        // With no rows, two divider margins are added; otherwise one is taken off. Example: a
        // measured 300 and a divider margin of 8 give 316 for an empty day and 292 for a booked
        // one.
        int width = rows == 0 ? measuredWidth + dividerMargin * 2 : measuredWidth - dividerMargin;
        // Appended in call order; renderWeekView relies on that when it gives the k-th header cell
        // the k-th width.
        columnWidths.add(columnWidthCount++, Integer.valueOf(width));
        if (rows == 0)
            return 0;
        return columnCount;
    }

    /**
     * Computes one LayoutBar per booking for one employee's day: label, sub-column, first grid
     * slot, colour id and length in slots. It returns null when no rows match. Overlap is tracked
     * per slot in a ColumnInfo array of size slotCount, which must cover every slot a booking
     * reaches, or the array index throws. It attaches no views and selects rows whose ceo value
     * differs from bookingType_visit.
     */
    public static ArrayList buildDaySlots(Activity activity, DatabaseHelper dbHelper, SettingsStore settings, long employeeId, int slotCount, int year, int month, int day, int rowCount) {
        ArrayList<LayoutBar> bars = new ArrayList<>();
        ArrayList recordEntries = AppointmentColorMapper.loadEntries(activity, dbHelper);
        HashMap subColumns = new HashMap();
        // Each slot starts with no entries, a count of 0 and an empty list of used sub-column
        // indexes.
        ColumnInfo[] arrayOfColumnInfo = new ColumnInfo[slotCount];
        for (int b1 = 0; b1 < slotCount; b1++) {
            ColumnInfo columnInfo = new ColumnInfo();
            arrayOfColumnInfo[b1] = columnInfo;
            columnInfo.entryCount = 0;
            columnInfo.columnCount = 0;
            columnInfo.offset = 0;
            columnInfo.usedColumns = new ArrayList<>();
        }
        // Same default of 30 and the same swallowed parse failure as in createSlots.
        int interval = 30;
        try {
            interval = Integer.parseInt(settings.getSetting(activity.getString(R.string.db_table_settings_column_value_schedulerintervall)));
        } catch (Exception exception) {}
        int startHour = RefreshHelper.getStartHour();
        String table = activity.getString(R.string.db_table_dates);
        String[] arrayOfString = { "_id",
                activity.getString(R.string.db_table_dates_column_daterepeartsstartyear),
                activity.getString(R.string.db_table_dates_column_daterepeartsstartmonth),
                activity.getString(R.string.db_table_dates_column_daterepeartsstartday),
                activity.getString(R.string.db_table_dates_column_hourstart),
                activity.getString(R.string.db_table_dates_column_minstart),
                activity.getString(R.string.db_table_dates_column_gethourafter_visit_hour),
                activity.getString(R.string.db_table_dates_column_gethourafter_visit_min),
                activity.getString(R.string.db_table_dates_column_service),
                activity.getString(R.string.db_table_dates_column_businessaction),
                activity.getString(R.string.db_table_dates_column_employee),
                activity.getString(R.string.db_table_dates_column_ceo),
                activity.getString(R.string.db_table_dates_column_notes),
                activity.getString(R.string.db_table_dates_column_ordered_online),
                activity.getString(R.string.db_table_dates_column_customer),
                activity.getString(R.string.db_table_dates_column_notes2) };
        String selection = activity.getString(R.string.db_table_dates_column_employee) + " = ? AND " + activity.getString(R.string.db_table_dates_column_ceo) + " <> ? AND " + activity.getString(R.string.db_table_dates_column_daterepeartsstartyear) + " = ? AND " + activity.getString(R.string.db_table_dates_column_daterepeartsstartmonth) + " = ? AND " + activity.getString(R.string.db_table_dates_column_daterepeartsstartday) + " = ?";
        String orderBy = activity.getString(R.string.db_table_dates_column_hourstart) + " ASC," + activity.getString(R.string.db_table_dates_column_minstart) + " ASC," + activity.getString(R.string.db_table_dates_column_businessaction) + " DESC";
        String[] strArray = { "" + employeeId, "" + activity.getResources().getInteger(R.integer.bookingType_visit), "" + year, "" + month, "" + day };
        Cursor cursor = dbHelper.getReadableDatabase().query(table, arrayOfString, selection, strArray, null, null, orderBy, null);
        int rows = 0;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                rows++;
                int entryYear = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_daterepeartsstartyear)));
                int entryMonth = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_daterepeartsstartmonth)));
                int entryDay = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_daterepeartsstartday)));
                int hour = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_hourstart)));
                int minute = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_minstart)));
                int duration = TimeFormatter.durationMinutes(hour, minute, cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_gethourafter_visit_hour))), cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_gethourafter_visit_min))));
                long serviceId = cursor.getLong(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_service)));
                // The colour id comes from the businessenemy column of the service row; that value
                // must be present, because getAsInteger returning null fails when unboxed into
                // int.
                ContentValues localContentValues = RowQueries.loadRowValues(activity, serviceId);
                String label = DurationFormatter.loadText(cursor.getLong(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_notes2))), activity, dbHelper);
                int colorId = localContentValues.getAsInteger(activity.getString(R.string.db_employees_column_businessenemy));
                AppointmentColorMapper.getColorResource(activity, colorId);
                // customer_note becomes the customername value of the first entry whose row id
                // equals the service id, or stays "" when none matches.
                Iterator iterator = recordEntries.iterator();
                String customer_note = "";
                while (iterator.hasNext()) {
                    RecordEntry entry = (RecordEntry) iterator.next();
                    if (entry.getRowId() == serviceId) {
                        customer_note = entry.getValues().getAsString(activity.getString(R.string.db_table_customers_column_customername));
                        break;
                    }
                }
                // In send_name_customer mode: notes, then contact names, then customer_note. In
                // send_name_employee mode: contact names, then customer_note. In send_no_name mode
                // the notes2 text is kept when non-empty. Any other mode, or an empty notes2 text,
                // falls back to customer_note.
                int textMode = Integer.parseInt(settings.getSetting(activity.getString(R.string.db_table_settings_column_value_nofactiontext)));
                if (textMode == activity.getResources().getInteger(R.integer.send_name_customer)) {
                    label = cursor.getString(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_notes)));
                    if (label.length() == 0)
                        label = buildContactNames(activity, dbHelper, cursor.getString(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_customer))));
                    if (label.length() == 0)
                        label = customer_note;
                } else if (textMode == activity.getResources().getInteger(R.integer.send_name_employee)) {
                    label = buildContactNames(activity, dbHelper, cursor.getString(cursor.getColumnIndex(activity.getString(R.string.db_table_dates_column_customer))));
                    if (label.length() == 0)
                        label = customer_note;
                } else if (textMode != activity.getResources().getInteger(R.integer.send_no_name) || label.isEmpty()) {
                    label = customer_note;
                }
                if (label == null)
                    label = "";
                // Labels over 12 characters become their first 10 plus "...", so a 15-character
                // label turns into 13 characters; labels of 11 or 12 stay whole.
                if (label.length() > 12)
                    label = label.substring(0, 10) + "...";
                // Rounds up to whole slots, with a minimum of 1: 45 minutes at interval 30 give 2,
                // exactly 30 gives 1, and 10 gives 1.
                int durationSlots = (duration > interval) ? ((duration + interval - 1) / interval) : 1;
                int startTime = hour * 60 + minute;
                int slotTime = startHour * 60;
                int firstSlot = 0;
                // Rounds the start up to the next slot boundary. Example: grid start 8:00 (480),
                // interval 30 and start 9:10 (550): slotTime goes 510, 540, 570, so firstSlot is 3
                // and the walk below starts at 570. A booking that ends before that boundary never
                // enters the loop and keeps sub-column 0.
                while (slotTime < startTime) {
                    slotTime += interval;
                    firstSlot++;
                }
                int endTime = startTime + duration;
                int step = 0;
                boolean freeFound = false;
                int subColumn = 0;
                // Visits each slot from firstSlot whose start is before the booking's end, marks
                // the chosen sub-column as used there and counts the entry.
                for (; slotTime < endTime; slotTime += interval) {
                    int slot = firstSlot + step;
                    if (step == 0) {
                        // reuse the first sub-column that is not occupied in the starting slot
                        int candidate = 0;
                        // The lowest index below the slot's columnCount that is not in usedColumns
                        // wins; with none free, the booking opens a new index equal to
                        // columnCount. The choice is made in the first slot only and kept for the
                        // rest of the booking.
                        while (candidate < arrayOfColumnInfo[slot].columnCount) {
                            if (arrayOfColumnInfo[slot].usedColumns.contains(candidate)) {
                                candidate++;
                                continue;
                            }
                            subColumn = candidate;
                            freeFound = true;
                            break;
                        }
                        if (!freeFound)
                            subColumn = arrayOfColumnInfo[slot].columnCount;
                    }
                    // With a new index the slot's count becomes subColumn + 1; with a reused one
                    // it grows by one. Example: a slot with count 2 and used {0, 1} gets index 2
                    // and count 3.
                    if (!freeFound) {
                        arrayOfColumnInfo[slot].columnCount = subColumn + 1;
                    } else {
                        arrayOfColumnInfo[slot].columnCount++;
                    }
                    arrayOfColumnInfo[slot].usedColumns.add(Integer.valueOf(subColumn));
                    arrayOfColumnInfo[slot].entryCount++;
                    step++;
                }
                if (!subColumns.containsKey(subColumn)) {
                    RelativeLayout relativeLayout1 = new RelativeLayout(activity);
                    relativeLayout1.setContentDescription("daySubCol" + subColumn);
                    subColumns.put(Integer.valueOf(subColumn), relativeLayout1);
                }
                Calendar calendar1 = Calendar.getInstance();
                calendar1.set(1, entryYear);
                calendar1.set(2, entryMonth);
                calendar1.set(5, entryDay);
                calendar1.set(11, 0);
                calendar1.set(12, 0);
                calendar1.set(13, 1);
                // Each bar carries the booking's date as millis at 00:00:01 of that day, plus its
                // label, sub-column, first slot, colour id and slot count.
                bars.add(new LayoutBar(calendar1.getTimeInMillis(), label, subColumn, firstSlot, colorId, durationSlots));
            } while (cursor.moveToNext());
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        if (subColumns.size() == 0) {
            RelativeLayout relativeLayout = new RelativeLayout(activity);
            subColumns.put(Integer.valueOf(0), relativeLayout);
        }
        // Callers must handle null, which stands for a day with no matching rows.
        if (rows == 0)
            return null;
        return bars;
    }


    /**
     * Rebuilds the scheduler for dayCount days starting at year, month, day. Data loading and view
     * construction run on the calling thread, while every change to the on-screen containers is
     * posted to handler in this order: clear both containers, size the header area, then for each
     * day add its header and body columns, each followed by a header-cell sizing pass. An
     * employeeFilter of -1 shows all employees; any other value shows only the employee with that
     * row id.
     */
    public static void renderWeekView(Activity activity, DatabaseHelper dbHelper, SettingsStore settings, Handler handler, int year, int month, int day, int rowCount, long employeeFilter) {
        float zoom = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getFloat(activity.getString(R.string.save_scheduler_view_preference_zoomscalefactor), 1.0F);
        // Cleared before any createSlots call appends, so header sizing never sees widths from an
        // earlier render.
        columnWidths.clear();
        columnWidthCount = 0;
        int dayCount = getIntSetting(activity, settings);
        // Outside 1 to 32 the method returns before touching any view; only the width list has
        // been cleared by then.
        if (dayCount < 1 || dayCount > 32)
            return;
        // The service backgrounds and names feed createSlots, the employee list defines the
        // columns, and occurrences covers the whole shown range, so one query serves every day.
        HashMap backgrounds = AppointmentColorMapper.getColorMap(activity, dbHelper);
        HashMap names = AppointmentColorMapper.loadNames(activity, dbHelper);
        ArrayList employees = AbsenceLoader.loadAll(activity, dbHelper);
        Calendar calendar1 = Calendar.getInstance();
        // Today's date is read before the calendar moves; it drives the today colour of the
        // week-day buttons.
        int todayYear = calendar1.get(1);
        int todayMonth = calendar1.get(2);
        int todayDay = calendar1.get(5);
        calendar1.set(1, year);
        calendar1.set(2, month);
        calendar1.set(5, day);
        calendar1.set(11, 0);
        calendar1.set(12, 0);
        // Calendar fields 1, 2, 5, 11, 12 and 13 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY,
        // MINUTE and SECOND, so the start is 00:00:01 of the given day.
        calendar1.set(13, 1);
        long rangeStart = calendar1.getTimeInMillis();
        // Adding dayCount days gives the range end, and subtracting them again leaves calendar1
        // back on the start day for the day loop.
        calendar1.add(5, dayCount);
        long rangeEnd = calendar1.getTimeInMillis();
        calendar1.add(5, dayCount * -1);
        ArrayList occurrences = EventRepository.getOccurrencesInRange(-9999L, rangeStart, rangeEnd, activity, dbHelper);
        ArrayList workTimes = BlockRepository.loadTimes(-9999L, activity, dbHelper);
        LinearLayout headerRows = (LinearLayout) activity.findViewById(R.id.day_scrollcontainer_rows);
        LinearLayout dayColumns = (LinearLayout) activity.findViewById(R.id.day_scrollcontainer);
        // Posted first, and the handler runs posts in order, so these clears run before any view
        // added later in this method.
        handler.post(new Runnable() {
            public void run() {
                dayColumns.removeAllViews();
                headerRows.removeAllViews();
            }
        });
        // Scaled width and margin of one booking sub-column, used below to size the placeholder
        // columns of non-work days.
        int containerWidth = (int) (activity.getResources().getDimensionPixelSize(R.dimen.day_layout_container_width) / zoom);
        int containerMargin = (int) (activity.getResources().getDimensionPixelSize(R.dimen.lll_margin) / zoom);
        // A comma-separated list of numbers. When it holds no digit at all, every day is treated
        // as outside the work days.
        String workDays = settings.getSetting(activity.getString(R.string.save_scheduler_view_preference_workdays));
        int labelHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.week_day_label_height) / zoom);
        // Initial header cell size of 120 px by the scaled label height; the posted sizing pass
        // later replaces it with the measured column widths.
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(120, labelHeight);
        cellParams.setMargins(0, (int) (activity.getResources().getDimensionPixelSize(R.dimen.day_layout_divider_margin) / zoom), 0, (int) (
                activity.getResources().getDimensionPixelSize(R.dimen.day_layout_divider_margin) / zoom));
        // Sizes the header container and the resource scroll area from the label heights. Above
        // zoom 1 the label height is divided by 0.75 * zoom, so zoom 2 gives two thirds of the
        // unscaled height. The padding set first is then overwritten with the lll_padding values.
        handler.post(new Runnable() {
            public void run() {
                int padding = (int) (activity.getResources().getDimensionPixelSize(R.dimen.day_layout_container_padding) * 0.6F / zoom);
                int headerLabelHeight = activity.getResources().getDimensionPixelSize(R.dimen.week_day_label_height);
                if (zoom > 1.0F)
                    headerLabelHeight = (int) (headerLabelHeight / (zoom * 0.75F));
                activity.findViewById(R.id.day_header_container).setPadding(padding, padding, padding, padding);
                (activity.findViewById(R.id.day_header_container)).getLayoutParams().height = cellParams.height + headerLabelHeight + activity.getResources().getDimensionPixelSize(R.dimen.day_layout_divider_margin);
                ((LinearLayout.LayoutParams) (activity.findViewById(R.id.day_header_container)).getLayoutParams()).topMargin = activity.getResources().getDimensionPixelSize(R.dimen.day_layout_divider_margin);
                (activity.findViewById(R.id.day_resource_scrollcontainer)).getLayoutParams().height = headerLabelHeight + cellParams.height + (int) (activity.getResources().getDimensionPixelSize(R.dimen.gapsize_padding) * 3 / zoom);
                (activity.findViewById(R.id.day_header_container)).setPadding((int) (activity.getResources().getDimensionPixelSize(R.dimen.lll_padding) / zoom), (int) (
                        activity.getResources().getDimensionPixelSize(R.dimen.lll_padding) / zoom), (int) (
                        activity.getResources().getDimensionPixelSize(R.dimen.lll_padding) / zoom), (int) (
                        activity.getResources().getDimensionPixelSize(R.dimen.lll_padding) / zoom));
            }
        });
        // The counter, the start day and selected id -1 are reset before any column is built, so a
        // selection from an earlier render does not carry over.
        buttonCounter = 0;
        setDayState(calendar1.get(1), calendar1.get(2), calendar1.get(5));
        setSelectedId(-1L);
        int dayIndex = 0;
        while (dayIndex < dayCount) {
            boolean workDay = false;
            // An entry of 7 is folded to 0 and every entry is shifted by one so it compares with
            // DAY_OF_WEEK, where Sunday is 1: 7 and 0 both give 1, 1 gives 2, and 6 gives 7. An
            // entry that is not an integer makes parseInt throw.
            if (workDays != null && workDays.matches(".*[0-9].*")) {
                String[] arrayOfString = workDays.split(",");
                for (String dayEntry : arrayOfString) {
                    int weekDayNumber = Integer.parseInt(dayEntry.trim());
                    if (weekDayNumber == 7)
                        weekDayNumber = 0;
                    weekDayNumber++;
                    if (weekDayNumber == calendar1.get(7)) {
                        workDay = true;
                        break;
                    }
                }
            }
            // Each day's header is a vertical stack: the week-day button on top and a horizontal
            // row of per-employee cells below it.
            LinearLayout dayHeader = new LinearLayout(activity);
            ViewGroup.MarginLayoutParams marginLayoutParams1 = new LinearLayout.LayoutParams(-2, -2);
            marginLayoutParams1.setMargins(0, 0, 0, 0);
            dayHeader.setLayoutParams(marginLayoutParams1);
            dayHeader.setOrientation(LinearLayout.VERTICAL);
            dayHeader.setPadding(0, 0, 0, 0);
            LinearLayout employeeRow = new LinearLayout(activity);
            ViewGroup.MarginLayoutParams marginLayoutParams2 = new LinearLayout.LayoutParams(-2, -2);
            marginLayoutParams2.setMargins(0, 0, 0, 0);
            employeeRow.setLayoutParams(marginLayoutParams2);
            employeeRow.setOrientation(LinearLayout.HORIZONTAL);
            employeeRow.setPadding(0, 0, 0, 0);
            // Two-letter day name from the default locale's short weekday name, first letter upper
            // case and second lower case, so an abbreviation "xyz" gives "Xy". %ta reads only the
            // first argument.
            String dayName = String.format(Locale.getDefault(), "%ta", new Object[] { calendar1, calendar1 }).substring(0, 1).toUpperCase();
            if (String.format(Locale.getDefault(), "%ta", new Object[] { calendar1, calendar1 }).length() > 1)
                dayName = dayName + String.format(Locale.getDefault(), "%ta", new Object[] { calendar1, calendar1 }).substring(1, 2).toLowerCase();
            // True only for the current calendar date, which gives the week-day button the
            // selected text colour.
            boolean today = calendar1.get(1) == todayYear && calendar1.get(2) == todayMonth && calendar1.get(5) == todayDay;
            WeekDayButton weekDayButton = new WeekDayButton(activity, calendar1.get(1), calendar1.get(2), calendar1.get(5), calendar1.get(7), workDay, today);
            ThemeUtils.setTextViewAppearance(activity, weekDayButton, R.style.appointments);
            // At zoom 1 the text size is divided by 0.85, which enlarges it; otherwise it is
            // divided by 0.75 * zoom. Example: 30 px become 35 at zoom 1 and 20 at zoom 2.
            weekDayButton.setTextSize(0, (zoom == 1.0F) ? (int) (weekDayButton.getTextSize() / (zoom * 0.85D)) : (int) (weekDayButton.getTextSize() / (zoom * 0.75D)));
            weekDayButton.setGravity(17);
            weekDayButton.setPadding(0, 0, 0, 0);
            // Text is the two-letter name, three spaces, then the day of month and the short month
            // name.
            weekDayButton.setText(dayName + "   " + String.format(Locale.getDefault(), "%te %tb", new Object[] { calendar1, calendar1 }));
            weekDayButton.setSingleLine();
            weekDayButton.setEllipsize(TextUtils.TruncateAt.END);
            weekDayButton.setContentDescription("weekDayBtn" + dayIndex);
            // DAY_OF_WEEK 1, Sunday, gets the first background attribute; every other day gets the
            // second.
            weekDayButton.setBackgroundResource((calendar1.get(7) == 1) ? ThemeUtils.resolveThemeResourceId(activity, R.attr.selectable_week_button1_background) : ThemeUtils.resolveThemeResourceId(activity, R.attr.selectable_week_button2_background));
            weekDayButton.setTextColor(today ? ThemeUtils.resolveThemeColor(activity, R.attr.selectable_week_button_text_color_selected) : ThemeUtils.resolveThemeColor(activity, R.attr.selectable_week_button_text_color));
            // Only days outside the work days get their click listener here; work days get theirs
            // inside the employee loop below, set once per employee column.
            if (!workDay)
                weekDayButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Clicking stores the day as the selected date, updates the date button
                        // and has RefreshHelper rebuild the view from that day with the same day
                        // count and filter.
                        CsAppMl21Activity mainActivity = (CsAppMl21Activity) activity;
                        WeekDayButton clicked = (WeekDayButton) view;
                        mainActivity.setSelectedDate(clicked.year, clicked.month, clicked.day);
                        ((CsAppMl21Activity) activity).updateDateButton();
                        RefreshHelper.refresh((CsAppMl21Activity) activity, dbHelper, settings, handler, clicked.year, clicked.month, clicked.day, dayCount, employeeFilter);
                    }
                });
            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-2, -2);
            headerParams.setMargins(0, 0, 0, 0);
            ViewGroup.MarginLayoutParams marginLayoutParams3 = new LinearLayout.LayoutParams(-2, -2);
            marginLayoutParams3.setMargins(0, 0, 0, 0);
            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -2);
            layoutParams3.height = activity.getResources().getDimensionPixelSize(R.dimen.week_day_label_height);
            if (zoom > 1.0F)
                layoutParams3.height = (int) (layoutParams3.height / (0.75F * zoom));
            layoutParams3.setMargins(0, 0, 0, 0);
            boolean hasCells;
            // Only the first day's cell row starts with a spacer.
            if (dayIndex == 0) {
                addSpacer(activity, employeeRow, true);
                hasCells = true;
            } else {
                hasCells = false;
            }
            // A day outside the work days shows one " - " placeholder cell instead of employee
            // cells; the later setClickable(false) wins, so it takes no clicks.
            if (!workDay) {
                DayCellButton dayCellButton = new DayCellButton(activity, -1L, false);
                ThemeUtils.setTextViewAppearance(activity, dayCellButton, R.style.appointments);
                dayCellButton.setClickable(true);
                dayCellButton.setGravity(17);
                dayCellButton.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.day_layout_appointment_label_padding), 0,
                        activity.getResources().getDimensionPixelSize(R.dimen.day_layout_appointment_label_padding), 0);
                if (zoom > 1.0F)
                    dayCellButton.setTextSize(0, (int) (dayCellButton.getTextSize() / (zoom * 0.75D)));
                dayCellButton.setText(" - ");
                dayCellButton.setTextScaleX(2.0F);
                dayCellButton.setBackgroundResource(ThemeUtils.resolveThemeResourceId(activity, R.attr.selectable_week_button2_background));
                dayCellButton.setClickable(false);
                dayCellButton.setTextColor(activity.getResources().getColor(R.color.my_white));
                dayCellButton.setSingleLine();
                dayCellButton.setEllipsize(TextUtils.TruncateAt.END);
                employeeRow.addView(dayCellButton, cellParams);
                addSpacer(activity, employeeRow, true);
                hasCells = true;
            } else {
                // Uses the same filter and order as the body loop below, and cells are made only
                // when workTimes is non-null, so header cells and body columns line up one to one
                // only in that case.
                for (int index = 0; index < employees.size(); index++) {
                    if (employeeFilter == -1L || employeeFilter == ((RecordEntry) employees.get(index)).getRowId()) {
                        RecordEntry entry = (RecordEntry) employees.get(index);
                        if (workTimes != null) {
                            Iterator iterator = workTimes.iterator();
                            // open stays true when the employee has no row for this weekday; the
                            // first matching row decides, with an order value of 1 meaning open
                            // and any other value closed.
                            boolean open = true;
                            while (iterator.hasNext()) {
                                ContentValues values = (ContentValues) iterator.next();
                                if (entry.getRowId() != values.getAsLong(activity.getString(R.string.db_employeestimemanagemt_column_employeeid)).longValue())
                                    continue;
                                if (calendar1.get(7) == values.getAsInteger(activity.getString(R.string.db_employeestimemanagemt_column_weekday)).intValue()) {
                                    open = 1 == values.getAsInteger(activity.getString(R.string.db_employeestimemanagemt_column_order)).intValue();
                                    break;
                                }
                            }
                            // A matching occurrence on this date disables the cell, whatever the
                            // work-time row says.
                            boolean enabled = EventRepository.containsDate(activity, occurrences, entry.getRowId(), calendar1.get(1), calendar1.get(2), calendar1.get(5)) == true ? false : open;
                            DayCellButton button1 = new DayCellButton(activity, entry.getRowId(), enabled);
                            ThemeUtils.setTextViewAppearance(activity, button1, R.style.appointments);
                            button1.setBackgroundResource(ThemeUtils.resolveThemeResourceId(activity, R.attr.selectable_week_button2_background));
                            button1.setClickable(true);
                            button1.setGravity(17);
                            button1.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.day_layout_appointment_label_padding), 0,
                                    activity.getResources().getDimensionPixelSize(R.dimen.day_layout_appointment_label_padding), 0);
                            if (zoom > 1.0F)
                                button1.setTextSize(0, (int) (button1.getTextSize() / (zoom * 0.75D)));
                            String employeeName = AbsenceLoader.getName(entry.getRowId(), activity, dbHelper);
                            button1.setText(employeeName);
                            // The icon attribute depends on zoom: one for 2 and up, one for 1.5 up
                            // to 2, and the default below 1.5.
                            button1.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.resolveThemeResourceId(activity,
                                    (zoom >= 2.0F) ? R.attr.selectable_week_icon_button_text_2_icon : ((zoom >= 1.5F) ? R.attr.selectable_week_icon_button_text_1_5_icon : R.attr.selectable_week_icon_button_text_icon)), 0, 0, 0);
                            button1.setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.selectable_week_button_text_color));
                            button1.setSingleLine();
                            button1.setEllipsize(TextUtils.TruncateAt.END);
                            employeeRow.addView(button1, cellParams);
                            button1.setDate(calendar1.get(1), calendar1.get(2), calendar1.get(5));
                            // Long press opens the date popup for this employee and date;
                            // returning false leaves the press unconsumed.
                            button1.setOnLongClickListener(new View.OnLongClickListener() {
                                public boolean onLongClick(View view) {
                                    CsAppMl21Activity mainActivity = (CsAppMl21Activity) activity;
                                    DayCellButton pressed = (DayCellButton) view;
                                    mainActivity.showDatePopup(pressed.getYear(), pressed.getMonth(), pressed.getDay(), entry.getRowId(), employeeName, view, activity);
                                    return false;
                                }
                            });
                            addSpacer(activity, employeeRow, true);
                            hasCells = true;
                        }
                    }
                }
            }
            // Only the first day's week-day button gets a left margin, the divider margin over
            // zoom; every button gets an unscaled divider margin on the right.
            if (dayIndex == 0) {
                layoutParams3.leftMargin = (int) (activity.getResources().getDimensionPixelSize(R.dimen.day_layout_divider_margin) / zoom);
            } else {
                layoutParams3.leftMargin = 0;
            }
            layoutParams3.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.day_layout_divider_margin);
            dayHeader.addView(weekDayButton, layoutParams3);
            dayHeader.addView(employeeRow, marginLayoutParams3);
            // Header adds are queued after the earlier clear and in day order, so headers appear
            // left to right.
            handler.post(new Runnable() {
                public void run() {
                    headerRows.addView(dayHeader, headerParams);
                    headerRows.invalidate();
                }
            });
            if (!workDay) {
                // The placeholder body column uses employee id -2, which makes createSlots skip
                // the work-time lookup and shade the whole day.
                EmployeeDayLinearLayout employeeDayColumn = new EmployeeDayLinearLayout(activity, -2L, calendar1.get(1), calendar1.get(2), calendar1.get(5), workDay);
                // On ACTION_DOWN (0) the touch Y is stored in the column's weight field and the
                // hour row is selected. Returning false lets the long-click listener still fire.
                employeeDayColumn.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == 0) {
                            EmployeeDayLinearLayout touched = (EmployeeDayLinearLayout) view;
                            touched.weight = event.getY();
                            DayScheduleRenderer.selectHourAt(activity, touched, event.getY());
                        }
                        return false;
                    }
                });
                employeeDayColumn.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        ((CsAppMl21Activity) activity).showFreePlacePopup(view);
                        return false;
                    }
                });
                int columnCount = createSlots(activity, dbHelper, settings, handler, backgrounds, names, occurrences, workTimes, -2L, employeeDayColumn, calendar1.get(1), calendar1.get(2), calendar1.get(5), calendar1.get(7), R.integer.int_slot_layout, rowCount, hasCells);
                // With no bookings the width is one scaled appointment container; otherwise each
                // sub-column takes the scaled container width plus margin. The divider size and
                // two column margins are added on top. Example: a 200 px container, 10 px margin
                // and 2 sub-columns give 420 px plus those extras.
                int slotsWidth = (int) (activity.getResources().getDimensionPixelSize(R.dimen.day_layout_appointment_container_width) / zoom);
                if (columnCount > 0)
                    slotsWidth = (containerWidth + containerMargin) * columnCount;
                int columnWidth = slotsWidth + activity.getResources().getDimensionPixelSize(R.dimen.day_layout_divider_size)
                        + activity.getResources().getDimensionPixelSize(R.dimen.day_layout_column_margin) * 2;
                LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(columnWidth, -1);
                // Added after createSlots, so this spacer is the last child, to the right of the
                // sub-columns.
                addSpacer(activity, employeeDayColumn, true);
                handler.post(new Runnable() {
                    public void run() {
                        dayColumns.addView(employeeDayColumn, columnParams);
                    }
                });
            } else {
                for (int index = 0; index < employees.size(); index++) {
                    if (employeeFilter == -1L || employeeFilter == ((RecordEntry) employees.get(index)).getRowId()) {
                        RecordEntry entry = (RecordEntry) employees.get(index);
                        // Each filtered employee gets a body column for this day, in employee-list
                        // order.
                        EmployeeDayLinearLayout dayColumn2 = new EmployeeDayLinearLayout(activity, entry.getRowId(), calendar1.get(1), calendar1.get(2), calendar1.get(5), workDay);
                        dayColumn2.setBackgroundColor(activity.getResources().getColor(R.color.bgcolor_light));
                        // Only the employee at list index 0 gets highlighted divider colouring;
                        // under an employee filter the one shown column may have a later index and
                        // then gets the other colouring.
                        boolean first = index == 0;
                        int columnCount = createSlots(activity, dbHelper, settings, handler, backgrounds, names, occurrences, workTimes, entry.getRowId(), dayColumn2, calendar1.get(1), calendar1.get(2), calendar1.get(5), calendar1.get(7), R.integer.int_slot_layout, rowCount, first);
                        handler.post(new Runnable() {
                            public void run() {
                                dayColumns.addView(dayColumn2);
                                dayColumns.invalidate();
                            }
                        });
                        // Only an empty day gets a fixed width here; a booked day keeps the
                        // wrap-content width that createSlots set.
                        if (columnCount == 0) {
                            int columnWidth = (int) (activity.getResources().getDimensionPixelSize(R.dimen.day_layout_appointment_container_width) / zoom)
                                    + activity.getResources().getDimensionPixelSize(R.dimen.day_layout_divider_size)
                                    + activity.getResources().getDimensionPixelSize(R.dimen.day_layout_column_margin) * 2;
                            LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(columnWidth, -1);
                            handler.post(new Runnable() {
                                public void run() {
                                    dayColumn2.setLayoutParams(columnParams);
                                }
                            });
                        }
                        // sizes the employee header cells to the measured day column widths
                        handler.post(new Runnable() {
                            public void run() {
                                // Cells get widths by position: the k-th DayCellButton across all
                                // headers, placeholder cells included, gets the k-th recorded
                                // width, so header cells and createSlots calls must come in the
                                // same order and number. This pass is posted once per employee
                                // column, re-walks every header each time, and assigns nothing
                                // past the last recorded width.
                                int widthIndex = 0;
                                for (int i = 0; i < headerRows.getChildCount(); i++) {
                                    if (headerRows.getChildAt(i) instanceof LinearLayout) {
                                        LinearLayout header = (LinearLayout) headerRows.getChildAt(i);
                                        for (int k = 0; k < header.getChildCount(); k++) {
                                            if (header.getChildAt(k) instanceof LinearLayout) {
                                                LinearLayout row = (LinearLayout) header.getChildAt(k);
                                                for (int m = 0; m < row.getChildCount(); m++) {
                                                    if (row.getChildAt(m) instanceof DayCellButton) {
                                                        View cell = row.getChildAt(m);
                                                        if (widthIndex >= columnWidths.size())
                                                            break;
                                                        // Height is the label height plus one divider
                                                        // margin, scaled by zoom, with an unscaled divider
                                                        // margin on top.
                                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(((Integer) columnWidths.get(widthIndex)).intValue(),
                                                                (int) ((activity.getResources().getDimensionPixelSize(R.dimen.week_day_label_height)
                                                                        + activity.getResources().getDimensionPixelSize(R.dimen.day_layout_divider_margin)) / zoom));
                                                        layoutParams.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.day_layout_divider_margin);
                                                        cell.setLayoutParams(layoutParams);
                                                        widthIndex++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
                        // The week-day button's listeners are set again for each employee column;
                        // each set replaces the previous one, so the one from the last filtered
                        // employee stays.
                        if (workDay) {
                            weekDayButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    // A click first restores the normal text colour of every
                                    // work-day button, the Sunday colour when weekDay is 1. It
                                    // reads child 0 of each header stack, which is that day's
                                    // week-day button.
                                    for (int i = 0; i < headerRows.getChildCount(); i++) {
                                        View child = headerRows.getChildAt(i) instanceof LinearLayout ? ((LinearLayout) headerRows.getChildAt(i)).getChildAt(0) : headerRows.getChildAt(i);
                                        if (child instanceof WeekDayButton && ((WeekDayButton) child).workDay) {
                                            ((Button) child).setTextColor(activity.getResources().getColor(
                                                    ((WeekDayButton) child).weekDay == 1 ? R.color.my_sunday_text : R.color.my_weekday_text));
                                        }
                                    }
                                    WeekDayButton clicked = (WeekDayButton) view;
                                    // Among fixed day columns, those with the clicked date are
                                    // selected and the rest reset; then the date is stored and
                                    // RefreshHelper rebuilds the view from the clicked day.
                                    for (int i = 0; i < dayColumns.getChildCount(); i++) {
                                        if (dayColumns.getChildAt(i) instanceof EmployeeDayLinearLayout && ((EmployeeDayLinearLayout) dayColumns.getChildAt(i)).isFixed()) {
                                            EmployeeDayLinearLayout employeeDayLinearLayout = (EmployeeDayLinearLayout) dayColumns.getChildAt(i);
                                            if (employeeDayLinearLayout.year == clicked.year && employeeDayLinearLayout.month == clicked.month && employeeDayLinearLayout.day == clicked.day) {
                                                employeeDayLinearLayout.select();
                                            } else {
                                                employeeDayLinearLayout.reset();
                                            }
                                        }
                                    }
                                    clicked.setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.selectable_week_button_text_color));
                                    ((CsAppMl21Activity) activity).setSelectedDate(clicked.year, clicked.month, clicked.day);
                                    ((CsAppMl21Activity) activity).updateDateButton();
                                    RefreshHelper.refresh((CsAppMl21Activity) activity, dbHelper, settings, handler, clicked.year, clicked.month, clicked.day, dayCount, employeeFilter);
                                }
                            });
                            // Long press opens the date popup with employee id -1 and an empty
                            // name instead of a single employee's.
                            weekDayButton.setOnLongClickListener(new View.OnLongClickListener() {
                                public boolean onLongClick(View view) {
                                    WeekDayButton pressed = (WeekDayButton) view;
                                    ((CsAppMl21Activity) activity).showDatePopup(pressed.year, pressed.month, pressed.day, -1L, "", view, activity);
                                    return false;
                                }
                            });
                            // ACTION_DOWN selects the touched hour row as in the placeholder
                            // column, and ACTION_UP (1) returns the hour buttons to unselected, so
                            // the highlight lasts only while the finger is down. Returning false
                            // keeps the long-click listener working.
                            dayColumn2.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch(View view, MotionEvent event) {
                                    if (event.getAction() == 0) {
                                        EmployeeDayLinearLayout touched = (EmployeeDayLinearLayout) view;
                                        touched.weight = event.getY();
                                        DayScheduleRenderer.selectHourAt(activity, touched, event.getY());
                                    } else if (event.getAction() == 1) {
                                        DayScheduleRenderer.resetButtonStyles(activity);
                                    }
                                    return false;
                                }
                            });
                            // Long press opens the free-place popup for this column; returning
                            // false leaves the press unconsumed.
                            dayColumn2.setOnLongClickListener(new View.OnLongClickListener() {
                                public boolean onLongClick(View view) {
                                    ((CsAppMl21Activity) activity).showFreePlacePopup(view);
                                    LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.day_hours_container);
                                    Calendar calendar = Calendar.getInstance();
                                    EmployeeDayLinearLayout pressed = (EmployeeDayLinearLayout) view;
                                    calendar.set(1, pressed.year);
                                    calendar.set(1, pressed.month);
                                    calendar.set(1, pressed.day);
                                    calendar.set(11, 1);
                                    return false;
                                }
                            });
                        }
                    }
                }
            }
            dayIndex++;
            // Moves to the next date; Calendar rolls the month and year over, so a range may cross
            // a month end.
            calendar1.add(5, 1);
        }
    }

    /**
     * Always a new DayState object, so a reference taken earlier keeps its old date.
     */
    private static void setDayState(int year, int month, int day) {
        dayState = new DayState(year, month, day);
    }

    private static void setSelectedId(long id) {
        selectedId = id;
    }
}
