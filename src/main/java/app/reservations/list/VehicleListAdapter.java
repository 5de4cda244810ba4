/*
 * RecyclerView adapter for a vehicle list. Each row loads its values by item id through
 * DurationFormatter and shows a contact name as its comment line. On a short tap, mode decides the
 * action: the item's id is either returned to the calling activity or opened in ActVehicle. A
 * longer press toggles the item's selected flag, restyles the row and calls the activity's
 * showSelection. getSelectedIds then collects the ids of the flagged items. The item list sits in
 * a static field, so building a new adapter replaces the list that every instance reads.
 */
package app.reservations.list;

import app.ui.ContactDao;
import app.ui.DatabaseHelper;
import app.ui.DurationFormatter;
import app.ui.ThemeUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.vehicles.ActVehicle;
import gmin.app.reservations.ts.free.vehicles.ActVehiclesList;

import java.util.ArrayList;

public class VehicleListAdapter extends RecyclerView.Adapter<VehicleListAdapter.ViewHolder> {
    /**
     * Static, so it is shared across all adapter instances and is overwritten by each constructor
     * call. getItemCount reports 0 while it is null.
     */
    private static ArrayList items = null;

    /**
     * 1 returns the tapped id as the activity result and 0 opens the vehicle screen. Any other
     * value does nothing on a short tap.
     */
    private int mode;

    private ActVehiclesList activity;
    private DatabaseHelper config;

    private boolean touchActive = false;

    public VehicleListAdapter(ActVehiclesList a, DatabaseHelper dhlp, ArrayList items2, int mode) {
        activity = a;
        config = dhlp;
        items = items2;
        this.mode = mode;
    }

