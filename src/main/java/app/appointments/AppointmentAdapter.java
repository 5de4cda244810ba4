/*
 * Shows appointments as RecyclerView rows, each inflated from row_appointment and filled by
 * bindItem from a static list of AppointmentItem objects that every adapter instance shares. A row
 * click flips that item's expanded flag and records its position, then notifyDataSetChanged
 * rebinds all rows. The clicked row's details are filled by AppointmentDetailsBinder and faded in
 * or out, while other rows change without animation. toggleEditMode shows a checkbox per row, and
 * checking it adds the item's database ID to selectedIds, which getSelectedIds hands out. Update
 * and browse buttons in expanded rows start other activities for that item.
 */
package app.appointments;

import app.ui.ThemeUtils;
import app.ui.DatabaseHelper;
import app.ui.TimeFormatter;

import android.app.Activity;
import android.content.Intent;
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
import gmin.app.reservations.ts.free.CsAppMl21Activity;
import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * AppointmentAdapter:
 * - Supports multi-selection (edit mode)
 * - Expand on click
 */
public class AppointmentAdapter extends RecyclerView.Adapter {

    /**
     * Inflates without attaching (the false argument), since RecyclerView adds the view itself;
     * the layout's root must be a LinearLayout or the cast in the return fails.
     */
    @Override
    public AppointmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_appointment, parent, false);
        return new AppointmentViewHolder((LinearLayout) view);
    }

    /**
     * Runs at the end of every bind, so a recycled row always gets colors resolved from the
     * current theme attributes and the series indicator of its own item's iconRes, never the
     * previous item's.
     */
    private void applyRowColors(AppointmentViewHolder holder, int position) {
        // Row background
        holder.rowLayout.setBackgroundColor(0x00112233);

        // Apply theme text colors
        ((TextView) holder.rowLayout.findViewById(R.id.appointment_date)).setTextColor(
                ThemeUtils.resolveThemeColor(activity, R.attr.listTextColor));
        ((TextView) holder.rowLayout.findViewById(R.id.appointment_user)).setTextColor(
                ThemeUtils.resolveThemeColor(activity, R.attr.listUserColor));
        ((TextView) holder.rowLayout.findViewById(R.id.appointment_time)).setTextColor(
                ThemeUtils.resolveThemeColor(activity, R.attr.listAccentColor));
        ((TextView) holder.rowLayout.findViewById(R.id.absence_text)).setTextColor(
                ThemeUtils.resolveThemeColor(activity, R.attr.listAbsenceColor));

        ((ImageView) holder.rowLayout.findViewById(R.id.series_indicator)).setBackgroundResource(
                ((AppointmentItem) items.get(position)).iconRes);
    }

    private boolean headerVisible = false;
    /**
     * Position of the last clicked row, -1 before any click; bindItem plays the fade only on the
     * row at this position.
     */
    private int selectedPosition = -1;
    /**
     * Holds boxed Long database IDs of checked rows; toggleEditMode does not clear it, so
     * selections persist across toggles.
     */
    ArrayList selectedIds = new ArrayList();  // Store selected appointment IDs

    /**
     * Static, so the constructor's assignment replaces the list for every adapter instance; row
     * listeners read it when they fire, not when they were bound.
     */
    private static ArrayList items;

    private Activity activity;
    private DatabaseHelper userInfo;

    private boolean editMode = false;
    private String filter;

    /**
     * Both animations are shared by all rows; bindItem starts one only on the row at
     * selectedPosition.
     */
    Animation showAnimation;
    Animation hideAnimation;

    public AppointmentAdapter(Activity a, DatabaseHelper userInfo, ArrayList items, String filter) {
        this.activity = a;
        this.userInfo = userInfo;
        AppointmentAdapter.items = items;

        this.filter = filter;

        // Fades from transparent to opaque over 300 ms; the listener attached here does nothing.
        showAnimation = new AlphaAnimation(0f, 1f);
        showAnimation.setDuration(300);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Fades out over 120 ms; animateDetails attaches the listener that hides the view when the
        // fade ends.
        hideAnimation = new AlphaAnimation(1f, 0f);
        hideAnimation.setDuration(120);
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Rebinds every row so each checkbox container is shown or hidden to match the new mode.
     */
    public void toggleEditMode() {
        editMode = !editMode;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        if (items == null)
            return 0;
        else
            return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((AppointmentViewHolder) holder, position);
    }

    /**
     * Resets every part of a possibly recycled row from the item at position: texts, colors,
     * checkbox, click listeners and details visibility. Each listener captures position and reads
     * the item from items only when it fires.
     */
    public void bindItem(AppointmentViewHolder holder, int position) {

            ((TextView) holder.rowLayout.findViewById(R.id.appointment_date)).setVisibility(View.VISIBLE);
            ((TextView) holder.rowLayout.findViewById(R.id.appointment_user)).setVisibility(View.GONE);
            ((TextView) holder.rowLayout.findViewById(R.id.appointment_time)).setVisibility(View.VISIBLE);
            ((TextView) holder.rowLayout.findViewById(R.id.absence_text)).setVisibility(View.VISIBLE);
            ((ImageView) holder.rowLayout.findViewById(R.id.series_indicator)).setVisibility(View.VISIBLE);

            // The date comes from timeMillis in the default time zone and is then formatted by
            // TimeFormatter.
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(((AppointmentItem) items.get(position)).timeMillis);
            // Use TimeFormatter for date display
            ((TextView) holder.rowLayout.findViewById(R.id.appointment_date)).setText(
                    TimeFormatter.formatDate(activity, day));

            ((TextView) holder.rowLayout.findViewById(R.id.appointment_user)).setText("");
            ((TextView) holder.rowLayout.findViewById(R.id.appointment_time)).setText(((AppointmentItem) items.get(position)).title);
            ((TextView) holder.rowLayout.findViewById(R.id.absence_text)).setText(((AppointmentItem) items.get(position)).subtitle);

        // Apply colors after main bindings
        applyRowColors(holder, position);

        // Outside edit mode the whole checkbox container is hidden; selectedIds keeps its content.
        if (!editMode) {
            holder.rowLayout.findViewById(R.id.selection_box_container).setVisibility(View.GONE);
        } else {
            holder.rowLayout.findViewById(R.id.selection_box_container).setVisibility(View.VISIBLE);

            // Detach listener before setting the checked state
            ((CheckBox) holder.rowLayout.findViewById(R.id.selection_box)).setOnCheckedChangeListener(null);

            // The listener was detached first because setChecked fires it, which would otherwise
            // add or remove an ID through the listener left from the row's previous item. contains
            // works because the long dbId is boxed to a Long equal to the stored entries.
            if (selectedIds.contains(((AppointmentItem) items.get(position)).dbId)) {
                (((CheckBox) holder.rowLayout.findViewById(R.id.selection_box))).setChecked(true);
            } else {
                (((CheckBox) holder.rowLayout.findViewById(R.id.selection_box))).setChecked(false);
            }

            (((CheckBox) holder.rowLayout.findViewById(R.id.selection_box)))
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                selectedIds.add(Long.valueOf(((AppointmentItem) items.get(position)).dbId)); // store DB ID
                            } else {
                                // The explicit Long makes this call pick remove(Object) rather
                                // than remove(int index), which would treat the ID as a list
                                // position.
                                selectedIds.remove(Long.valueOf(((AppointmentItem) items.get(position)).dbId));
                            }
                        }
                    });
        }

        // Click listener for expanding detail
        (holder.rowLayout.findViewById(R.id.item_row)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle expanded status
                ((AppointmentItem) items.get(position)).expanded = !((AppointmentItem) items.get(position)).expanded;

                // Recording the position lets the rebind that follows animate only this row's
                // details.
                selectedPosition = position;

                // Notify RecyclerView for updates
                notifyDataSetChanged();
            }
        });

        // Expanded rows show the update and browse buttons and details filled for this item's dbId
        // with the adapter's filter, so search matches are highlighted.
        if (((AppointmentItem) items.get(position)).expanded) {

                (holder.rowLayout.findViewById(R.id.item_details_update)).setVisibility(View.VISIBLE);
                (holder.rowLayout.findViewById(R.id.item_details_update)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the edit screen for this appointment with its long dbId under
                        // appointment_db_id; request code 8940 lets the calling activity recognise
                        // the result.
                        Intent k = new Intent(activity, AddAppointmentActivity.class);
                        k.putExtra("appointment_db_id", ((AppointmentItem) items.get(position)).dbId);

                        activity.startActivityForResult(k, 8940);
                    }
                });

                (holder.rowLayout.findViewById(R.id.item_details_browse)).setVisibility(View.VISIBLE);
                (holder.rowLayout.findViewById(R.id.item_details_browse)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Open the day view at the appointment's date
                        Calendar day = Calendar.getInstance();
                        day.setTimeInMillis(((AppointmentItem) items.get(position)).timeMillis);
                        Intent k = new Intent(activity, CsAppMl21Activity.class);
                        // Year, month and day travel as separate extras, and Calendar.MONTH counts
                        // from 0, so an appointment on 5 March sends m=2 and d=5.
                        k.putExtra("y", day.get(Calendar.YEAR));
                        k.putExtra("m", day.get(Calendar.MONTH));
                        k.putExtra("d", day.get(Calendar.DAY_OF_MONTH));
                        activity.startActivity(k);
                    }
                });

            (new AppointmentDetailsBinder()).fillDetailView(activity, userInfo, (LinearLayout) holder.rowLayout.findViewById(R.id.details_layout),
                    ((AppointmentItem) items.get(position)).dbId, filter);
            (holder.rowLayout.findViewById(R.id.details_layout)).setVisibility(View.VISIBLE);

            // Play fade-in animation for the row that was just clicked
            if (selectedPosition == position)
                animateDetails((LinearLayout) holder.rowLayout.findViewById(R.id.details_layout), true);
        } else {
                (holder.rowLayout.findViewById(R.id.item_details_update)).setVisibility(View.GONE);
                (holder.rowLayout.findViewById(R.id.item_details_browse)).setVisibility(View.GONE);

            int selectedPosition = this.selectedPosition;

                // Start fade-out animation
                View details = (holder.rowLayout.findViewById(R.id.details_layout));

                // Only the row just clicked fades out, and animateDetails sets it GONE when the
                // fade ends; other collapsed rows are hidden immediately.
                if (selectedPosition == position)
                    animateDetails((LinearLayout) details, false);
                else
                    details.setVisibility(View.GONE); // hide without animation
        }
    }

    // Fades the details in, or out and hides them afterwards
    public void animateDetails(LinearLayout details, boolean show) {
        // Picks showAnimation when show is true, otherwise hideAnimation; the show path leaves
        // visibility alone because bindItem made the details visible before calling.
        Animation animation = null;
        if (show) {
            animation = showAnimation;
        }
        if (animation == null) {
            animation = hideAnimation;
            if (animation == null)
                return;

            // The end listener is set anew on every hide so that it hides the view passed in this
            // call.
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    details.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        // Starting the shared animation on this view restarts it from its beginning.
        details.startAnimation(animation);
    }

    /**
     * Returns the adapter's own list, not a copy, so the caller sees later checkbox changes and
     * any change it makes alters the selection.
     */
    public ArrayList getSelectedIds() {
        return selectedIds;
    }

    public static class AppointmentViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout rowLayout;

        /**
         * Keeps only the row's root; views inside are looked up with findViewById on every bind
         * rather than cached.
         */
        public AppointmentViewHolder(LinearLayout v) {
            super(v);
            rowLayout = v;
        }
    }

}
