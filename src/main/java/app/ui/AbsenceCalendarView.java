/*
 * Builds the employee absences screen as a grid: one name button per record from
 * AbsenceLoader.loadAll down the side, one row of day cells per record across `days` days, and a
 * matching header column per day. drawAbsenceCalendar and drawWeekColumns read the same work-days
 * setting and step a Calendar copy one day at a time from inCal, so the cells line up with the
 * header columns when both get the same inCal and days. Both build views on the calling thread but
 * make every change to the on-screen layouts through handler.post. Those changes run in posting
 * order on the handler's thread: layouts are cleared first and filled after. fillDayCell fills one
 * header column with its date and weekday text.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.ts.free.EditAbsenceAct;
import gmin.app.reservations.ts.free.EmployeeAbsencesAct;
import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Draws the absence grid and the day header columns in the employee absences view.
 */
public abstract class AbsenceCalendarView {

    /**
     * Draws the name column and the cell grid. From inCal's day, for `days` days, each row marks
     * three kinds of day: work days without an entry (tap to create one for that date), work days
     * with an entry (tap to edit it) and non-work days (no tap action). A record's occurrences for
     * the whole window are fetched once, before its row is built.
     */
    public static void drawAbsenceCalendar(final Activity activity, DatabaseHelper dbh, SettingsStore settings, Handler handler, final Calendar inCal, int days) {

        // c is a private copy, so inCal is never moved. First it sets the query window from
        // 00:01:00 on inCal's day to 23:59:00 on the day `days` days later; for example, inCal on
        // the 10th with days 7 gives the 10th 00:01 to the 17th 23:59.
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(inCal.getTimeInMillis());
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        long startTimeTmp = c.getTimeInMillis();
        c.add(Calendar.DATE, days);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.HOUR_OF_DAY, 23);
        long endTimeTmp = c.getTimeInMillis();
        // Rewinds c to 00:01 of the start day; each row below rewinds it again, to inCal's own
        // time.
        c.setTimeInMillis(inCal.getTimeInMillis());
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);

        // The working days, a comma-separated list of day numbers (1 = Monday to 7 = Sunday). Null,
        // or a value without any digit, matches no day.
        String workDays = settings.getSetting(activity.getString(R.string.work_days));

        // halfGap and gap read the same dimension. A cell's right margin therefore equals the
        // spacing below each row and each name button, and it matches the header column margin in
        // drawWeekColumns.
        int dayWidth = activity.getResources().getDimensionPixelSize(R.dimen.calendar_scroll_day_width);
        int halfGap = activity.getResources().getDimensionPixelSize(R.dimen.table_payout);
        int buttonHeight = activity.getResources().getDimensionPixelSize(R.dimen.calendar_button_height);
        int buttonWidth = activity.getResources().getDimensionPixelSize(R.dimen.absence_name_width);
        int gap = activity.getResources().getDimensionPixelSize(R.dimen.table_payout);
        // Name buttons fill the column width and rows wrap their cells. Every cell is dayWidth
        // wide, the same width drawWeekColumns gives each header column.
        final LinearLayout.LayoutParams lpButtons = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        lpButtons.setMargins(0, 0, 0, gap);
        final LinearLayout.LayoutParams lpLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, buttonHeight);
        lpLayout.setMargins(0, 0, 0, gap);
        lpLayout.leftMargin = 0;
        lpLayout.rightMargin = 0;
        final LinearLayout.LayoutParams lpButtonsBlock = new LinearLayout.LayoutParams(dayWidth, buttonHeight);
        lpButtonsBlock.rightMargin = halfGap;
        lpButtonsBlock.leftMargin = 0;

        // Posted first, so both layouts are emptied before any of the adds posted below run. The
        // header width set here is replaced later by the measured width of the name list.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((Button) activity.findViewById(R.id.employee_absences_layout_absences)).setWidth(buttonWidth + gap*2);
                ((LinearLayout) activity.findViewById(R.id.employee_absences_list_layout)).removeAllViews();
                ((LinearLayout) activity.findViewById(R.id.employee_absence_list)).removeAllViews();
            }
        });

        ArrayList<RecordEntry> absences = AbsenceLoader.loadAll(activity, dbh);

        // One name button per record, showing the record's name with the theme's absence icon on
        // its left, on a single line that is cut with an ellipsis at the end.
        for (int i = 0; i < absences.size(); i++) {
            // Captured per iteration, so each click listener keeps its own record id.
            final long id = absences.get(i).getRowId();

            final Button button = new Button(activity);
            ThemeUtils.setTextViewAppearance(activity, button, R.style.TextCalendar);
            button.setBackgroundResource(ThemeUtils.resolveThemeResourceId(activity, R.attr.calendar_day_week));
            button.setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.available_text));
            button.setSingleLine();
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.calendar_row_pad), 0, activity.getResources().getDimensionPixelSize(R.dimen.calendar_row_pad2), 0);

            String name = absences.get(i).getValues().getAsString(activity.getString(R.string.table_absences_name));
            int iconResource = ThemeUtils.resolveThemeResourceId(activity, R.attr.absence);
            button.setCompoundDrawablesWithIntrinsicBounds(iconResource, 0, 0, 0);
            button.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(R.dimen.calendar_row_pad2));
            button.setMaxEms(12);
            button.setText(name);
            // Opens EditAbsenceAct with "ei" set to the record id and "ai" set to -1. The request
            // code comes from resources and is what the activity gets back in onActivityResult.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, EditAbsenceAct.class);
                    intent.putExtra("ei", id);
                    intent.putExtra("ai", -1);
                    activity.startActivityForResult(intent, activity.getResources().getInteger(R.integer.request_mng_absence));
                }
            });
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.employee_absences_list_layout)).addView(button, lpButtons);
                }
            });
        }

        // Posted after every name-button add, so the list already holds all its buttons when
        // measured. The UNSPECIFIED specs let it report its natural width, which then becomes the
        // header button's width so the header spans the name column.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int width = View.MeasureSpec.makeMeasureSpec(activity.findViewById(R.id.employee_absences_list_layout).getWidth(), View.MeasureSpec.UNSPECIFIED);
                int height = View.MeasureSpec.makeMeasureSpec(activity.findViewById(R.id.employee_absences_list_layout).getHeight(), View.MeasureSpec.UNSPECIFIED);
                activity.findViewById(R.id.employee_absences_list_layout).measure(width, height);
                activity.findViewById(R.id.employee_absences_layout_absences).getLayoutParams().width = activity.findViewById(R.id.employee_absences_list_layout).getMeasuredWidth();
            }
        });

        // Counts entry cells across all rows, so each one gets a distinct content description
        // ("as_0", "as_1" and so on) in row-then-day order.
        int asdc = 0;
        for (int cc = 0; cc < absences.size(); cc++) {

            final long bookingId = absences.get(cc).getRowId();
            // Each returned ContentValues is read below through the keys "y", "m", "d" and "_id".
            // Because "m" is compared with Calendar.MONTH, it must use the same zero-based months.
            ArrayList<ContentValues> list = EventRepository.getOccurrencesInRange(bookingId, startTimeTmp, endTimeTmp, activity, dbh);

            final LinearLayout ll = new LinearLayout(activity);
            ll.setOrientation(LinearLayout.HORIZONTAL);

            // Restarts at inCal for each row, so every row covers the same days.
            c.setTimeInMillis(inCal.getTimeInMillis());

            for (int i = 0; i < days; i++) {
                // Maps each comma-separated day number to Calendar.DAY_OF_WEEK: 7 becomes 0, then
                // every number is raised by one. So "7" gives 1 (SUNDAY), "1" gives 2 (MONDAY) and
                // "5" gives 6 (FRIDAY). Each part must parse as an integer once trimmed, or
                // Integer.parseInt throws.
                boolean isWorkDay = false;
                if (workDays != null) {
                    if (workDays.matches(".*[0-9].*")) {
                        String[] workParts = workDays.split(",");
                        for (String part : workParts) {
                            int dayPart = Integer.parseInt(part.trim());
                            if (dayPart == 7) {
                                dayPart = 0;
                            }
                            dayPart += 1;
                            if (dayPart == c.get(Calendar.DAY_OF_WEEK)) {
                                isWorkDay = true;
                                break;
                            }
                        }
                    }
                }
                // The first occurrence whose year, month and day equal c's date marks the cell and
                // supplies the entry id. Each occurrence must carry all three date keys, since a
                // missing one would unbox null.
                boolean hasAbsence = false;
                long absenceId = -1L;
                for (int e = 0; e < list.size(); e++) {
                    if (c.get(Calendar.YEAR) == list.get(e).getAsInteger("y") && c.get(Calendar.MONTH) == list.get(e).getAsInteger("m") && c.get(Calendar.DAY_OF_MONTH) == list.get(e).getAsInteger("d")) {
                        absenceId = list.get(e).getAsLong("_id");
                        hasAbsence = true;
                        break;
                    }
                }

                // The cell kind depends on isWorkDay first, so an entry on a non-work day still
                // draws as a plain non-work cell with no click action.
                final Button bdy = new Button(activity);
                if (isWorkDay == true) {
                    if (hasAbsence == false) {
                        bdy.setBackgroundResource(R.drawable.book);
                        // The date is copied into finals because c keeps moving after this
                        // listener is made.
                        final int year = c.get(Calendar.YEAR);
                        final int month = c.get(Calendar.MONTH);
                        final int day = c.get(Calendar.DAY_OF_MONTH);
                        // Starts a new entry with the same "ei"/"ai" pair as the name button, plus
                        // the tapped date, its month zero-based as in Calendar.
                        bdy.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, EditAbsenceAct.class);
                                intent.putExtra("ei", bookingId);
                                intent.putExtra("ai", -1);
                                intent.putExtra("y", year);
                                intent.putExtra("m", month);
                                intent.putExtra("d", day);
                                activity.startActivityForResult(intent, activity.getResources().getInteger(R.integer.request_mng_absence));
                            }
                        });
                    } else {
                        // For an existing entry, the click passes only "ai", the occurrence id
                        // found above.
                        bdy.setBackgroundResource(R.drawable.calendar_available_book_text);
                        bdy.setContentDescription("as_" + asdc);
                        final long absId = absenceId;
                        bdy.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, EditAbsenceAct.class);
                                intent.putExtra("ai", absId);
                                activity.startActivityForResult(intent, activity.getResources().getInteger(R.integer.request_mng_absence));
                            }
                        });
                        asdc++;
                    }
                } else {
                    bdy.setBackgroundResource(R.drawable.calendar_available_no_book_text);
                }
                // Each cell is added to its own row in posting order, so cells sit left to right
                // by date.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ll.addView(bdy, lpButtonsBlock);
                    }
                });
                // Calendar.add rolls over month and year ends; for example, 31 January plus one
                // day is 1 February.
                c.add(Calendar.DATE, 1);
            }
            // The row is posted after all its cell adds, so rows land in the grid in record order,
            // matching the name column.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.employee_absence_list)).addView(ll, lpLayout);
                }
            });
        }
    }

    /**
     * Rebuilds the header strip: one tappable column per day from inCal for `days` days, each
     * showing a date and a weekday. Tapping calls setDate on the activity, which must be an
     * EmployeeAbsencesAct or the cast fails when the column is clicked.
     */
    public static void drawWeekColumns(final Activity activity, SettingsStore settings, Handler handler, final Calendar inCal, int days) {

        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(inCal.getTimeInMillis());
        int buttonWidth = activity.getResources().getDimensionPixelSize(R.dimen.calendar_scroll_day_width);
        int gap = activity.getResources().getDimensionPixelSize(R.dimen.table_payout);
        // Columns get the day width plus a right margin of the same dimension used between grid
        // cells. The two text lines inside get the same width with no margin.
        final LinearLayout.LayoutParams lpButtonsBlock = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpButtonsBlock.setMargins(0, 0, gap, 0);
        lpButtonsBlock.width = buttonWidth;
        final LinearLayout.LayoutParams lpButtonsBlockTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpButtonsBlockTitle.setMargins(0, 0, 0, 0);
        lpButtonsBlockTitle.width = buttonWidth;
        String workDays = settings.getSetting(activity.getString(R.string.work_days));

        handler.post(new Runnable() {
            @Override
            public void run() {
                ((LinearLayout) activity.findViewById(R.id.employee_absences_columns)).removeAllViews();
            }
        });

        // Same work-day test as in drawAbsenceCalendar; the result is passed on to fillDayCell.
        for (int i = 0; i < days; i++) {
            boolean isWorkDay = false;
            if (workDays != null) {
                if (workDays.matches(".*[0-9].*")) {
                    String[] workParts = workDays.split(",");
                    for (String part : workParts) {
                        int dayPart = Integer.parseInt(part.trim());
                        if (dayPart == 7) {
                            dayPart = 0;
                        }
                        dayPart += 1;
                        if (dayPart == c.get(Calendar.DAY_OF_WEEK)) {
                            isWorkDay = true;
                            break;
                        }
                    }
                }
            }
            // Each column is built and filled on the calling thread; only the add to the visible
            // strip is posted.
            final LinearLayout ll = new LinearLayout(activity);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.calendar_text_pad2), 0, activity.getResources().getDimensionPixelSize(R.dimen.calendar_text_pad2));
            final int year = c.get(Calendar.YEAR);
            final int month = c.get(Calendar.MONTH);
            final int day = c.get(Calendar.DAY_OF_MONTH);
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EmployeeAbsencesAct) activity).setDate(year, month, day);
                }
            });
            fillDayCell(activity, c, lpButtonsBlockTitle, ll, isWorkDay);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.employee_absences_columns)).addView(ll, lpButtonsBlock);
                }
            });
            c.add(Calendar.DATE, 1);
        }
    }

    /**
     * Fills holder with two centred lines: the date on top and the short weekday name below.
     * Sundays get their own background, and today's column gets a different text colour. bc12 is
     * the layout used for both lines.
     */
    private static void fillDayCell(Context context, Calendar cal, LinearLayout.LayoutParams bc12, LinearLayout holder, boolean isWorkDay) {
        final TextView top = new TextView(context);
        ThemeUtils.setTextViewAppearance(context, top, R.style.TextCalendar);
        top.setGravity(Gravity.CENTER);
        final TextView bottom = new TextView(context);
        ThemeUtils.setTextViewAppearance(context, bottom, R.style.TextCalendar);
        bottom.setGravity(Gravity.CENTER);
        Calendar c = Calendar.getInstance();

        // True only when cal falls on the current date, comparing year, month and day against a
        // Calendar freshly set to now.
        boolean ddoy = (cal.get(Calendar.YEAR) == c.get(Calendar.YEAR) && cal.get(Calendar.MONTH) == c.get(Calendar.MONTH) && cal.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH)) ? true : false;

        int weekCalResource = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? R.attr.calendar_day_sunday : R.attr.calendar_day_week;
        holder.setBackgroundResource(ThemeUtils.resolveThemeResourceId(context, weekCalResource));

        int textColor = ddoy ? R.attr.calendar_numerator_available : R.attr.available_text;
        top.setTextColor(ThemeUtils.resolveThemeColor(context, textColor));
        bottom.setTextColor(ThemeUtils.resolveThemeColor(context, textColor));

        // %te is the day of month without padding and %tb the locale's abbreviated month, so 5
        // March prints as "5 Mar" in an English locale.
        top.setText(String.format(Locale.getDefault(), "%te %tb", cal, cal));
        // Every DAY_OF_WEEK value has a case, so bottom always gets a label.
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                bottom.setText(context.getString(R.string.sunday_short));

                break;
            case Calendar.MONDAY:
                bottom.setText(context.getString(R.string.monday_short));

                break;
            case Calendar.TUESDAY:
                bottom.setText(context.getString(R.string.tuesday_short));

                break;
            case Calendar.WEDNESDAY:
                bottom.setText(context.getString(R.string.wednesday_short));

                break;
            case Calendar.THURSDAY:
                bottom.setText(context.getString(R.string.thursday_short));

                break;
            case Calendar.FRIDAY:
                bottom.setText(context.getString(R.string.friday_short));

                break;
            case Calendar.SATURDAY:
                bottom.setText(context.getString(R.string.saturday_short));

                break;
        }
        holder.addView(top, bc12);
        holder.addView(bottom, bc12);
    }
}
