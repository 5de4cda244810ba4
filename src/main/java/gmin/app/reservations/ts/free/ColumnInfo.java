package gmin.app.reservations.ts.free;

import java.util.ArrayList;

/**
 * Layout state of one time slot of a day column in DayScheduleRenderer: how many appointments
 * reach it, how many side-by-side columns it needs, its offset and which columns are taken.
 */
public class ColumnInfo {
    public int entryCount;

    public int columnCount;

    public int offset;

    public ArrayList<Integer> usedColumns;
}
