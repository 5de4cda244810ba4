package gmin.app.reservations.ts.free;

import app.ui.DatabaseHelper;
import app.ui.SettingsStore;
import app.ui.ThemeUtils;
import app.ui.TimeFormatter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import widget.HourSlotButton;

import java.util.ArrayList;

/**
 * Redraws the main screen's schedule: the hour column (one HourSlotButton per grid row, from the
 * work start to the work end in steps of the scheduler interval), then the header and the day
 * columns through DayScheduleRenderer.renderWeekView. The grid's first hour and row count stay
 * here, static, for the renderer and the reports to read.
 */
public abstract class RefreshHelper {
    static int startHour = 0;
    static int hourCount = 0;

    public static int getStartHour() {
        return startHour;
    }

    // Rows of the grid, one per scheduler interval.
    public static int getHourCount() {
        return hourCount;
    }

    public static void refresh(final Activity activity, DatabaseHelper dbHelper, SettingsStore settings, Handler handler,
                               int year, int month, int day, int dayCount, long employeeFilter) {
        // Work hours are stored as "H:MM"; the grid starts on the start's full hour and ends on
        // the hour that holds the end. For example 09:30..17:15 gives 9..18.
        int endHour;
        try {
            startHour = Integer.parseInt(settings.getSetting(activity.getString(R.string.kv_key_start_time)).split(":")[0].trim());
            String[] end = settings.getSetting(activity.getString(R.string.kv_key_end_time)).split(":");
            endHour = Integer.parseInt(end[0].trim());
            if (end.length > 1 && Integer.parseInt(end[1].trim()) > 0)
                endHour++;
        } catch (Exception exception) {
            startHour = 0;
            endHour = 24;
        }
        if (startHour < 0 || startHour > 23)
            startHour = 0;
        if (endHour <= startHour || endHour > 24)
            endHour = 24;
        // The same fallback as DayScheduleRenderer.createSlots, so rows and appointments agree.
        int interval = 30;
        try {
            interval = Integer.parseInt(settings.getSetting(activity.getString(R.string.db_table_settings_column_value_schedulerintervall)));
        } catch (Exception exception) {}
        if (interval < 1)
            interval = 30;
        hourCount = (endHour - startHour) * 60 / interval;

        float zoom = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getFloat(activity.getString(R.string.save_scheduler_view_preference_zoomscalefactor), 1.0F);
        int rowHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.day_grid_label_height) / zoom);
        // Child i of day_hours_container is grid row i: DayScheduleRenderer.selectHourAt matches
        // the touched row by child index.
        final ArrayList<HourSlotButton> slots = new ArrayList<HourSlotButton>();
        for (int row = 0; row < hourCount; row++) {
            int minutes = startHour * 60 + row * interval;
            HourSlotButton slot = new HourSlotButton(activity, minutes / 60, minutes % 60);
            slot.setText(TimeFormatter.formatTime(activity, minutes / 60, minutes % 60));
            slot.setBackgroundResource(R.drawable.button_selectable_hour_background);
            slot.setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.hours_text));
            slot.setPadding(0, 0, 0, 0);
            slot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ((CsAppMl21Activity) activity).selectHourSlot(view);
                }
            });
            slot.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    ((CsAppMl21Activity) activity).showHourPopup(view);
                    return true;
                }
            });
            slots.add(slot);
        }
        final LinearLayout hours = (LinearLayout) activity.findViewById(R.id.day_hours_container);
        final LinearLayout.LayoutParams slotParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
        handler.post(new Runnable() {
            public void run() {
                hours.removeAllViews();
                for (HourSlotButton slot : slots)
                    hours.addView(slot, slotParams);
            }
        });
        // The header row scrolls sideways together with the day columns.
        final SyncedHorizontalScrollView grid = (SyncedHorizontalScrollView) activity.findViewById(R.id.hsScrPanel);
        final SyncedHorizontalScrollView header = (SyncedHorizontalScrollView) activity.findViewById(R.id.day_resource_scrollcontainer);
        grid.setScrollListener(new OnScrollListener() {
            public void onScroll(View source, int l, int t, int oldl, int oldt) {
                header.scrollTo(l, 0);
            }
        });
        header.setScrollListener(new OnScrollListener() {
            public void onScroll(View source, int l, int t, int oldl, int oldt) {
                grid.scrollTo(l, 0);
            }
        });
        // The date button follows every redraw, also after a result moved the date.
        ((CsAppMl21Activity) activity).updateDateButton();
        DayScheduleRenderer.renderWeekView(activity, dbHelper, settings, handler, year, month, day, hourCount, employeeFilter);
    }
}
