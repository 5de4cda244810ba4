package widget;

import android.content.Context;
import android.widget.Button;

/**
 * One row of the day schedule's hour column: the time it stands for, whether it is the selected
 * row, and whether it is closed to new bookings.
 */
public class HourSlotButton extends Button {
    public final int hour;
    public final int minute;
    public boolean selected = false;
    public boolean locked = false;

    public HourSlotButton(Context context, int hour, int minute) {
        super(context);
        this.hour = hour;
        this.minute = minute;
    }
}
