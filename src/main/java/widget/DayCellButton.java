package widget;

import android.content.Context;
import android.widget.Button;

/**
 * A cell standing for one item (a customer, or an employee on a day); a disabled cell takes no
 * clicks.
 */
public class DayCellButton extends Button {
    public final long itemId;
    private int year;
    private int month;
    private int day;

    public DayCellButton(Context context, long itemId) {
        this(context, itemId, true);
    }

    public DayCellButton(Context context, long itemId, boolean enabled) {
        super(context);
        this.itemId = itemId;
        setEnabled(enabled);
    }

    /**
     * The date the cell stands for; the month counts from 0 as in Calendar.
     */
    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
