/*
 * Tests the record list reached from the main menu and the record editor under Robolectric, adding
 * records through the editor and reading the RecyclerView after forcing a layout. A row reacts to
 * how long it is held, so press sends a raw down and up touch pair: 10 ms opens the editor, or in
 * picker mode returns the record, while 800 ms shows the selection overlay used for deleting. Some
 * tests cross into the client screens through CustomersTest helpers to give a record an owner,
 * then check the owner's call and SMS actions, the start date and the timeline link.
 */
package gmin.app.reservations.ts.free.clients;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import app.ui.TimeFormatter;
import gmin.app.reservations.ts.free.CreateUserActivity;
import gmin.app.reservations.ts.free.CustomersActivity;
import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.timeline.ActTimeLine;
import gmin.app.reservations.ts.free.vehicles.ActVehicle;
import gmin.app.reservations.ts.free.vehicles.ActVehiclesList;

import static gmin.app.reservations.ts.free.clients.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The vehicle/employee records list (main screen menu) and the record editor. */
@RunWith(RobolectricTestRunner.class)
public class VehiclesTest {

    @Before
    public void setUp() {
        installApp();
    }

    /**
     * Adds one record and returns the same list once back has delivered the editor's result, so
     * callers can chain further adds or row lookups.
     */
    static ActVehiclesList addVehicle(ActVehiclesList list, String name) {
        click(list, R.id.btnCreateNew);
        ActVehicle editor = next(list, ActVehicle.class);
        type(editor, R.id.productName, name);
        click(editor, R.id.btnYes);
        back(list, editor);
        return list;
    }

    /**
     * The same forced layout as in the timeline tests, applied to the list's contentReservations
     * view so its rows exist as children.
     */
    static RecyclerView rows(Activity list) {
        RecyclerView rows = list.findViewById(R.id.contentReservations);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        return rows;
    }

