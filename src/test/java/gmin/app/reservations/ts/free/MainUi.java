package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import gmin.app.reservations.ts.free.shape.EmployeeDayLinearLayout;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import widget.HourSlotButton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the main screen as a user does, starting from the launcher: opens what a tap started,
 * hands results back, answers popups and dialogs. Data is entered through the screens.
 */
final class MainUi {
    private MainUi() {
    }

    private static final Map<Activity, ActivityController<?>> shown = new WeakHashMap<>();

    /** The launcher, then the main screen it opens. */
    static CsAppMl21Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity start = open(CsAppStartActivity.class, intent);
        return next(start, CsAppMl21Activity.class);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shown.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        return open(type, started(from, type));
    }

    static Intent started(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Hands the finished child's result to the parent, which comes back to the front. */
    static void back(Activity parent, Activity child) {
        ActivityController<?> controller = shown.get(parent);
        controller.pause().stop();
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        controller.restart().start().resume();
        idle();
    }

    static void destroy(Activity a) {
        shown.get(a).pause().stop().destroy();
        idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void longClick(View v) {
        v.performLongClick();
        idle();
    }

    static View popupView(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(id);
    }

    static void popup(int id) {
        popupView(id).performClick();
        idle();
    }

    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_yes).performClick();
        idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ArrayList<View> children(Activity a, int id) {
        ArrayList<View> out = new ArrayList<>();
        ViewGroup group = (ViewGroup) a.findViewById(id);
        for (int i = 0; i < group.getChildCount(); i++) {
            out.add(group.getChildAt(i));
        }
        return out;
    }

    /** Every view of this type under the main screen's grid, in layout order. */
    static <T extends View> ArrayList<T> find(View root, Class<T> type) {
        ArrayList<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }

    static HourSlotButton slot(Activity main, int row) {
        return (HourSlotButton) ((ViewGroup) main.findViewById(R.id.day_hours_container)).getChildAt(row);
    }

    /** The first day's column of this employee: its place among the first day's header cells. */
    static int column(Activity main, String employee) {
        for (widget.DayCellButton cell : find(main.findViewById(R.id.day_scrollcontainer_rows), widget.DayCellButton.class)) {
            if (cell.getText().toString().equals(employee)) {
                return find(main.findViewById(R.id.day_scrollcontainer_rows), widget.DayCellButton.class).indexOf(cell);
            }
        }
        throw new AssertionError("no column " + employee);
    }

    /** The appointments drawn in one column. */
    static ArrayList<AppointmentView> booked(Activity main, int column) {
        return find(find(main.findViewById(R.id.day_scrollcontainer), EmployeeDayLinearLayout.class).get(column), AppointmentView.class);
    }

    /** Touches a day column (0 = first shown) at a grid row, as a finger does. */
    static EmployeeDayLinearLayout touch(Activity main, int column, int row) {
        EmployeeDayLinearLayout day = find(main.findViewById(R.id.day_scrollcontainer), EmployeeDayLinearLayout.class).get(column);
        float y = row * main.getResources().getDimensionPixelSize(R.dimen.day_grid_label_height);
        day.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        idle();
        return day;
    }

    /** Taps the first view under root showing exactly this text. */
    static void tap(View root, String text) {
        for (android.widget.TextView v : find(root, android.widget.TextView.class)) {
            if (v.getText().toString().equals(text)) {
                v.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    static View popupRoot() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().getRootView();
    }

    /** The appointments drawn in the grid. */
    static ArrayList<AppointmentView> booked(Activity main) {
        return find(main.findViewById(R.id.day_scrollcontainer), AppointmentView.class);
    }

    /**
     * Books an appointment for the first customer in the employee's column at a grid row: touch
     * the free place, long-press it, "new appointment", pick the customer, save.
     */
    static void book(CsAppMl21Activity main, int column, int row) {
        EmployeeDayLinearLayout col = touch(main, column, row);
        longClick(col);
        popup(R.id.mi_make_appt);
        AddAppointmentActivity appt = next(main, AddAppointmentActivity.class);
        click(appt, R.id.etSelectCustomer);
        CustomersActivity customers = next(appt, CustomersActivity.class);
        ((ViewGroup) customers.findViewById(R.id.customers_list_layout)).getChildAt(0).performClick();
        idle();
        back(appt, customers);
        click(appt, R.id.imSave);
        // the screen saves a moment after the tap, once its progress layer is drawn
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        back(main, appt);
    }

    /** Adds a customer through the customer list the menu opens. */
    static void addCustomer(CsAppMl21Activity main, String name, String phone, String email) {
        menu(main, R.id.menu_customers);
        CustomersActivity list = next(main, CustomersActivity.class);
        click(list, R.id.customers_menu_add);
        CreateUserActivity editor = next(list, CreateUserActivity.class);
        type(editor, R.id.firstNameText, name);
        type(editor, R.id.phoneText, phone);
        type(editor, R.id.addressText, email);
        click(editor, R.id.confirm);
        back(list, editor);
        list.finish();
        back(main, list);
    }

    /** Adds an employee (a grid column) through settings, then returns to the main screen. */
    static void addEmployee(CsAppMl21Activity main, String name) {
        menu(main, R.id.menu_cfg);
        AppConfigActivity cfg = next(main, AppConfigActivity.class);
        click(cfg, R.id.btnCfgEmployees);
        EmployeesSchedule schedule = next(cfg, EmployeesSchedule.class);
        click(schedule, R.id.plusButton);
        EditEmployeeAct editor = next(schedule, EditEmployeeAct.class);
        type(editor, R.id.et_edp_name, name);
        click(editor, R.id.ebtn_dln_done);
        back(schedule, editor);
        cfg.finish();
        back(main, cfg);
    }

    /** Opens the app menu and taps one of its entries. */
    static void menu(CsAppMl21Activity main, int id) {
        click(main, R.id.ibtnMenu);
        popup(id);
    }
}
