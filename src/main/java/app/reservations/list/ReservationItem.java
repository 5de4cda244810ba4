/*
 * Mutable row model holding an id, a secondary id, a type code and a title, plus a selected flag
 * that starts false.
 */
package app.reservations.list;

public class ReservationItem {
    public boolean selected;
    public long id;
    public long secondaryId;
    public int type;
    public String title;

    public ReservationItem(long id2, long secondaryId2, int tp, String ttle) {
        id = id2;
        secondaryId = secondaryId2;
        type = tp;
        title = ttle;
        selected = false;
    }
}
