/*
 * A plain Button that carries a label id, a row and a column as public ints, set by the
 * constructor and changeable freely afterward.
 */
package app.ui;

import android.content.Context;
import android.widget.Button;

/**
 * A Button that carries three extra int values.
 */
public class TaggedButton extends Button {

    public int labelId;
    public int rowIndex;
    public int colIndex;

    public TaggedButton(Context context, int labelId, int row, int column) {
        super(context);
        this.labelId = labelId;
        this.rowIndex = row;
        this.colIndex = column;
    }
}
