/*
 * Holds one appointment row: database ID, start time in milliseconds, icon resource, two texts and
 * an expanded flag the adapter toggles on click.
 */
package app.appointments;

public class AppointmentItem {

    public long dbId;
    public long timeMillis;
    public int iconRes;
    public String title;
    public String subtitle;
    public boolean expanded;

    public AppointmentItem(long dbId, long timeMillis, int iconRes, String title, String subtitle) {
        this.dbId = dbId;
        this.timeMillis = timeMillis;
        this.iconRes = iconRes;
        this.title = title;
        this.subtitle = subtitle;
        this.expanded = false;
    }
}
