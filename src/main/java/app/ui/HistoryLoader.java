package app.ui;

import gmin.app.reservations.ts.free.R;

import android.content.ContentValues;
import android.content.Context;

import model.ServiceSelection;

import java.util.ArrayList;

/**
 * Turns an appointment's services string ("id:amount:price,...", see ScheduleDao.parseEntryList)
 * into display lines, looking each service up in the catalogue (ItemLookup).
 */
public class HistoryLoader {
    /**
     * One entry per service found in the catalogue, with its name as code, "amount x price" as
     * value, and its own price, or the catalogue price when the string gives -1. The last entry
     * has the code "S00R00U00N" and the value "duration / total", totalling the catalogue
     * durations and the prices as ScheduleDao.getSummary does.
     */
    public ArrayList<HistoryEntry> loadHistory(Context context, DatabaseHelper dbHelper, String services) {
        ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();
        double total = 0.0d;
        int minutes = 0;
        for (Object o : ScheduleDao.parseEntryList(services == null ? "" : services)) {
            ServiceSelection selection = (ServiceSelection) o;
            ContentValues item = ItemLookup.getItemValues(selection.getServiceId(), context, dbHelper);
            if (item == null) {
                continue;
            }
            double price = selection.getPrice() != -1.0
                    ? selection.getPrice() : item.getAsDouble(context.getString(R.string.C7_fl_siteprice));
            total += price;
            minutes += item.getAsInteger(context.getString(R.string.C7_int_cape_min));
            entries.add(new HistoryEntry(selection.getServiceId(), item.getAsString(context.getString(R.string.C7_text_descr)),
                    selection.getDuration() + " x " + ScheduleDao.formatPrice(context, price), selection.getDuration(), price));
        }
        entries.add(new HistoryEntry(-1, "S00R00U00N",
                TimeFormatter.formatDuration(context, minutes) + " / " + ScheduleDao.formatPrice(context, total), 0, total));
        return entries;
    }
}
