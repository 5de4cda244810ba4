/*
 * Pairs a database row id with its column values. getValues returns the held ContentValues itself,
 * so changes to it are visible to every holder.
 */
package app.ui;

import android.content.ContentValues;

public class RecordEntry {
    private long rowId;

    private ContentValues values;

    public RecordEntry(long id, ContentValues v) {
        this.rowId = id;
        this.values = v;
    }

    public long getRowId() {
        return this.rowId;
    }

    public ContentValues getValues() {
        return this.values;
    }
}
