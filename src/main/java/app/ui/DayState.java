package app.ui;

/**
 * The day the schedule shows: year, Calendar month (0-based) and day of month.
 */
public class DayState {
    public int year;

    public int month;

    public int day;

    public DayState(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }
}
