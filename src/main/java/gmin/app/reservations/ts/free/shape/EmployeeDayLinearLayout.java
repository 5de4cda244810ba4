/*
 * A LinearLayout that carries one calendar day, as epoch millis plus separate year, month and day
 * fields, along with two flags. The selection flag is held in a private field, and isSelected is
 * overridden to read it, so select, deselect and reset decide what callers see. The fixed flag is
 * set only by the date constructor and is read through isFixed.
 */
package gmin.app.reservations.ts.free.shape;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class EmployeeDayLinearLayout extends LinearLayout {

    public long dateMillis;
    public int year;
    public int month;
    public int day;
    @SuppressWarnings("unused")
    public float weight;
    private boolean selected;

    Context context;

    @SuppressWarnings("unused")
    public void deselect() {
        this.selected = false;
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @SuppressWarnings("unused")
    public void select() {
        this.selected = true;
    }

    private boolean fixed;

    public boolean isFixed() {
        return this.fixed;
    }

    public void reset() {
        this.selected = false;
    }

    /**
     * Both branches leave the new view unselected, so a fresh day never starts selected whether or
     * not it is fixed.
     */
    public EmployeeDayLinearLayout(Context context, long dateMillis, int year, int month, int day, boolean isFixed) {
        super(context);
        this.context = context;
        this.dateMillis = dateMillis;
        this.year = year;
        this.month = month;
        this.day = day;
        this.fixed = isFixed;
        if (isFixed) {
            this.selected = false;
            reset();
        } else {
            deselect();
        }
    }

    /**
     * The inflation constructor sets no date fields, so they stay 0 and both flags stay false.
     */
    public EmployeeDayLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
