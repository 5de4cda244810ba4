/*
 * Builds appointment lists and fills the expandable details panel of one appointment.
 * queryAppointments picks the search text for a grouping mode and passes it to
 * ScheduleDao.searchEntries, returning an empty list for modes it doesn't query. fillDetailView
 * loads the entry's column values by database ID, then fills time, absence, contact, group,
 * summary, note and resource views, hiding each whose text is empty. Title and note go through
 * highlightMatch to mark the search text when the saved preferences allow it. Column names come
 * from string resources, so these keys must match the stored values.
 */
package app.appointments;

import app.ui.ThemeUtils;
import app.ui.AbsenceLoader;
import app.ui.ContactDao;
import app.ui.ScheduleDao;
import app.ui.DatabaseHelper;
import app.ui.GroupingMode;
import app.ui.DurationFormatter;
import app.ui.TimeFormatter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * AppointmentDetailsBinder:
 * - Queries appointments for a grouping mode
 * - Fills the details view of an appointment (time, absence, contact, group, summary, note, resource)
 */
public class AppointmentDetailsBinder {

    /**
     * Returns text with newlines turned into spaces, cut so the first case-insensitive match of
     * filter sits near the start, capped at maxLength characters plus an ellipsis, with every
     * match marked. Example with maxLength 10, text abcdefghijklmnop and filter m: the match is at
     * 12, past 5, so the text becomes ...hijklmnop and is then cut to ...hijklmn... Callers here
     * pass 10000, so the cuts only touch very long text.
     */
    private static SpannableString highlightMatch(Context context, String text, String filter, int maxLength, boolean highlightEnabled) {

        String cleaned = text.replace("\n", " ");

        // Gives -1 when nothing matches, which is never above maxLength/2 for a positive
        // maxLength, so unmatched text is only capped in length.
        int index = cleaned.toLowerCase().indexOf(filter.toLowerCase());

        if (index > (maxLength / 2)) {
            cleaned = "..." + cleaned.substring(cleaned.toLowerCase().indexOf(filter.toLowerCase()) - (maxLength / 2));
        }

        if (cleaned.length() > maxLength) {
            cleaned = cleaned.substring(0, maxLength) + "...";
        }

        SpannableString spannable = new SpannableString(cleaned);

        // The shortening above has already run, so with highlighting off the caller still gets the
        // cleaned text.
        if (!highlightEnabled) {
            return spannable;
        }

        // Only highlight if filter has at least 2 chars
        if (filter.trim().length() < 2) {
            return spannable;
        }

        // Determine text color based on theme
        int textColor = ThemeUtils.resolveThemeColor(context, R.attr.highlightTextColor);
        // Saved theme values of 4 or more use the highlightTextColorLight attribute instead.
        if (ThemeUtils.getSavedTheme(context) >= 4)
            textColor = ThemeUtils.resolveThemeColor(context, R.attr.highlightTextColorLight);

        int startIndex = 0;

        // Searches the shortened text so spans line up with what is shown; stepping one past each
        // match finds overlapping ones too, e.g. filter aa in aaa marks 0 to 2 and 1 to 3.
        while (startIndex < cleaned.length()) {
            index = cleaned.toLowerCase().indexOf(filter.toLowerCase(), startIndex);

            if (index >= 0) {
                // Continue searching after this match
                startIndex = index + 1;

                // The span end uses the untrimmed filter length, so spaces around the filter are
                // part of the marked range.
                spannable.setSpan(
                        new BackgroundColorSpan(0x33BBBBBB), // translucent grey highlight
                        index,
                        index + filter.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                // Also change text color for the matched part
                spannable.setSpan(
                        new ForegroundColorSpan(textColor),
                        index,
                        index + filter.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            } else {
                // Moving startIndex to the end stops the loop after the last match.
                startIndex = spannable.length(); // no more matches
            }
        }

        return spannable;
    }


    /**
     * @param instID       Passed on to the database query
     * @param mode         Grouping attribute
     * @param mHandler     Not used
     * @param a            Parent activity
     * @param userInfo     Database handler
     * @param caDefaultTSs Not used
     * @param dSt          Display start time
     * @param dEt          Display end time
     * @param filter       Search text, used for BY_TEXT
     * @return             The query result, or an empty list for BY_SERVICE,
     *                     unsupported modes and an empty search text
     */
    public ArrayList queryAppointments(long instID, GroupingMode mode, Handler mHandler,
                                 Activity a, DatabaseHelper userInfo, ContentValues caDefaultTSs, long dSt, long dEt, String filter) {
        ArrayList caTR;
        caTR = new ArrayList();

        // BY_SERVICE returns the empty list without a query.
        if (mode == GroupingMode.BY_SERVICE) {
            return caTR;
        } else {
            String selectionData;

            // These modes pass an empty search text to the query.
            if (mode == GroupingMode.BY_USER || mode == GroupingMode.BY_GROUP || mode == GroupingMode.BY_EMPLOYEE) {
                selectionData = ""; // No text filter for these modes
            } else {
                // Any mode other than BY_TEXT, and BY_TEXT without search text, returns the empty
                // list. Otherwise backslash is escaped first so the backslashes added before % and
                // _ are not doubled, e.g. 50%_a\b becomes 50\%\_a\\b.
                if (mode != GroupingMode.BY_TEXT || filter == null || filter.isEmpty())
                    return caTR;
                // Escape LIKE wildcards
                selectionData = filter.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            }

            //---------------------------------------------------------
            // Query database for appointments
            //---------------------------------------------------------
            return ScheduleDao.searchEntries(a, userInfo, mode, selectionData, instID, dSt, dEt);
        }
    }

    /**
     * @param a           Parent activity
     * @param userInfo    Database access handler
     * @param details_row Screen resource of appointment details
     * @param dbId        Appointment ID in database
     * @param filter      Search text to highlight in description and note, may be null or empty
     */
    public void fillDetailView(Activity a, DatabaseHelper userInfo, LinearLayout details_row, long dbId, String filter) {
        // Preferences live in the file named after the package; each highlight switch defaults to
        // true when unset.
        SharedPreferences p = a.getSharedPreferences(
                (a.getPackageName()), Context.MODE_PRIVATE);

        // Load highlight settings
        boolean bgHighlightEnabled = p.getBoolean(
                a.getString(R.string.pref_highlight_enabled), true);
        // Title or note is highlighted only when both its own switch and the global one are on.
        boolean highlightTitle = p.getBoolean(
                a.getString(R.string.pref_highlight_title), true);
        boolean highlightNote = p.getBoolean(
                a.getString(R.string.pref_highlight_note), true);

        // Get all appointment info including AbsenceId
        ContentValues details_values = ScheduleDao.getEntryValues(dbId, a, userInfo);
        // Without stored values the view is left as it is.
        if (details_values == null) { return; }

        // Starts from the current instant and overwrites year, month, day, hour and minute from
        // the columns; the month value goes straight to Calendar.MONTH, which counts from 0.
        Calendar day = java.util.Calendar.getInstance();
        day.set(Calendar.SECOND, 0);

        // JAHR, MONAT & TAG
        day.set(Calendar.YEAR, details_values.getAsInteger(a.getString(R.string.appt_col_year)));
        day.set(Calendar.MONTH, details_values.getAsInteger(a.getString(R.string.appt_col_month)));
        day.set(Calendar.DATE, details_values.getAsInteger(a.getString(R.string.appt_col_day)));

        day.set(Calendar.HOUR_OF_DAY, details_values.getAsInteger(a.getString(R.string.appt_col_hour)));
        day.set(Calendar.MINUTE, details_values.getAsInteger(a.getString(R.string.appt_col_minute)));

        String titleText = details_values.getAsString(a.getString(R.string.appt_col_title));
        // A non-empty filter sends the title through highlightMatch, which replaces its newlines
        // with spaces even when highlighting is off; without a filter the raw title is shown.
        if (titleText != null && !titleText.isEmpty()) {
            if (filter != null && !filter.isEmpty()) {
                SpannableString spanTitle = highlightMatch(a, titleText, filter, 10000, highlightTitle  && bgHighlightEnabled);
                ((TextView) details_row.findViewById(R.id.appointment_description)).setText(spanTitle);
            } else {
                ((TextView) details_row.findViewById(R.id.appointment_description)).setText(titleText);
            }
            details_row.findViewById(R.id.appointment_description).setVisibility(View.VISIBLE);
        } else {
            details_row.findViewById(R.id.appointment_description).setVisibility(View.GONE);
        }

        // DATE STRING
        String date_string = TimeFormatter.formatDate(a, day);
        // Newline between date and time range
        date_string += "\n ";
        // Duration text comes from the start and end hour and minute; the newline and space joined
        // before it put the time range on a second line under the date.
        String time_string = TimeFormatter.formatDuration(a, TimeFormatter.durationMinutes(
                details_values.getAsInteger(a.getString(R.string.appt_col_hour)),
                details_values.getAsInteger(a.getString(R.string.appt_col_minute)),
                details_values.getAsInteger(a.getString(R.string.appt_col_end_hour)),
                details_values.getAsInteger(a.getString(R.string.appt_col_end_minute))
        ));
        date_string += time_string;

        ((TextView) details_row.findViewById(R.id.item_details_time)).setText(date_string);
        details_row.findViewById(R.id.item_details_time).setVisibility(View.VISIBLE);
        details_row.findViewById(R.id.absence_text).setVisibility(View.VISIBLE);
        // The absence name is looked up by the appt_col_resource_id column and shown between
        // asterisks.
        String absenceString = AbsenceLoader.getName(
                details_values.getAsLong(a.getString(R.string.appt_col_resource_id)),
                a,
                userInfo
        );
        ((TextView) details_row.findViewById(R.id.absence_text)).setText("* " + absenceString + " *");

        /*
         * CONTACT
         */
        String contactText = "";
        // Looks up the contact by the appt_col_vehicle_id column; the two name views are written
        // only when that lookup returns values.
        ContentValues contactValues = DurationFormatter.loadValues(details_values.getAsLong(a.getString(R.string.appt_col_vehicle_id)), a, userInfo);
        if (contactValues != null && contactValues.size() > 0) {
            ((TextView) details_row.findViewById(R.id.contact_firstname)).setText(contactValues.getAsString(a.getString(R.string.veh_col_title)));
            ((TextView) details_row.findViewById(R.id.contact_lastname)).setText(contactValues.getAsString(a.getString(R.string.veh_col_subtitle)));
            String firstName = contactValues.getAsString(a.getString(R.string.veh_col_title));
            String lastName = contactValues.getAsString(a.getString(R.string.veh_col_subtitle));
            // Joined only to test emptiness, so the contact group shows when either name is
            // non-empty.
            contactText = (firstName == null ? "" : firstName) + (lastName == null ? "" : lastName);
        }

        if (contactText == null || contactText.isEmpty()) {
            details_row.findViewById(R.id.item_details_contact_group).setVisibility(View.GONE);
        } else {
            details_row.findViewById(R.id.item_details_contact_group).setVisibility(View.VISIBLE);
        }

        /*
         * PERSON GROUP
         */
        String groupText = ContactDao.getContactNames(a, userInfo, details_values.getAsString(a.getString(R.string.appt_col_client_ids)));

        // Group text lists the names for the stored client IDs and is hidden when empty.
        if (groupText == null || groupText.isEmpty()) {
            details_row.findViewById(R.id.appointment_group).setVisibility(View.GONE);
        } else {
            ((TextView) details_row.findViewById(R.id.appointment_group)).setText(groupText);
            details_row.findViewById(R.id.appointment_group).setVisibility(View.VISIBLE);
        }

        /*
         * SUMMARY
         */
        ContentValues summaryValues = ScheduleDao.getSummary(details_values.getAsString(a.getString(R.string.appt_col_services)), a, userInfo);
        // Falls back to the group text when no summary text is found
        String userText = groupText;
        // The summary text from the services lookup replaces the group text only when its result
        // holds a txt key.
        if (summaryValues != null && summaryValues.containsKey("txt")) {
            userText = summaryValues.getAsString("txt");
        }
        // Hidden when the services column is empty or no text was found, so an appointment without
        // services shows no summary even if it has group text.
        if (details_values.getAsString(a.getString(R.string.appt_col_services)).isEmpty() || userText.isEmpty()) {
            ((TextView) details_row.findViewById(R.id.appointment_summary_text)).setVisibility(View.GONE);
        } else {
            ((TextView) details_row.findViewById(R.id.appointment_summary_text)).setVisibility(View.VISIBLE);
            ((TextView) details_row.findViewById(R.id.appointment_summary_text)).setText(userText);
        }

        /*
         * NOTE
         */
        String noteText = details_values.getAsString(a.getString(R.string.appt_col_notes));
        // The note shows when non-empty, highlighted under the note switch when a filter is given.
        if (noteText == null || noteText.isEmpty()) {
            details_row.findViewById(R.id.appointment_note).setVisibility(View.GONE);
        } else {
            CharSequence displayNote = noteText;
            if (filter != null && !filter.isEmpty()) {
                displayNote = highlightMatch(a, noteText, filter, 10000, highlightNote  && bgHighlightEnabled);
            }
            ((TextView) details_row.findViewById(R.id.appointment_note)).setText(displayNote);
            details_row.findViewById(R.id.appointment_note).setVisibility(View.VISIBLE);
        }

        /*
         * RESSOURCE
         */
        String ressourceText = details_values.getAsString(a.getString(R.string.appt_col_remark));
        // The remark column fills the resource line, which is hidden when empty.
        if (ressourceText == null || ressourceText.isEmpty()) {
            details_row.findViewById(R.id.appointment_ressource).setVisibility(View.GONE);
        } else {
            ((TextView) details_row.findViewById(R.id.appointment_ressource)).setText(ressourceText);
            details_row.findViewById(R.id.appointment_ressource).setVisibility(View.VISIBLE);
        }
    }
}
