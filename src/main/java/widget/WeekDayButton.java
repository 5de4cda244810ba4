package widget;

import android.content.Context;
import android.widget.Button;

/**
 * The header of one day column. The month counts from 0 and weekDay is Calendar.DAY_OF_WEEK
 * (1 = Sunday).
 */
public class WeekDayButton extends Button {
    public final int year;
    public final int month;
    public final int day;
    public final int weekDay;
    public final boolean workDay;
    public final boolean today;

    public WeekDayButton(Context context, int year, int month, int day, int weekDay, boolean workDay, boolean today) {
        super(context);
        this.year = year;
        this.month = month;
        this.day = day;
        this.weekDay = weekDay;
        this.workDay = workDay;
        this.today = today;
    }
}
