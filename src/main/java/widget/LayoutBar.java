package widget;

/**
 * Where one booking sits in a day's grid: its sub-column, first slot row, slot count, label and
 * colour, for the day of dayMillis.
 */
public class LayoutBar {
    private final long dayMillis;
    private final String label;
    private final int column;
    private final int row;
    private final int colorIndex;
    private final int rowSpan;

    public LayoutBar(long dayMillis, String label, int column, int row, int colorIndex, int rowSpan) {
        this.dayMillis = dayMillis;
        this.label = label;
        this.column = column;
        this.row = row;
        this.colorIndex = colorIndex;
        this.rowSpan = rowSpan;
    }

    public String getLabel() {
        return label;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public int getRowSpan() {
        return rowSpan;
    }
}
