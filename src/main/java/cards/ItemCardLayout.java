package cards;

import android.content.Context;
import android.widget.TableLayout;

/**
 * The card of one list item, laid out as a table, knowing the row it shows.
 */
public class ItemCardLayout extends TableLayout {
    private final long rowId;

    public ItemCardLayout(Context context, long rowId) {
        super(context);
        this.rowId = rowId;
    }
}
