/*
 * Reorders the appointment groups on the group order screen by sending the drag events a real drag
 * would produce. It then checks that the new order is saved and is the order listed by the
 * appointment editor's group choice. It also checks that the reset button restores the starting
 * order. stored reads the saved order through the color mapper's entries, while labels reads the
 * button texts under a view. The same list can therefore be compared across the screen, the store
 * and the editor popup.
 */
package gmin.app.reservations.ts.free;

import android.content.ClipData;
import android.content.ClipDescription;
import android.view.DragEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.ui.AppointmentColorMapper;
import app.ui.DatabaseHelper;
import app.ui.RecordEntry;

import static gmin.app.reservations.ts.free.MainUi.*;
import static org.junit.Assert.*;

/** Settings → group order: a group dragged to another place is saved, the appointment editor's group choice follows, reset brings the default back. */
@RunWith(RobolectricTestRunner.class)
public class GroupOrderTest {

    /**
     * Opens the group order screen as a user does: the main menu, then the settings screen's group
     * order entry.
     */
    private static SetGrpListPositionAct openOrder(CsAppMl21Activity main) {
        menu(main, R.id.menu_cfg);
        AppConfigActivity cfg = next(main, AppConfigActivity.class);
        click(cfg, R.id.btnCfgGroupOrder);
        return next(cfg, SetGrpListPositionAct.class);
    }

    private static ArrayList<String> labels(View root) {
        ArrayList<String> out = new ArrayList<>();
        for (Button b : find(root, Button.class))
            out.add(b.getText().toString());
        return out;
    }

    private static ArrayList<String> stored(CsAppMl21Activity main) {
        ArrayList<String> out = new ArrayList<>();
        // Each loaded entry contributes its label value, in the order the mapper returns, which is
        // the saved group order.
        for (RecordEntry e : AppointmentColorMapper.loadEntries(main, new DatabaseHelper(main)))
            out.add(e.getValues().getAsString(main.getString(R.string.BT_LABEL)));
        return out;
    }

    /** What the system sends a row while a finger drags over it. */
    private static void drag(View row, int action, View source) {
        // The clip carries the dragged row's tag as both its label and its text.
        ClipData clip = ClipData.newPlainText((CharSequence) source.getTag(), (CharSequence) source.getTag());
        // Builds a drag event with zero coordinates; only the action, and the clip taken from the
        // source, change between calls.
        row.dispatchDragEvent(DragEvent.obtain(action, 0, 0, 0, 0, 0, null, clip.getDescription(), clip, null, null, false));
    }

    @Test
    public void dragSaveShowReset() {
        CsAppMl21Activity main = launch();
        ArrayList<String> before = stored(main);
        SetGrpListPositionAct order = openOrder(main);
        ArrayList<Button> rows = find(order.findViewById(R.id.groupsLayout), Button.class);
        assertEquals(before, labels(order.findViewById(R.id.groupsLayout)));

        // long-press the first group and drop it on the third
        longClick(rows.get(0));
        // Every row first gets DRAG_STARTED, as the system delivers it to each view, so each row
        // is ready for the later events.
        for (Button row : rows)
            drag(row, DragEvent.ACTION_DRAG_STARTED, rows.get(0));
        // Entering and leaving the source row, then entering the third row, mirrors a finger
        // moving off the first row before the drop.
        drag(rows.get(0), DragEvent.ACTION_DRAG_ENTERED, rows.get(0));
        drag(rows.get(0), DragEvent.ACTION_DRAG_EXITED, rows.get(0));
        drag(rows.get(2), DragEvent.ACTION_DRAG_ENTERED, rows.get(0));
        drag(rows.get(2), DragEvent.ACTION_DROP, rows.get(0));
        // Runs any work queued on the main looper by the drop before the rows are read.
        idle();
        ArrayList<String> moved = new ArrayList<>(before);
        // Expected order: the first label is removed and reinserted at index 2, so A,B,C,D becomes
        // B,C,A,D.
        moved.add(2, moved.remove(0));
        assertEquals(moved, labels(order.findViewById(R.id.groupsLayout)));
        click(order, R.id.okBtn);
        assertTrue(order.isFinishing());
        // After OK the order in the store matches the moved order on screen.
        assertEquals(moved, stored(main));

        // the appointment editor opened from the main screen lists the groups in the new order
        click(main, R.id.btnApptMakeNew);
        AddAppointmentActivity appt = next(main, AddAppointmentActivity.class);
        click(appt, R.id.etSelectEmployee);
        // The editor's employee choice popup shows the groups as buttons in the saved order.
        assertEquals(moved, labels(popupView(R.id.dialogButtonPanel)));

        order = openOrder(main);
        assertEquals(moved, labels(order.findViewById(R.id.groupsLayout)));
        // Reset restores the starting order on screen, and the following OK stores it.
        click(order, R.id.resetBtn);
        assertEquals(before, labels(order.findViewById(R.id.groupsLayout)));
        click(order, R.id.okBtn);
        assertEquals(before, stored(main));
    }
}