    /**
     * Colors one row from its item's selected flag. Unselected rows use separate theme colors for
     * the title, subtitle and comment.
     */
    private void applyRowStyle(ViewHolder holder, int index) {
        if (!((ReservationItem) items.get(index)).selected) {
            holder.row.setBackgroundColor(0x112233);
            ((TextView) holder.row.findViewById(R.id.vehicle_row_title)).setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.listAccentColor));
            ((TextView) holder.row.findViewById(R.id.vehicle_row_subtitle)).setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.listDateColor));
            ((TextView) holder.row.findViewById(R.id.vehicle_row_comment)).setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.listTextColor));
        } else {
            // A selected row gets a translucent grey background (alpha 0x50), and all three text
            // views share the selected text color.
            holder.row.setBackgroundColor(0x50B0B0B0);
            for (int i = 0; i < 3; i++) {
                // i = 0, 1 and 2 pick the title, subtitle and comment views in that order.
                int resId = i == 0 ? R.id.vehicle_row_title : (i == 1 ? R.id.vehicle_row_subtitle : R.id.vehicle_row_comment);
                ((TextView) holder.row.findViewById(resId)).setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.listSelectedTextColor));
            }
        }
    }

    /**
     * Returns the ids of the selected items in list order. With nothing selected, the list is
     * empty.
     */
    public ArrayList getSelectedIds() {
        ArrayList res = new ArrayList();
        for(Object o : items) {
            ReservationItem u = (ReservationItem)o;
            if (u.selected) {
                res.add(u.id);
            }
        }
        return res;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        LinearLayout row = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.row_vehicle, parent, false);
        ViewHolder vh = new ViewHolder(row);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        bindItem(holder, position);
    }

    /**
     * Holders are recycled, so the three text views are first made visible again in case an
     * earlier bind hid the comment.
     */
    public void bindItem(final ViewHolder holder,final int position) {
        ((TextView) holder.row.findViewById(R.id.vehicle_row_title)).setVisibility(View.VISIBLE);
        ((TextView) holder.row.findViewById(R.id.vehicle_row_subtitle)).setVisibility(View.VISIBLE);
        ((TextView) holder.row.findViewById(R.id.vehicle_row_comment)).setVisibility(View.VISIBLE);

        // The values are read fresh on every bind, using only the item's id.
        ContentValues cv = DurationFormatter.loadValues(((ReservationItem) items.get(position)).id, activity, config);
        // When no values load for the id, the row's text, icon and listener are cleared instead.
        if ((cv != null) && (cv.size() != 0)) {
            // type icon
            if(((ReservationItem) items.get(position)).type == DurationFormatter.counter) {
                ((ImageView) holder.row.findViewById(R.id.vehicle_row_icon)).setImageResource(ThemeUtils.resolveThemeResourceId(activity, R.attr.tspecscar));
            } else if(((ReservationItem) items.get(position)).type == DurationFormatter.version) {
                ((ImageView) holder.row.findViewById(R.id.vehicle_row_icon)).setImageResource(ThemeUtils.resolveThemeResourceId(activity, R.attr.specs));
            }

            ((TextView) holder.row.findViewById(R.id.vehicle_row_title)).setText(((ReservationItem) items.get(position)).title);
            ((TextView) holder.row.findViewById(R.id.vehicle_row_subtitle)).setText(cv.getAsString(activity.getString(R.string.veh_col_subtitle)));

            // The comment stays empty when secondaryId is -1, and the empty branch below then
            // hides the comment view.
            String comment = "";
            if(((ReservationItem) items.get(position)).secondaryId != -1) {
                comment = ContactDao.formatName(activity, config, ((ReservationItem) items.get(position)).secondaryId, 2);
            }
            if (comment.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.vehicle_row_comment)).setVisibility(View.GONE);
            } else {
                ((TextView) holder.row.findViewById(R.id.vehicle_row_comment)).setText(comment);
                ((TextView) holder.row.findViewById(R.id.vehicle_row_comment)).setVisibility(View.VISIBLE);
            }

            // Styling runs after the text is set, so a selected row's text colors override the
            // defaults.
            applyRowStyle(holder, position);

            // Each bind installs a new listener, which replaces the one from the holder's previous
            // item. The listener uses the position it was bound with.
            holder.row.setOnTouchListener(new View.OnTouchListener() {
                // Holds the time of the last DOWN for this listener. A short or long press is
                // measured from it.
                long tmm;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        tmm = System.currentTimeMillis();
                        // Gives immediate pressed feedback. An UP or CANCEL then decides the final
                        // background.
                        holder.row.setBackgroundColor(0x55A9A9A9);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // A cancelled touch restores the background only for unselected rows.
                        // Selected rows keep the pressed color until they are restyled.
                        if (!((ReservationItem) items.get(position)).selected)
                            holder.row.setBackgroundColor(0xC0C0C0);
                    }
                    // Only an UP within 700 ms of the DOWN counts as a tap. Longer presses
                    // toggle the row's selection.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // short tap only
                        if(System.currentTimeMillis() - tmm < 700) {
                            touchActive = false;

                            if (mode == 1) {
                                Intent data = new Intent();
                                // The caller reads the chosen item back from the "id" extra.
                                data.putExtra("id", ((ReservationItem) items.get(position)).id);
                                activity.setResult(Activity.RESULT_OK, data);
                                activity.finish();
                            } else if(mode == 0) {
                                Intent intent = new Intent(activity, ActVehicle.class);
                                intent.putExtra("id", ((ReservationItem) items.get(position)).id);
                                intent.putExtra("oid", ((ReservationItem) items.get(position)).secondaryId);
                                // The secondary id is sent along as "oid" so the vehicle screen
                                // gets both ids.
                                activity.startActivityForResult(intent, 8001);
                            }
                        } else {
                            // A long press selects or unselects the row for deleting.
                            ((ReservationItem) items.get(position)).selected = !((ReservationItem) items.get(position)).selected;
                            // The row is restyled at once, so the new selection state shows
                            // without a rebind.
                            applyRowStyle(holder, position);
                            activity.showSelection();
                        }
                    }
                    // Returning true consumes the DOWN, so this listener also receives the later
                    // UP and CANCEL events it needs.
                    return true;
                }
            });
        } else {
            ((TextView) holder.row.findViewById(R.id.vehicle_row_title)).setText("");
            ((TextView) holder.row.findViewById(R.id.vehicle_row_subtitle)).setText("");
            ((TextView) holder.row.findViewById(R.id.vehicle_row_comment)).setText("");
            ((ImageView) holder.row.findViewById(R.id.vehicle_row_icon)).setImageDrawable(null);
            // The row is still styled from its selected flag, but with the listener removed it
            // ignores touches.
            applyRowStyle(holder, position);
            holder.row.setOnTouchListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    /**
     * Keeps only the inflated row. Child views are looked up by id on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout row;
        public ViewHolder(LinearLayout v) {
            super(v);
            row = v;
        }
    }
}
