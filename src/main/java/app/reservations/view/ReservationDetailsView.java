/*
 * Fills the reservation details screen for one stored entry. The entry's blocked-date field picks
 * the layout: -1 shows arrival time, amount, location and description in the regular table row.
 * Any other value shows type, names, time, amount, contact, arrival, location and description in
 * the blocked row. Only one of the two rows is left visible. Optional fields that are empty are
 * cleared and set to GONE, so no stale text or blank line shows.
 */
package app.reservations.view;

import app.ui.ContactDao;
import app.ui.DatabaseHelper;
import app.ui.EntryStore;
import app.ui.TimeFormatter;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import gmin.app.reservations.ts.free.R;

import java.util.Calendar;

public class ReservationDetailsView {

    /**
     * Returns without touching any view when the entry does not exist. The event and blocked-date
     * values, and the start time for regular entries, must be stored as numbers: getAsLong gives
     * null for a missing key, and unboxing it throws. Every view id used here must exist in the
     * host's current layout.
     */
    public void showReservation(Activity host, DatabaseHelper db, long entryId) {
        ContentValues bcpEntry = EntryStore.getEntry(entryId, host, db);
        if (bcpEntry == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        long timestamp = bcpEntry.getAsLong(host.getString(R.string.reservations_field_event));
        calendar.setTimeInMillis(timestamp);
        String formattedTime;

        long blockedDate = bcpEntry.getAsLong(host.getString(R.string.reservations_field_blocked_date)).longValue();
        // -1 marks a regular, not blocked, entry. This branch returns early, so the blocked layout
        // below never runs for it.
        if (blockedDate == -1L) {
            long startTime = bcpEntry.getAsLong(host.getString(R.string.reservations_field_start_time)).longValue();
            // A start time of -1 means none is set; the arrival-time view then keeps whatever text
            // and visibility it already had.
            if (startTime != -1L) {
                calendar.setTimeInMillis(bcpEntry.getAsLong(host.getString(R.string.reservations_field_start_time)));
                // An empty or null formatted time hides the view rather than showing a blank.
                formattedTime = TimeFormatter.formatTime(host, calendar);
                if (formattedTime != null && !formattedTime.isEmpty()) {
                    TextView txtViewTime = host.findViewById(R.id.reservation_arrival_time_textview);
                    txtViewTime.setText(formattedTime);
                    txtViewTime.setVisibility(View.VISIBLE);
                } else {
                    TextView txtViewTime = host.findViewById(R.id.reservation_arrival_time_textview);
                    txtViewTime.setText("");
                    txtViewTime.setVisibility(View.GONE);
                }
            }

            // Amount is shown as its stored text, with no number formatting.
            String amount = bcpEntry.getAsString(host.getString(R.string.reservations_field_amount));
            if (amount != null && !amount.isEmpty()) {
                TextView txtViewAmount = host.findViewById(R.id.reservation_amount_textview);
                txtViewAmount.setText(amount);
                txtViewAmount.setVisibility(View.VISIBLE);
            } else {
                TextView txtViewAmount = host.findViewById(R.id.reservation_amount_textview);
                txtViewAmount.setText("");
                txtViewAmount.setVisibility(View.GONE);
            }

            String notes = bcpEntry.getAsString(host.getString(R.string.reservations_field_location));
            if (notes != null && !notes.isEmpty()) {
                TextView txtViewLoc = host.findViewById(R.id.reservation_location_textview);
                txtViewLoc.setText(notes);
                txtViewLoc.setVisibility(View.VISIBLE);
            } else {
                TextView txtViewLoc = host.findViewById(R.id.reservation_location_textview);
                txtViewLoc.setText("");
                txtViewLoc.setVisibility(View.GONE);
            }

            String description = bcpEntry.getAsString(host.getString(R.string.reservations_field_description));
            if (description != null && !description.isEmpty()) {
                TextView txtViewDescription = host.findViewById(R.id.reservation_description_textview);
                txtViewDescription.setText(description);
                txtViewDescription.setVisibility(View.VISIBLE);
            } else {
                TextView txtViewDescription = host.findViewById(R.id.reservation_description_textview);
                txtViewDescription.setText("");
                txtViewDescription.setVisibility(View.GONE);
            }

            // Hide the blocked row before showing the regular one, so only one set of details is
            // visible.
            host.findViewById(R.id.reservations_details_table_row_blocked).setVisibility(View.GONE);

            host.findViewById(R.id.reservations_details_table_row).setVisibility(View.VISIBLE);
            return;
        }

        // Type and both names are set unchecked; a null value shows as empty text, and these views
        // are never hidden.
        String type = bcpEntry.getAsString(host.getString(R.string.reservations_field_type));
        TextView txtViewType = host.findViewById(R.id.reservation_type_textview);
        txtViewType.setText(type);

        String f_name = bcpEntry.getAsString(host.getString(R.string.reservations_field_contact_fname));
        TextView txtViewName = host.findViewById(R.id.reservation_fname_textview);
        txtViewName.setText(f_name);

        String l_name = bcpEntry.getAsString(host.getString(R.string.reservations_field_contact_lname));
        TextView txtViewLName = host.findViewById(R.id.reservation_lname_textview);
        txtViewLName.setText(l_name);

        // Each missing name counts as empty, so the shortcut label is hidden only when both names
        // are null or empty; it is never made visible again here.
        String name = (f_name == null ? "" : f_name) + (l_name == null ? "" : l_name);
        if (name == null || name.isEmpty()) {
            host.findViewById(R.id.reservations_details_title_label_shortcut).setVisibility(View.GONE);
        }

        calendar.setTimeInMillis(bcpEntry.getAsLong(host.getString(R.string.reservations_field_blocked_date)));
        // The deviated time is shown as stored text, and this view is always made visible, even
        // when the value is null.
        String devTime = bcpEntry.getAsString(host.getString(R.string.reservations_field_deviated_time));
        TextView txtViewTime = host.findViewById(R.id.reservation_time_textview);
        txtViewTime.setText(devTime);
        host.findViewById(R.id.reservation_time_textview).setVisibility(View.VISIBLE);

        // The amount, arrival, location and description here use the blocked row's own views,
        // separate from the regular branch's views with similar names.
        String amount = bcpEntry.getAsString(host.getString(R.string.reservations_field_amount));
        if (amount != null && !amount.isEmpty()) {
            TextView txtViewAmount = host.findViewById(R.id.reservation_blocked_amount_textview);
            txtViewAmount.setText(amount);
            host.findViewById(R.id.reservation_blocked_amount_textview).setVisibility(View.VISIBLE);
        } else {
            TextView txtViewAmount = host.findViewById(R.id.reservation_blocked_amount_textview);
            txtViewAmount.setText("");
            host.findViewById(R.id.reservation_blocked_amount_textview).setVisibility(View.GONE);
        }

        String number = bcpEntry.getAsString(host.getString(R.string.reservations_field_contact_number));
        // A purely numeric value is resolved to a contact and stored back.
        if (number != null && number.matches("-[0-9]+|-[0-9,]+|[0-9]+|[0-9,]+")) {
            number = ContactDao.getContactNames(host, db, number);

            ContentValues updatedValues = new ContentValues();
            updatedValues.put(host.getString(R.string.reservations_field_contact_number), number);
            EntryStore.updateEntry(entryId, updatedValues, host, db);
        }

        // This check sees the looked-up value when the lookup above ran.
        if (number != null && !number.isEmpty()) {
            TextView txtViewPh = host.findViewById(R.id.reservation_ph_num_textview);
            txtViewPh.setText(number);
            host.findViewById(R.id.reservation_ph_num_textview).setVisibility(View.VISIBLE);
        } else {
            TextView txtViewPh = host.findViewById(R.id.reservation_ph_num_textview);
            txtViewPh.setText("");
            host.findViewById(R.id.reservation_ph_num_textview).setVisibility(View.GONE);
        }

        // Arrival time here is a stored string, unlike the regular branch, which formats the
        // start-time timestamp.
        String arrivalTime = bcpEntry.getAsString(host.getString(R.string.reservations_field_arrival_time));
        if (arrivalTime != null && !arrivalTime.isEmpty()) {
            TextView txtViewArrivalTime = host.findViewById(R.id.reservation_arrival_textview);
            txtViewArrivalTime.setText(arrivalTime);
            host.findViewById(R.id.reservation_arrival_textview).setVisibility(View.VISIBLE);
        } else {
            TextView txtViewArrivalTime = host.findViewById(R.id.reservation_arrival_textview);
            txtViewArrivalTime.setText("");
            host.findViewById(R.id.reservation_arrival_textview).setVisibility(View.GONE);
        }

        String notes = bcpEntry.getAsString(host.getString(R.string.reservations_field_location));
        if (notes != null && !notes.isEmpty()) {
            TextView txtViewLoc = host.findViewById(R.id.reservation_blocked_location_textview);
            txtViewLoc.setText(notes);
            host.findViewById(R.id.reservation_blocked_location_textview).setVisibility(View.VISIBLE);
        } else {
            TextView txtViewLoc = host.findViewById(R.id.reservation_blocked_location_textview);
            txtViewLoc.setText("");
            host.findViewById(R.id.reservation_blocked_location_textview).setVisibility(View.GONE);
        }

        String description = bcpEntry.getAsString(host.getString(R.string.reservations_field_description));
        if (description != null && !description.isEmpty()) {
            TextView txtViewDescription = host.findViewById(R.id.reservation_blocked_description_textview);
            txtViewDescription.setText(description);
            host.findViewById(R.id.reservation_blocked_description_textview).setVisibility(View.VISIBLE);
        } else {
            TextView txtViewDescription = host.findViewById(R.id.reservation_blocked_description_textview);
            txtViewDescription.setText("");
            host.findViewById(R.id.reservation_blocked_description_textview).setVisibility(View.GONE);
        }

        // Mirror of the regular branch: the blocked row is shown and the regular row hidden.
        host.findViewById(R.id.reservations_details_table_row_blocked).setVisibility(View.VISIBLE);

        host.findViewById(R.id.reservations_details_table_row).setVisibility(View.GONE);
    }
}
