/*
 * Holds one timeline row's record id, display time, whether it has details, and expanded state.
 */
package timeline.adapter;

public class TimelineItem {
    public long id;
    public long timeMillis;
    public boolean expanded;
    public boolean hasDetails;

    public TimelineItem(long newId, long newMilis, boolean details) {
        id = newId;
        timeMillis = newMilis;
        expanded = false;
        hasDetails = details;
    }
}
