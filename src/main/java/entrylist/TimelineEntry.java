package entrylist;

/**
 * One timeline note of an item: its row id, time and the two texts shown in the list.
 */
public class TimelineEntry {
    public long id;
    public long time;
    public String title;
    public String note;

    public TimelineEntry(long newId, long newTime, String newTitle, String newNote) {
        id = newId;
        time = newTime;
        title = newTitle;
        note = newNote;
    }
}
