package gmin.app.reservations.ts.free;

import app.ui.DatabaseHelper;
import app.ui.ScheduleDao;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Helpers of the search screens: the remembered date range, and the result panel with one
 * RecipientCheckBox per found appointment, a select-all box, a delete button and a cancel button.
 */
public abstract class DatePrefs {
    /**
     * The saved start (from = true) or end of the date range, in ms. Unset, it is the start or
     * the end of today.
     */
    public static long loadDate(Context context, boolean from) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, from ? 0 : 23);
        day.set(Calendar.MINUTE, from ? 0 : 59);
        day.set(Calendar.SECOND, from ? 0 : 59);
        day.set(Calendar.MILLISECOND, 0);
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getLong(from ? "srch_date_from" : "srch_date_to", day.getTimeInMillis());
    }

    public static void saveDate(Context context, boolean from, long millis) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong(from ? "srch_date_from" : "srch_date_to", millis).commit();
    }

    /**
     * text cut to maxLength characters (with "..." when cut); with highlight, every occurrence
     * of pattern, ignoring case, is bold.
     */
    public static CharSequence formatText(Activity activity, String text, String pattern, int maxLength, boolean highlight) {
        if (text == null) {
            return "";
        }
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength) + "...";
        }
        SpannableString result = new SpannableString(text);
        if (highlight && pattern != null && !pattern.isEmpty()) {
            String lower = text.toLowerCase();
            String lowerPattern = pattern.toLowerCase();
            for (int i = lower.indexOf(lowerPattern); i >= 0; i = lower.indexOf(lowerPattern, i + lowerPattern.length())) {
                result.setSpan(new StyleSpan(Typeface.BOLD), i, i + lowerPattern.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }

    /** SearchReservationActivity: the select-all box ticks or clears every result row. */
    public static void initSearchPanel(Activity activity) {
        initSelectAll(activity, R.id.transAll, R.id.checkboxes);
    }

    /** SearchGroupReservationActivity: the select-all box ticks or clears every result row. */
    public static void initDatePrefs(Activity activity) {
        initSelectAll(activity, R.id.manageAppointmentsAllCheckBox, R.id.dateFinderAppointmentLinearLayout);
    }

    /** SearchReservationActivity: hides the result panel and shows the cancel button. */
    public static void hideResultsPanel(Activity activity) {
        hidePanel(activity, new int[] { R.id.select_all_panel, R.id.checkboxes, R.id.rc_delete_button }, R.id.search_cancel);
    }

    /** SearchGroupReservationActivity: hides the result panel and shows the cancel button. */
    public static void closeSearchPanel(Activity activity) {
        hidePanel(activity, new int[] { R.id.dateFinderTimeRelativeLayout, R.id.dateFinderAppointmentLinearLayout,
                R.id.dateFinderCloseImageButton }, R.id.button_cancel);
    }

    /**
     * SearchReservationActivity: the number of ticked rows; with countOnly false their
     * appointments are deleted as well.
     */
    public static int countRecords(Activity activity, DatabaseHelper dbHelper, boolean countOnly) {
        return countChecked(activity, dbHelper, R.id.checkboxes, countOnly);
    }

    /** SearchGroupReservationActivity: as countRecords. */
    public static int countEntries(Activity activity, DatabaseHelper dbHelper, boolean countOnly) {
        return countChecked(activity, dbHelper, R.id.dateFinderAppointmentLinearLayout, countOnly);
    }

    private static void initSelectAll(final Activity activity, int selectAllId, final int containerId) {
        ((CheckBox) activity.findViewById(selectAllId)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                for (RecipientCheckBox box : findBoxes(activity.findViewById(containerId), new ArrayList<RecipientCheckBox>())) {
                    box.setChecked(isChecked);
                }
            }
        });
    }

    private static void hidePanel(Activity activity, int[] hiddenIds, int cancelId) {
        for (int id : hiddenIds) {
            activity.findViewById(id).setVisibility(View.GONE);
        }
        activity.findViewById(cancelId).setVisibility(View.VISIBLE);
    }

    private static int countChecked(Activity activity, DatabaseHelper dbHelper, int containerId, boolean countOnly) {
        int count = 0;
        for (RecipientCheckBox box : findBoxes(activity.findViewById(containerId), new ArrayList<RecipientCheckBox>())) {
            if (box.isChecked()) {
                count++;
                if (!countOnly) {
                    ScheduleDao.deleteById(box.getRecipientId(), activity, dbHelper);
                }
            }
        }
        return count;
    }

    private static ArrayList<RecipientCheckBox> findBoxes(View view, ArrayList<RecipientCheckBox> boxes) {
        if (view instanceof RecipientCheckBox) {
            boxes.add((RecipientCheckBox) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findBoxes(((ViewGroup) view).getChildAt(i), boxes);
            }
        }
        return boxes;
    }
}