    /** A press on a row held for {@code millis}. */
    static void press(View row, long millis) throws InterruptedException {
        // Both events share the down time t, and the up event is stamped t plus millis, so the
        // hold length shows in the event times; SystemClock.sleep moves Robolectric's clock by the
        // same span, and Thread.sleep waits that span in real time.
        long t = SystemClock.uptimeMillis();
        // The point 1,1 lies inside a row laid out within the 1000 by 2000 area that rows forces.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        SystemClock.sleep(millis);
        Thread.sleep(millis);
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    @Test
    public void recordsAreListedSearchedAndPicked() throws Exception {
        ActVehiclesList list = fromMenu(R.id.menu_customers_list, ActVehiclesList.class);
        addVehicle(list, "Van AB-123");
        addVehicle(list, "Truck CD-456");
        // row returns null when no child's text starts with the name, so assertNotNull shows the
        // record is listed.
        assertNotNull(row(rows(list), "Van AB-123"));
        type(list, R.id.contentSearch, "Truck");
        // Searching for Truck leaves one of the two records.
        assertEquals(1, rows(list).getAdapter().getItemCount());
        assertNotNull(row(rows(list), "Truck CD-456"));

        // The appointment editor picks a record with md=1 for a customer not saved yet (oid -2).
        ActVehiclesList picker = open(ActVehiclesList.class, new Intent().putExtra("md", 1).putExtra("oid", -2L));
        // A short press in picker mode ends the screen with RESULT_OK and an id above 0 in the
        // result.
        press(row(rows(picker), "Van AB-123"), 10);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(shadowOf(picker).getResultIntent().getLongExtra("id", -1) > 0);
    }

    @Test
    public void emptyNameIsNotSaved() {
        ActVehiclesList list = fromMenu(R.id.menu_customers_list, ActVehiclesList.class);
        click(list, R.id.btnCreateNew);
        ActVehicle editor = next(list, ActVehicle.class);
        click(editor, R.id.btnYes);
        assertFalse(editor.isFinishing());
        // A name of only spaces is refused just like an empty one, and the editor stays open both
        // times.
        type(editor, R.id.productName, "   ");
        click(editor, R.id.btnYes);
        assertFalse(editor.isFinishing());
    }

    @Test
    public void vehicleFromTheListIsKeptWhenANewClientIsCancelledOrSaved() throws Exception {
        addVehicle(fromMenu(R.id.menu_customers_list, ActVehiclesList.class), "Van AB-123");
        CustomersActivity customers = fromMenu(R.id.menu_customers, CustomersActivity.class);
        click(customers, R.id.customers_menu_add);
        CreateUserActivity client = next(customers, CreateUserActivity.class);
        // Cancelling a new client and then adding a different one must not attach either client to
        // the existing record, which the owner button checked below shows.
        click(client, R.id.cancelMember);
        back(customers, client);
        CustomersTest.addCustomer("Ann Lee", "5550101");

        ActVehiclesList list = fromMenu(R.id.menu_customers_list, ActVehiclesList.class);
        assertNotNull(row(rows(list), "Van AB-123"));
        press(row(rows(list), "Van AB-123"), 10);
        ActVehicle editor = next(list, ActVehicle.class);
        assertNotEquals("Ann Lee", ((Button) editor.findViewById(R.id.btnPickUser)).getText().toString().trim());
    }

    @Test
    public void licenceTextSurvivesSaveAndReopen() throws Exception {
        ActVehiclesList list = fromMenu(R.id.menu_customers_list, ActVehiclesList.class);
        click(list, R.id.btnCreateNew);
        ActVehicle editor = next(list, ActVehicle.class);
        type(editor, R.id.productName, "Van AB-123");
        type(editor, R.id.phone, "Licence 42-XY");
        click(editor, R.id.btnYes);
        back(list, editor);
        press(row(rows(list), "Van AB-123"), 10);
        editor = next(list, ActVehicle.class);
        assertEquals("Licence 42-XY", texts(editor.findViewById(R.id.phone)).get(0));
    }

    @Test
    public void selectedRecordsAreDeletedFromTheList() throws Exception {
        ActVehiclesList list = fromMenu(R.id.menu_customers_list, ActVehiclesList.class);
        int before = rows(list).getAdapter().getItemCount();
        // The 800 ms hold selects the row and shows contentOverlay; btnYes there deletes the
        // selection, and the count falls back to its value before the add.
        press(row(rows(addVehicle(list, "Van AB-123")), "Van AB-123"), 800);
        assertEquals(View.VISIBLE, list.findViewById(R.id.contentOverlay).getVisibility());
        click(list, R.id.btnYes);
        assertEquals(before, rows(list).getAdapter().getItemCount());
        assertNull(row(rows(list), "Van AB-123"));
    }

    @Test
    public void recordGetsOwnerAndDateAndIsDeleted() throws Exception {
        CustomersTest.addCustomer("Ann Lee", "5550101");
        ActVehiclesList list = addVehicle(fromMenu(R.id.menu_customers_list, ActVehiclesList.class), "Van AB-123");
        press(row(rows(list), "Van AB-123"), 10);
        ActVehicle editor = next(list, ActVehicle.class);

        click(editor, R.id.btnPickUser);
        CustomersActivity customers = next(editor, CustomersActivity.class);
        // tapRow picks the client in the list opened from btnPickUser; back returns that choice,
        // and the button then shows the client's name.
        CustomersTest.tapRow(customers, "Ann Lee");
        back(editor, customers);
        assertEquals("Ann Lee", ((Button) editor.findViewById(R.id.btnPickUser)).getText().toString().trim());

        // With an owner, the owner button opens the owner options: call dials, SMS writes.
        shadowOf((TelephonyManager) editor.getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);
        // The dial intent is given a resolving activity in the shadow package manager, and SMS
        // capability is switched on, so both owner actions have something to start.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550101"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "dialer.Dial";
        shadowOf(editor.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        click(editor, R.id.btnPickUser);
        ShadowDialog.getLatestDialog().findViewById(R.id.menuMakePhoneCall).performClick();
        idle();
        // Call starts an intent with a tel: URI for the owner's number, and SMS starts one with
        // smsto: and the same number.
        assertEquals("tel:5550101", shadowOf(editor).getNextStartedActivity().getDataString());
        click(editor, R.id.btnPickUser);
        ShadowDialog.getLatestDialog().findViewById(R.id.menuSendMessage).performClick();
        idle();
        assertEquals("smsto:5550101", shadowOf(editor).getNextStartedActivity().getDataString());

        click(editor, R.id.btnPickFromDate);
        pickDate(editor, 2031, Calendar.MAY, 17);
        // The expected label is built by the app's own TimeFormatter from the same day, so the
        // comparison does not depend on the date format in use.
        Calendar picked = Calendar.getInstance();
        picked.set(2031, Calendar.MAY, 17);
        String shown = TimeFormatter.formatDate(editor, picked);
        assertEquals(shown, ((Button) editor.findViewById(R.id.btnPickFromDate)).getText().toString());
        click(editor, R.id.btnYes);
        back(list, editor);

        press(row(rows(list), "Van AB-123"), 10);
        editor = next(list, ActVehicle.class);
        // After saving and reopening, the button shows the same label, so the date was stored.
        assertEquals(shown, ((Button) editor.findViewById(R.id.btnPickFromDate)).getText().toString());
        click(editor, R.id.btnShowTimeLine);
        // The timeline is started with the record's id in pi, and that id is above 0 once the
        // record is saved.
        assertTrue(started(editor, ActTimeLine.class).getLongExtra("pi", -1) > 0);
        click(editor, R.id.btnDelete);
        // The delete asks first; after confirming, the editor's result goes back to the list and
        // the row is gone.
        confirm();
        back(list, editor);
        assertNull(row(rows(list), "Van AB-123"));
    }
}
