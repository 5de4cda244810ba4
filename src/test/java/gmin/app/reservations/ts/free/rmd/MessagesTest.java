/*
 * Drives the SMS paths through real activities. Each test seeds the settings database, inserts a
 * client and an appointment, clicks through screens, idles the main looper, then reads the message
 * off the last started intent or out of settings. The first test ticks one resource in the
 * mass-message filter and expects a smsto intent to the client booked on it. The second types
 * three templates in the configuration screen and checks that three different sending screens each
 * fill their own template. The third checks that an edited template is stored.
 */
package gmin.app.reservations.ts.free.rmd;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.ui.AbsenceLoader;
import app.ui.DatabaseHelper;
import app.ui.ScheduleDao;
import app.ui.SettingsStore;
import gmin.app.reservations.ts.free.AddAppointmentActivity;
import gmin.app.reservations.ts.free.AppConfigActivity;
import gmin.app.reservations.ts.free.CustomersActivity;
import gmin.app.reservations.ts.free.EditMessageTemplatesAct;
import gmin.app.reservations.ts.free.MassMessageActivity2;
import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.RecipientCheckBox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * SMS texts: a message to the clients booked on a ticked resource (MassMessageActivity2) and the SMS
 * templates (EditMessageTemplatesAct).
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    Application app = RuntimeEnvironment.getApplication();

    /** Client Ann, phone 5551234. */
    private long enterAnn(DatabaseHelper db) {
        // Column and table names are read from string resources, so these raw inserts follow
        // whatever names the app's schema uses.
        ContentValues client = new ContentValues();
        client.put(app.getString(R.string.personal_name), "Ann");
        client.put(app.getString(R.string.personal_mobile_1), "5551234");
        // The SQLite row id of the new client is returned and used by the callers as the client
        // id; insert gives -1 if the row could not be written.
        return db.getWritableDatabase().insert(app.getString(R.string.perctn), null, client);
    }

    /** The client booked today 10:00-11:00 on the resource; returns the appointment. */
    private long book(DatabaseHelper db, long clientId, long resourceId) {
        Calendar today = Calendar.getInstance();
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.C3_int_A2_year), today.get(Calendar.YEAR));
        cv.put(app.getString(R.string.C3_int_A3_month), today.get(Calendar.MONTH));
        cv.put(app.getString(R.string.C3_int_A4_day), today.get(Calendar.DAY_OF_MONTH));
        cv.put(app.getString(R.string.C3_int_A6_hour), 10);
        cv.put(app.getString(R.string.C3_int_A7_minute), 0);
        // The two duration columns hold the end hour and minute, not a length: 11 and 0 give the
        // 11:00 end of the 10:00 booking.
        cv.put(app.getString(R.string.C3_int_A8_duration), 11);
        cv.put(app.getString(R.string.C3_int_A9_duration), 0);
        // The client id is stored as text in the employees column.
        cv.put(app.getString(R.string.C3_text_employees), "" + clientId);
        cv.put(app.getString(R.string.C2_long_ID), resourceId);
        // insertEntry takes an Activity as its context, so a bare one is built for the call.
        return ScheduleDao.insertEntry(cv, Robolectric.buildActivity(Activity.class).get(), db);
    }

    @Test
    public void massMessageGoesToClientsOfTickedResource() {
        new SettingsStore(app).initializeDatabase(Locale.getDefault().getLanguage());
        // Marks the shadow telephony as SMS-capable before any SMS screen opens.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);
        DatabaseHelper db = new DatabaseHelper(app);
        ContentValues resource = new ContentValues();
        resource.put(app.getString(R.string.absence_fragment_name), "Room A");
        long resourceId = AbsenceLoader.insert(resource, app, db);
        book(db, enterAnn(db), resourceId);
        db.close();

        MassMessageActivity2 screen = Robolectric.buildActivity(MassMessageActivity2.class,
                new Intent(Intent.ACTION_PICK)).setup().get();
        screen.findViewById(R.id.btnFilterAppointments).performClick();
        // Idling the main looper runs the posted UI work, so the popup exists when it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing menuSeparate in the filter popup lists resources as rows holding
        // RecipientCheckBox views, which the loop below searches.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menuSeparate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout rows = screen.findViewById(R.id.tableHeaderAppointments);
        // Rows hold other views too, so every child of every row is checked and only the box whose
        // recipient id equals the resource id is ticked.
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof RecipientCheckBox && ((RecipientCheckBox) row.getChildAt(i)).getRecipientId() == resourceId) {
                    ((RecipientCheckBox) row.getChildAt(i)).setChecked(true);
                }
            }
        }
        // Lets the check-change handling run so the recipients count is updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // One recipient: Ann is the only client booked on Room A.
        assertEquals("1", ((TextView) screen.findViewById(R.id.textViewRecipientsCount)).getText().toString());
        ((EditText) screen.findViewById(R.id.editTextMessage)).setText("Closed on Friday");
        // The imageView9 control sends the message; idling lets the send run.
        screen.findViewById(R.id.imageView9).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The recipient travels as a smsto: URI with Ann's number, and the typed text as the
        // sms_body extra.
        assertEquals("smsto:5551234", sms.getDataString());
        assertEquals("Closed on Friday", sms.getStringExtra("sms_body"));
    }

    @Test
    public void templatesTypedInSettingsAreOfferedByTheirScreens() {
        new SettingsStore(app).initializeDatabase(Locale.getDefault().getLanguage());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);
        // Quick notifications are switched on before the configuration screen is built.
        SettingsStore.updateSetting(app, app.getString(R.string.quick_notifications_enabled), "Y");
        AppConfigActivity cfg = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        // Booking completed shows no client button, so its client token is typed; On the way's are the buttons'.
        String[] typed = {"We have started", "Hello " + app.getString(R.string.shortcut_customer_name), "Hello"};
        for (int md = 3; md <= 5; md++) {
            // Template rows are found by tag, the template number as a string; the click starts
            // the editor, which is then built from that started intent.
            cfg.findViewById(R.id.cfgTemplates).findViewWithTag("" + md).performClick();
            EditMessageTemplatesAct editor = Robolectric.buildActivity(EditMessageTemplatesAct.class,
                    shadowOf(cfg).getNextStartedActivity()).setup().get();
            EditText text = editor.findViewById(R.id.et_msg_template);
            text.setText(typed[md - 3]);
            // The caret goes to the end so the tokens appended by buttons land after the typed
            // text.
            text.setSelection(text.length());
            if (md == 5) {
                editor.findViewById(R.id.append_customer_name).performClick();
                editor.findViewById(R.id.append_booking_details).performClick();
            }
            editor.findViewById(R.id.ebtn_dln_done).performClick();
        }
        DatabaseHelper db = new DatabaseHelper(app);
        long ann = enterAnn(db);
        // Resource id -1: this appointment is booked on no resource.
        long appointment = book(db, ann, -1);
        ContentValues vehicle = new ContentValues();
        vehicle.put(app.getString(R.string.veh_name), "Blue van");
        vehicle.put(app.getString(R.string.db_VehiclesOwnerID), ann);
        ContentValues withVehicle = new ContentValues();
        // A vehicle owned by Ann is inserted and its row id written into the appointment's vehicle
        // column, giving the booking details something to show.
        withVehicle.put(app.getString(R.string.db_appt_vehicleid), db.getWritableDatabase().insert(app.getString(R.string.table_name), null, vehicle));
        db.getWritableDatabase().update(app.getString(R.string.tableAppointmentListName), withVehicle, "_id = ?", new String[]{"" + appointment});
        db.close();

        AddAppointmentActivity editor = Robolectric.buildActivity(AddAppointmentActivity.class,
                new Intent().putExtra("appointment_db_id", appointment)).setup().get();
        editor.findViewById(R.id.etSelectCustomer).performClick();
        // The SMS button in the customer popup sends template 5.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btSendSMS).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Template 5 filled: the name token gives Ann, and the booking-details token gives the
        // vehicle name after a double space.
        assertEquals("Hello Ann  Blue van", shadowOf(editor).getNextStartedActivity().getStringExtra("sms_body"));

        CustomersActivity customers = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        ArrayList<View> rows = new ArrayList<>();
        // Customer rows are tagged with content description cu_ plus the client id; the clickable
        // row is the parent of the matched view.
        customers.findViewById(R.id.customers_list_layout).findViewsWithText(rows, "cu_" + ann, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((View) rows.get(0).getParent()).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.itemmenu_pop_sms).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The customers screen uses template 4, whose typed name token becomes Ann.
        assertEquals("Hello Ann", shadowOf(customers).getNextStartedActivity().getStringExtra("sms_body"));

        MassMessageActivity2 mass = Robolectric.buildActivity(MassMessageActivity2.class, new Intent(Intent.ACTION_PICK)).setup().get();
        // A freshly opened mass-message screen is prefilled with template 3.
        assertEquals("We have started", ((EditText) mass.findViewById(R.id.editTextMessage)).getText().toString());
    }

    @Test
    public void editedTemplateIsSaved() {
        new SettingsStore(app).initializeDatabase(Locale.getDefault().getLanguage());
        // The md extra selects the template; the settings key read below shows that 2 is the
        // reminder SMS template.
        EditMessageTemplatesAct screen = Robolectric.buildActivity(EditMessageTemplatesAct.class,
                new Intent().putExtra("md", 2)).setup().get();
        EditText text = (EditText) screen.findViewById(R.id.et_msg_template);
        text.setText("See you");
        text.setSelection(text.length());
        screen.findViewById(R.id.append_booking_date).performClick();
        screen.findViewById(R.id.ebtn_dln_done).performClick();

        // The appended token follows the text after a space; trim drops any trailing whitespace
        // the append leaves.
        assertEquals("See you " + app.getString(R.string.shortcut_booking_date),
                SettingsStore.querySetting(app, app.getString(R.string.settings_reminder_sms_template)).trim());
    }
}
