/*
 * Runs the screen that creates a new appointment or edits a saved one in the appointments table.
 * Its fields hold a working copy of the slot (date, start, end, duration), the chosen servant,
 * customer, vehicle and event, two reminder statuses and the service id list. onCreate reads the
 * intent extras and wires the controls. onStart fills the fields from the saved row or from
 * defaults. Pickers started for a result report back through onActivityResult, which usually
 * repeats the conflict check that enables or dims the save button. saveAppointment checks its
 * preconditions, writes the row, updates reminders and the sync timestamp, reschedules every alarm
 * and finishes.
 */
package gmin.app.reservations.ts.free;

import app.ui.AbsenceLoader;
import app.ui.ActionDialogs;
import app.ui.AdBannerLoader;
import app.ui.AppointmentColorMapper;
import app.ui.ButtonPopupHelper;
import app.ui.CallTimerPopup;
import app.ui.ChangeTriggers;
import app.ui.ConfirmDialogs;
import app.ui.ContactDao;
import app.ui.CountdownDisplay;
import app.ui.DatabaseHelper;
import app.ui.HistoryEntry;
import app.ui.HistoryLoader;
import app.ui.ItemMenuHelper;
import app.ui.MessageSender;
import app.ui.OptionMenu;
import app.ui.PanelToggle;
import app.ui.PermissionHelper;
import app.ui.PhoneActions;
import app.ui.PopupMenuHelper;
import app.ui.ProductExpiry;
import app.ui.RecordEntry;
import app.ui.DurationFormatter;
import app.ui.ReminderSender;
import app.ui.ReservationRepository;
import app.ui.RowQueries;
import app.ui.ScheduleDao;
import app.ui.ServicePopup;
import app.ui.SettingsStore;
import app.ui.SyncStateStore;
import app.ui.ThemeUtils;
import app.ui.TimeFormatter;
import app.reminder.AlarmScheduler;
import app.reminder.SmsDispatcher;
import app.reminder.SmsNotifier;
import app.reminder.SmsReminderSender;
import app.power.AlarmPermission;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.ts.free.timeline.ActTimeLine;
import gmin.app.reservations.ts.free.vehicles.ActVehicle;
import gmin.app.reservations.ts.free.vehicles.ActVehiclesList;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The suppressed lint check concerns passing cursor.getColumnIndex results straight into cursor
 * getters, as loadAppointment does. A column missing from its projection would make getColumnIndex
 * return -1.
 */
@SuppressLint("Range")
public class AddAppointmentActivity extends ComponentActivity {
    /**
     * Lets the many anonymous listeners and callbacks below reach the activity as a Context or a
     * view finder without writing AddAppointmentActivity.this.
     */
    private final ComponentActivity context = this;
    /**
     * Request codes for startActivityForResult; onActivityResult compares against
     * reqServiceSelect, reqVehicle, reqTimeline and reqCustomer. reqExactAlarm has no branch
     * there, and the pending recheck in onResume deals with the return from that screen.
     */
    private final int reqServiceSelect = 43612;
    private final int reqExactAlarm    = 43613;
    private final int reqVehicle       = 17982;
    private final int reqTimeline      = 17903;
    private final int reqCustomer      = 17904;
    private final int modeNew  = 1;
    private final int modeEdit = 2;
    /**
     * A reminder status of -2 means "not loaded yet" and -1 means "no reminder"; any other value
     * is a status id from OptionMenu's menus. loadAppointment replaces only -2, so a status picked
     * on this screen survives later onStart calls, and onStart turns a leftover -2 into -1.
     */
    int statusId1 = -2;
    int statusId2 = -2;
    /**
     * -1 means no servant is chosen; saveAppointment refuses to save in that state, and
     * showServant is the only place that sets a real id after a row lookup succeeds.
     */
    long servantId = -1;
    private int mode = modeNew;
    /**
     * The slot fields hold -1 until filled from the intent, the current time or the saved row.
     * month is zero-based because it goes straight into Calendar.MONTH, and endHour can be 24 when
     * the duration menu clamps an appointment at midnight.
     */
    private int minute;
    private int hour;
    private int year;
    private int month;
    private int day;
    private int endHour;
    private int endMinute;
    /**
     * -1 means not set; onStart (new appointment) and loadAppointment (saved one) fill it only
     * while it still holds -1.
     */
    private int durationMinutes = -1;
    /**
     * Substituted for the extra-text token when the customer message text is built in
     * customerCallback.
     */
    String placeholder = "";
    private EditText descriptionEdit;
    private EditText nameEdit;
    private DatabaseHelper dbHelper;
    /**
     * Created with the no-argument constructor while the activity is built, so it is bound to the
     * main thread's looper and the runnables posted to it may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * True when the saved row's reminder column equals R.integer.flagged. While true,
     * saveAppointment skips the reminder withdraw and reschedule calls, and the delete
     * confirmation does nothing.
     */
    private boolean flagged;
    /**
     * Set when ensurePermissions stopped a save by opening a prompt or a settings screen, and
     * consumed by onResume.
     */
    private boolean permissionCheckPending = false;
    /**
     * When non-null, onRequestPermissionsResult clicks this view once after a grant and then
     * clears it.
     */
    private LinearLayout pendingClickView = null;
    /**
     * Static, set in onCreate, and passed to the text editor as "tn" so that screen knows which
     * table holds the row.
     */
    static String tableName;
    private AdView adView;
    /**
     * -2 means no customer or vehicle is chosen; any other value is a row id. The save writes -1
     * for a missing vehicle and an empty string for a missing customer.
     */
    long customerId = -2;
    long vehicleId = -2;
    /**
     * "?" means the id list has not been loaded. onStart turns it into "" for a new appointment,
     * and the save leaves the column out while it is still "?".
     */
    String serviceIds = "?";
    static long pendingId;
    /**
     * Row whose timer columns the countdown display and the timer popup use: the appointment
     * itself when editing, otherwise the draft row that createDraft provides.
     */
    long pendingRecordId = 0;
    CountdownDisplay countdownDisplay;
    /**
     * Static, so it is shared by every instance and reset from the intent in each onCreate; -1
     * marks a new appointment.
     */
    private static long appointmentId;
    /**
     * Static like appointmentId; -1 means no event is chosen, and saveAppointment will not write
     * until one is.
     */
    private static long eventId = -1;
    private PanelToggle adLoader;
    /**
     * Each of these stays null until the end of the first loadAppointment call, so a new
     * appointment never gets a snapshot. The save comparison treats null as "unchanged".
     */
    private Integer originalYear = null;
    private Integer originalMonth = null;
    private Integer originalDay = null;
    private Integer originalHour = null;
    private Integer originalMinute = null;
    private Integer originalDuration = null;
    private Boolean originalFlagged = null;
    private Long originalServantId = null;
    private Long originalEventId = null;
    /**
     * Static and reset in onCreate. It becomes true when a date or time picker returns a value
     * different from the one it was given. It then restores normal text colours, adds date extras
     * to the result, sets the reminderChanged value and triggers the reminder withdraw/reschedule
     * around the update.
     */
    static boolean changed;
    /**
     * With no customer, hides the name and dims the row to 0.6 alpha. Otherwise shows the name
     * formatted in mode 2. An empty or null name returns early, leaving the visibility and alpha
     * as they were.
     */
    private void updateCustomerView() {
        if (customerId == -2) {
            findViewById(R.id.etCustomerName).setVisibility(View.GONE);
            findViewById(R.id.layCustomer).setAlpha((float) 0.6);
        } else {
            String sName  = ContactDao.formatName(context, dbHelper, customerId, 2);
            if (sName == null || sName.isEmpty()) {
                return;
            }
            ((TextView) findViewById(R.id.etCustomerName)).setText(sName);
            ((TextView) findViewById(R.id.etCustomerName)).setVisibility(View.VISIBLE);
            findViewById(R.id.layCustomer).setAlpha(1);
        }
    }
    /**
     * Without a customer, opens CustomersActivity with "ppm" set, and the chosen "pid" comes back
     * under reqCustomer. With a customer, shows the contact menu for that customer, whose choices
     * are handled by customerCallback. The add option is disabled when the smssend setting is "N".
     */
    private void setupCustomerClick() {
        findViewById(R.id.etSelectCustomer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (customerId == -2) {
                    Intent intent = new Intent(getApplicationContext(), CustomersActivity.class);
                    intent.putExtra("ppm", new Boolean(true));
                    startActivityForResult(intent, reqCustomer);
                } else {
                    ContentValues dbVlist = ContactDao.getContact(customerId, context, dbHelper);
                    if (dbVlist != null && dbVlist.size() != 0) {
                        String name = dbVlist.getAsString(context.getString(R.string.db_clist_fname));
                        // The space is added only after a non-empty first name, so "Ann" and "Lee"
                        // give "Ann Lee", while an empty first name gives just "Lee".
                        if (!name.isEmpty()) {
                            name += " ";
                        }
                        name += dbVlist.getAsString(context.getString(R.string.db_clist_lname));
                        boolean enableAdd = !SettingsStore.querySetting(context, context.getString(R.string.smssend)).trim().equals("N");
                        ReminderSender.showContactMenu(context, dbHelper, name,
                                dbVlist.getAsString(context.getString(R.string.db_clist_phone)),
                                customerId, enableAdd, customerCallback,
                                (TextView) findViewById(R.id.etCustomerName));
                    }
                }
            }
        });
    }
    /**
     * Builds one Calendar from the slot fields and uses it for the date button, the start label
     * and the combined day-date-time label. It then moves the same Calendar to the end hour and
     * minute for the end label, so all labels share one date.
     */
    private void updateDateTimeViews() {
        String tv;
        final Calendar cal = Calendar.getInstance();
        // Seconds are zeroed so the formatted times show the slot exactly and carry no leftover
        // seconds from the current clock.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);

        ((Button) findViewById(R.id.etSelectDate)).setText(String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal));
        ((TextView) findViewById(R.id.etSelectStartTime)).setText(TimeFormatter.formatTime(context,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE)));
        // Once the slot has changed, the alert colours that loadAppointment gives a flagged
        // appointment are replaced by the normal text colour.
        if (changed) {
            ((TextView) findViewById(R.id.etSelectDate)).setTextColor(ThemeUtils.resolveThemeColor(context, R.attr.textColorPrimaryRev));
            ((TextView) findViewById(R.id.etSelectStartTime)).setTextColor(ThemeUtils.resolveThemeColor(context, R.attr.textColorPrimaryRev));
            ((TextView) findViewById(R.id.etSelectEndTime)).setTextColor(ThemeUtils.resolveThemeColor(context, R.attr.textColorPrimaryRev));
            ((TextView) findViewById(R.id.etSelectDuration)).setTextColor(ThemeUtils.resolveThemeColor(context, R.attr.textColorPrimaryRev));
        }
        // a flagged appointment keeps its "** ... **" marks until the date/time is changed
        if (!changed && ((TextView) findViewById(R.id.etSelectDuration)).getText().toString().contains("**")) {
            tv = "** "
                    + TimeFormatter.dayName(getApplicationContext(), cal)
                    + " - " + TimeFormatter.formatDate(getApplicationContext(), cal)
                    + " - " + TimeFormatter.formatTime(getApplicationContext(), cal)
                    + " **";
        } else {
            tv = TimeFormatter.dayName(getApplicationContext(), cal)
                    + " - " + TimeFormatter.formatDate(getApplicationContext(), cal)
                    + " - " + TimeFormatter.formatTime(getApplicationContext(), cal);
        }
        ((TextView) findViewById(R.id.etSelectDuration)).setText(tv);
        // Calendar is lenient by default, so endHour 24 rolls over to 0 on the next day. An end
        // clamped at midnight therefore shows as 0:00, because the label reads the hour back from
        // the Calendar.
        cal.set(Calendar.HOUR_OF_DAY, endHour);
        cal.set(Calendar.MINUTE, endMinute);
        ((TextView) findViewById(R.id.etSelectEndTime)).setText(TimeFormatter.formatTime(context,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE)));
    }
    /**
     * The length comes from TimeFormatter.durationMinutes over the start and end fields, not from
     * durationMinutes, so after the midnight clamp the title can differ from the value chosen in
     * the menu.
     */
    private void updateDurationView() {
        ((TextView) context.findViewById(R.id.etSelectDurationTitle)).setText(TimeFormatter.formatDuration(
                context,
                TimeFormatter.durationMinutes(hour, minute, endHour, endMinute)));
    }
    /**
     * With no event, shows "-". Otherwise shows the event name and repeats the conflict check that
     * enables or dims the save button. If the event row cannot be loaded, it returns before
     * touching the label or the button.
     */
    private void refreshEventButton() {
        if (eventId == -1) {
            ((TextView) findViewById(R.id.etInterval)).setText("-");
        } else {
            ContentValues dbVlist = AbsenceLoader.loadById(eventId, context, dbHelper);
            if (dbVlist == null || dbVlist.size() == 0) return;
            ((TextView) findViewById(R.id.etInterval)).setText(AbsenceLoader.getName(
                    eventId, context, dbHelper));
            SettingsStore set = new SettingsStore(context);
            ContentValues settings = SettingsStore.readAllSettings(context);

            // the save button is disabled while the chosen slot collides with another appointment
            if (ReservationRepository.hasConflict(context, dbHelper, eventId, year, month, day, hour, minute, durationMinutes, servantId, appointmentId, settings) ) {
                    ((ImageButton) findViewById(R.id.imSave)).setClickable(false);
                    ((ImageButton) findViewById(R.id.imSave)).setAlpha((float) 0.7);
            } else {
                ((ImageButton) findViewById(R.id.imSave)).setClickable(true);
                    ((ImageButton) findViewById(R.id.imSave)).setAlpha((float) 1);
            }
        }
    }
    public AddAppointmentActivity() {
        super();
    }
    /**
     * The icons come from OptionMenu for the current status ids; these run after every status
     * change so the icons match the text rows.
     */
    private void refreshStatusIcon1() { ((ImageView) findViewById(R.id.ivInfo1)).setImageResource(OptionMenu.getStatusIcon(context, statusId1)); }
    private void refreshStatusIcon2() { ((ImageView) findViewById(R.id.ivInfo2)).setImageResource(OptionMenu.getStatusIcon(context, statusId2)); }
    /**
     * With no vehicle, shows both vehicle rows at 0.4 alpha and hides the vehicle name. Otherwise
     * shows the name and, by the stored type, hides one of the two rows. If the vehicle's owner id
     * resolves to a non-empty name, it becomes customerId, but the customer row is not refreshed
     * here.
     */
    private void updateServantView() {
        if (vehicleId == -2) {
            findViewById(R.id.layVehicle1).setAlpha((float) 0.4);
            findViewById(R.id.layVehicle2).setAlpha((float) 0.4);
            findViewById(R.id.layVehicle1).setVisibility(View.VISIBLE);
            findViewById(R.id.layVehicle2).setVisibility(View.VISIBLE);
            findViewById(R.id.etServant).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layVehicle1).setAlpha((float) 1);
            findViewById(R.id.layVehicle2).setAlpha((float) 1);
            ContentValues dbVlist = DurationFormatter.loadValues(vehicleId, context, dbHelper);

            ((TextView) findViewById(R.id.etServant)).setText(
                    dbVlist.getAsString(getString(R.string.db_rlist_name_user1)));
            findViewById(R.id.etServant).setVisibility(View.VISIBLE);

            // A type equal to DurationFormatter.counter hides the second row, and one equal to
            // DurationFormatter.version hides the first. Any other value leaves both rows visible.
            if (dbVlist.getAsInteger(getString(R.string.db_rlist_usrtype1)) == DurationFormatter.counter) {
                findViewById(R.id.layVehicle2).setVisibility(View.GONE);
            } else if (dbVlist.getAsInteger(getString(R.string.db_rlist_usrtype1)) == DurationFormatter.version) {
                findViewById(R.id.layVehicle1).setVisibility(View.GONE);
            }
            // A negative owner id, or an owner whose formatted name is empty, leaves customerId as
            // it was.
            long liId = dbVlist.getAsLong(getString(R.string.db_rlist_IDuser1));
            if (liId >= 0) {
                String sName = ContactDao.formatName(context, dbHelper
                        , dbVlist.getAsLong(getString(R.string.db_rlist_IDuser1)),
                        2);
                if (sName != null && !sName.isEmpty()) {
                    customerId = liId;
                }
            }
        }
    }

    /**
     * A click on the text field of a saved appointment opens the text editor, which hands the
     * text back as dcn/t (intentSetupText). A new appointment's fields are typed in directly.
     */
    private void setupTextClick(int viewId, final int columnId) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appointmentId == -1) return;
                Intent intent = new Intent(context, EditDescrTextAct.class);
                // The editor gets the current title ("tl"), the row id, the table name, the title
                // column ("dcn1") and the column being edited ("dcn2"). Its result comes back
                // under intentSetupText, where "dcn" chooses the field that receives the text "t".
                intent.putExtra("tl", nameEdit.getText().toString().trim());
                intent.putExtra("rid", appointmentId);
                intent.putExtra("tn", tableName);
                intent.putExtra("dcn1", getString(R.string.db_appt_title));
                intent.putExtra("dcn2", getString(columnId));
                startActivityForResult(intent, getResources().getInteger(R.integer.intentSetupText));
            }
        });
    }

    /**
     * Without a vehicle, opens the vehicle list with "md" 1 and the current customerId as "oid"
     * (which is -2 when none is chosen). With a vehicle, shows its item menu (mode 5) with remove,
     * edit and timeline actions.
     */
    private void setupVehicleClick() {
        findViewById(R.id.etSelectVehicle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (vehicleId == -2) {
                    Intent intent;
                    if (customerId == -2) {
                        intent = new Intent(getApplicationContext(), ActVehiclesList.class);
                    } else {
                        intent = new Intent(getApplicationContext(), ActVehiclesList.class);
                    }
                    intent.putExtra("md", 1);
                    intent.putExtra("oid", customerId);
                    startActivityForResult(intent, reqVehicle);
                } else {
                    ItemMenuHelper.showItemMenu(context, vehicleId,
                            5, view,
                            ((TextView) findViewById(R.id.etServant)).getText().toString(),
                            new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    Intent intent;
                                    switch (message.arg1) {
                                        case R.id.btListRemove:
                                            ActionDialogs.showSimpleDialog(view, "?",
                                                    new Handler.Callback() {
                                                        @Override
                                                        public boolean handleMessage(Message message) {
                                                            if (message.arg1 != R.id.confirm_yes) {
                                                                return false;
                                                            }
                                                            // A confirmed removal clears the customer together
                                                            // with the vehicle and refreshes both rows, so the
                                                            // appointment is left with neither.
                                                            vehicleId = -2;
                                                            customerId = -2;
                                                            updateServantView();
                                                            updateCustomerView();
                                                            return false;
                                                        }
                                                    }
                                            );
                                            break;
                                        case R.id.buttonEdit:
                                            // The editor returns under reqVehicle, so its result
                                            // goes through the same path as a fresh pick from the
                                            // list, including taking over the owner as customer.
                                            intent = new Intent(AddAppointmentActivity.this, ActVehicle.class);
                                            intent.putExtra("id", vehicleId);
                                            startActivityForResult(intent, reqVehicle);
                                            break;
                                        case R.id.btTimeline:
                                            // The timeline gets the vehicle id as "pi" and is
                                            // started with request code 19495.
                                            intent = new Intent(context, ActTimeLine.class);
                                            intent.putExtra("pi", new Long(vehicleId));
                                            startActivityForResult(intent, 19495);
                                            break;
                                    }
                                    return false;
                                }
                            });
                }
            }
        });
    }
    /**
     * Maps a duration menu id to minutes. An unknown id returns true and changes nothing. For a
     * known id, the end time is derived from the start, the display is refreshed and the save
     * button is re-checked for conflicts.
     */
    Handler.Callback durationCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Calendar cal;
            switch (message.arg1) {
                case R.id.duration5m:
                    durationMinutes = 5;
                    break;
                case R.id.duration10m:
                    durationMinutes = 10;
                    break;
                case R.id.duration15m:
                    durationMinutes = 15;
                    break;
                case R.id.duration20m:
                    durationMinutes = 20;
                    break;
                case R.id.duration30m:
                    durationMinutes = 30;
                    break;
                case R.id.duration45m:
                    durationMinutes = 45;
                    break;
                case R.id.duration1h:
                    durationMinutes = 60;
                    break;
                case R.id.duration1h30m:
                    durationMinutes = 90;
                    break;
                case R.id.duration2h:
                    durationMinutes = 120;
                    break;
                case R.id.duration2h30m:
                    durationMinutes = 150;
                    break;
                case R.id.duration3h:
                    durationMinutes = 180;
                    break;
                case R.id.duration3h30m:
                    durationMinutes = 210;
                    break;
                case R.id.duration4h:
                    durationMinutes = 240;
                    break;
                case R.id.duration4h30m:
                    durationMinutes = 270;
                    break;
                case R.id.duration5h:
                    durationMinutes = 300;
                    break;
                case R.id.duration6h:
                    durationMinutes = 360;
                    break;
                case R.id.duration7h:
                    durationMinutes = 420;
                    break;
                case R.id.duration8h:
                    durationMinutes = 480;
                    break;
                case R.id.duration10h:
                    durationMinutes = 600;
                    break;
                case R.id.duration12h:
                    durationMinutes = 720;
                    break;
                default:
                    return true;
            }
            // A fresh Calendar at the start of the slot is needed because add() rolls hours and
            // days over. Comparing the day of month before and after shows whether the end falls
            // on the next day.
            cal = Calendar.getInstance();
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            // Example: a start of 23:30 plus 45 minutes lands at 00:15 on the next day, so the
            // days differ and the end becomes 24:00. A start of 22:00 plus 90 minutes stays on the
            // same day and gives 23:30.
            int startDay = cal.get(Calendar.DAY_OF_MONTH);
            cal.add(Calendar.MINUTE, durationMinutes);
            int endDay = cal.get(Calendar.DAY_OF_MONTH);
            // an appointment running past midnight ends at 24:00
            if (startDay != endDay) {
                endHour = 24;
                endMinute = 0;
            } else {
                endHour = cal.get(Calendar.HOUR_OF_DAY);
                endMinute = cal.get(Calendar.MINUTE);
            }
            // The labels are refreshed before the conflict check, so the user sees the new end
            // even when the save button then gets dimmed.
            updateDateTimeViews();
            updateDurationView();

            SettingsStore set = new SettingsStore(context);
            ContentValues settings = SettingsStore.readAllSettings(context);
            if (ReservationRepository.hasConflict(context, dbHelper, eventId, year, month, day, hour, minute, durationMinutes, servantId, appointmentId, settings)) {
                    ((ImageButton) findViewById(R.id.imSave)).setClickable(false);
                    ((ImageButton) findViewById(R.id.imSave)).setAlpha((float) 0.7);
            } else {
                ((ImageButton) findViewById(R.id.imSave)).setClickable(true);
                    ((ImageButton) findViewById(R.id.imSave)).setAlpha((float) 1);
            }
            return true;
        }
    };
    /**
     * Receives the servant id chosen in the service popup as a Long in message.obj.
     */
    Handler.Callback servantCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            long servant_id = (Long) message.obj;
            showServant(servant_id);
            return true;
        }
    };
    /**
     * Loads the servant's row and, only if it exists, colours the servant button from the stored
     * colour, writes the first name in white and records the id. A missing row leaves both the
     * button and servantId unchanged.
     */
    private void showServant(long servant_id) {
        ContentValues dbVlist = AppointmentColorMapper.getAppointmentValues(servant_id, context,
                dbHelper);
        if (dbVlist == null)
            return;
        ((Button) context.findViewById(R.id.etSelectEmployee)).setBackgroundResource(
                AppointmentColorMapper.getColorResource(context,
                        dbVlist.getAsInteger(context.getString(R.string.db_slist_color))));
        ((Button) context.findViewById(R.id.etSelectEmployee)).setTextColor(Color.WHITE);
        ((Button) context.findViewById(R.id.etSelectEmployee)).setText(dbVlist.getAsString(context.getString(R.string.db_slist_fname)));
        servantId = servant_id;
    }
    /**
     * Returns 1 when it has opened a prompt or settings screen and the save has to stop, and 0
     * when nothing is missing or no reminder is set. Checks run in a fixed order: exact alarms
     * (API 31+), notification permission (API 33+), notifications enabled, AlarmPermission, then
     * exact alarms again. onResume runs it once more after a save stopped here, so the return from
     * that screen moves on to the next check.
     */
    private int ensurePermissions() {
        AlarmManager am = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // With neither reminder set, there is nothing to schedule, so no permission is needed and
        // the save continues.
        if ((statusId1 == -1) && (statusId2 == -1))
            return 0;

        // The first exact-alarm check opens the system request screen for this package, and
        // onResume's pending recheck continues from there.
        if (Build.VERSION.SDK_INT >= 31) {
            if (!am.canScheduleExactAlarms()) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivityForResult(intent, reqExactAlarm);
                return 1;
            }
        }

        // The notification checks run only for the first reminder; a save with just the second
        // reminder goes straight to the AlarmPermission check.
        if (statusId1 != -1) {
            if (Build.VERSION.SDK_INT >= 33) {
                // A true return from requestPermissionGroup for group 6 means a request was
                // started, so the save stops and waits.
                if (true == PermissionHelper.requestPermissionGroup(this, handler, 6)) {
                    // Each stop hides the progress layer that the save button showed, so the
                    // screen is not left covered while the prompt or settings screen is open; any
                    // error in that lookup is ignored.
                    try {
                        ((RelativeLayout) findViewById(R.id.layNotifyPermit)).setVisibility(View.GONE);
                    } catch (Exception e) {
                    }
                    return 1;
                }
            }
            // Notifications turned off for the app lead to the app's notification settings screen,
            // started with request code 9999.
            NotificationManagerCompat m = NotificationManagerCompat.from(context);
            if (! m.areNotificationsEnabled()) {
                try {
                    ((RelativeLayout) findViewById(R.id.layNotifyPermit)).setVisibility(View.GONE);
                } catch (Exception e) {
                }
                Intent inte = new Intent();
                inte.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                inte.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivityForResult(inte, 9999);
                return 1;
            }
        }

        // The dialog opens the AlarmPermission settings only when the user answers it; this method
        // has already returned 1 by then.
        AlarmPermission perm = new AlarmPermission();
        if (!perm.isGranted(context) ) {
            ThemeUtils.showMessageDialog(context,
                    context.getString(R.string.txPermissionRequired),
                    null,
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            perm.openSettings(context);
                            return false;
                        }
                    }
            );
            try {
                ((RelativeLayout) findViewById(R.id.layNotifyPermit)).setVisibility(View.GONE);
            } catch (Exception e) {
            }
            return 1;
        }
        if (Build.VERSION.SDK_INT >= 31) {
            am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (!am.canScheduleExactAlarms()) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                try {
                    ((RelativeLayout) findViewById(R.id.layNotifyPermit)).setVisibility(View.GONE);
                } catch (Exception e) {
                }
                context.startActivity(intent);
                return 1;
            }
        }
        return 0;
    }
    /**
     * Handles the contact menu: message.obj is the customer id as a Long, and arg1 is the chosen
     * button. Each action has a "bt" id and a "go" id that share a case. It returns false only
     * when the contact row cannot be loaded.
     */
    Handler.Callback customerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Intent intent;
            long customer_id = (Long) message.obj;
            ContentValues dbVlist = ContactDao.getContact(customer_id, context, dbHelper);
            if (dbVlist == null)
                return false;
            String phNo = dbVlist.getAsString(context.getString(R.string.db_clist_phone));
            switch (message.arg1) {
                case R.id.btCall:
                case R.id.goCall:
                    // A phone number shorter than 4 characters after trimming counts as missing,
                    // and the call is skipped.
                    if (phNo.trim().length() < 4) {
                        break;
                    }
                    PhoneActions.dialNumber(context, phNo);
                    break;
                case R.id.btListRemove:
                case R.id.goRemove:
                    // the owner of the selected vehicle cannot be removed from the appointment
                    if (vehicleId >= 0) {
                        ContentValues dbVServlist = DurationFormatter.loadValues(vehicleId, context, dbHelper);
                        if (dbVServlist != null && dbVServlist.size() > 0) {
                            if (customerId == dbVServlist.getAsLong(getString(R.string.db_rlist_IDuser1)).longValue()) {
                                ThemeUtils.showMessageDialog(context,
                                        "",
                                        getString(R.string.txtCantRemUserAppDel),
                                        new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message message) {
                                                return false;
                                            }
                                        });
                                // The removal is refused and true is returned, so the confirm
                                // dialog below is never shown for the vehicle's owner.
                                return true;
                            }
                        }
                    }
                    // The customer is cleared only after the confirm button; any other answer
                    // leaves it in place.
                    ActionDialogs.showSimpleDialog(findViewById(R.id.btListRemove), "?",
                            new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    if (message.arg1 != R.id.confirm_yes) {
                                        return false;
                                    }
                                    customerId = -2;
                                    updateCustomerView();
                                    return false;
                                }
                            }
                    );
                    break;
                case R.id.btEdit:
                case R.id.goEdit:
                    // Opens the customer editor for this id under the createUser request code.
                    intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                    intent.putExtra("user_db_id", customer_id);
                    startActivityForResult(intent,
                            getApplicationContext().getResources().getInteger(R.integer.createUser));
                    break;
                case R.id.btSendEmail:
                case R.id.goMail:
                case R.id.btSendSMS:
                case R.id.goSms:
                    // Builds the message from the sms_message setting by replacing tokens: extra
                    // text, estimated duration (durationMinutes formatted), first name (mode 0)
                    // and last name (mode 1). Tokens with no value are left as they are, so the
                    // servant token stays when no vehicle row is found.
                    String sms = SettingsStore.querySetting(context, context.getString(R.string.sms_message))
                            .replace(getApplicationContext().getString(R.string.replaceAptExtra), placeholder)
                            .replace(context.getString(R.string.replaceAptEstDur),
                                    TimeFormatter.formatDuration(context, durationMinutes))
                            .replace(context.getString(R.string.replaceAptCustFname),
                                    ContactDao.formatName(context, dbHelper,
                                            customer_id, 0))
                            .replace(context.getString(R.string.replaceAptCustLname),
                                    ContactDao.formatName(context, dbHelper,
                                            customer_id, 1));
                    if (vehicleId >= 0) {
                        ContentValues dbVServlist = DurationFormatter.loadValues(vehicleId, context, dbHelper);
                        if (dbVServlist != null && dbVServlist.size() > 0) {
                            sms = sms.replace(context.getString(R.string.replaceAptServant),
                                    dbVServlist.getAsString(getString(R.string.db_rlist_name_user1)));
                        }
                    }
                    if (eventId >= 0) {
                        // The service description token is replaced with the event name only when
                        // an event is chosen.
                        sms = sms.replace(getApplicationContext().getString(R.string.replaceAptSrvcDescr),
                                AbsenceLoader.getName(eventId, getApplicationContext(), dbHelper));
                    }

                    // The all-date-time token takes the value stored in the mysql_timestamp
                    // setting, not the appointment's own slot.
                    sms = sms.replace(context.getString(R.string.replaceAptDateTimeAll),
                            SettingsStore.querySetting(context,
                                    context.getString(R.string.mysql_timestamp)));

                    final String fsms = sms;
                    // The text is sent by SMS only for btSendSMS and by email only for
                    // btSendEmail, each only when its address is at least 4 characters long after
                    // trimming.
                    if (message.arg1 == R.id.btSendSMS) {
                        if (phNo.trim().length() < 4) {
                            break;
                        }
                        PhoneActions.sendSms(context, phNo, fsms);
                        break;
                    }
                    if (message.arg1 == R.id.btSendEmail) {
                        String phone = dbVlist.getAsString(context.getString(R.string.db_clist_email));
                        if (phone.trim().length() < 4) {
                            break;
                        }
                        // ACTION_SEND with the message/rfc822 type and a chooser lets the user
                        // pick a mail app; the recipient array holds the single stored email.
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{phone});
                        intent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                        intent.putExtra(Intent.EXTRA_TEXT, fsms);
                        intent.setType("message/rfc822");
                        startActivity(Intent.createChooser(intent,
                                getResources().getString(R.string.hintEmailSend)));
                    }
                    break;
                case R.id.btWhatsApp:
                case R.id.goWhatsApp:
                    // The last name is added only after a non-empty first name, so a contact with
                    // no first name is passed with an empty name.
                    String name = ""
                            + dbVlist.getAsString(getString(R.string.db_clist_fname));
                    if (!name.isEmpty()) {
                        name += " ";
                        name += dbVlist.getAsString(getString(R.string.db_clist_lname));
                    }
                    MessageSender.sendMessage(context, phNo, name);
                    break;
            }
            return true;
        }
    };
    /**
     * Zeroes the two timer columns of the draft so the next new appointment starts from zero. It
     * does nothing for an existing appointment. The write sits between
     * ChangeTriggers.setEnabledFlag(..., 0) and ChangeTriggers.setEnabledFlag(..., 1), the same pair
     * used in createDraft.
     */
    private void resetDraft() {
        if (appointmentId >= 0) return;
        ContentValues cvPending = new ContentValues();
        cvPending.put(getString(R.string.db_appt_timer1), 0);
        cvPending.put(getString(R.string.db_appt_timer2), 0);
        ChangeTriggers.setEnabledFlag(context, dbHelper, 0);
        ScheduleDao.updateById(pendingRecordId, cvPending, context, dbHelper);
        ChangeTriggers.setEnabledFlag(context, dbHelper, 1);
    }
    /**
     * Makes sure a draft row with _id 0 exists, so a new appointment has a row for its timers
     * before it is saved. An existing draft is reused as it is; otherwise one is inserted and
     * pendingRecordId takes the value ScheduleDao.insertEntry returns.
     */
    private void createDraft() {
        // The draft always uses row id 0, so every new appointment screen shares one draft row.
        pendingRecordId = 0;
        ContentValues pending = ScheduleDao.getEntryValues(pendingRecordId, context, dbHelper);
        if (pending == null || pending.size() == 0) {
            // The values are cleared and only _id 0 is put, so the inserted draft has every other
            // column at its default, timers included.
            if (pending == null) pending = new ContentValues();
            pending.clear();
            pending.put("_id", 0);
            ChangeTriggers.setEnabledFlag(context, dbHelper, 0);
            pendingRecordId = ScheduleDao.insertEntry(pending, context, dbHelper);
            ChangeTriggers.setEnabledFlag(context, dbHelper, 1);
        }
    }
    /**
     * Reads one row by _id through a parameterized selection. Each field is filled only while it
     * still holds its unset marker (-1, -2, "?" or a blank text). onStart runs this on every
     * return from another activity, so values picked on this screen are kept and not overwritten
     * by the stored ones.
     */
    private void loadAppointment(long recordId) {
        Cursor cursor = null;
        String query = "_id = ?";
        String[] projection = {
                getResources().getString(R.string.db_appt_year),
                getResources().getString(R.string.db_appt_month),
                getResources().getString(R.string.db_appt_day),
                getResources().getString(R.string.db_appt_starthour),
                getResources().getString(R.string.db_appt_startminute),
                getResources().getString(R.string.db_appt_endhour),
                getResources().getString(R.string.db_appt_endminute),
                getResources().getString(R.string.db_appt_duration),
                getResources().getString(R.string.db_appt_title),
                getResources().getString(R.string.db_appt_description),
                getResources().getString(R.string.db_appt_servantId),
                getResources().getString(R.string.db_appt_reminder),
                getResources().getString(R.string.db_appt_reminder1),
                getResources().getString(R.string.db_appt_reminder2),
                getResources().getString(R.string.db_appt_notes),
                getResources().getString(R.string.db_appt_vehicleid),
                getResources().getString(R.string.db_appt_customerid),
                getResources().getString(R.string.db_appt_eventid),
                getResources().getString(R.string.db_appt_serviceids),
        };
        // The id is passed as a selection argument string to match the "_id = ?" placeholder.
        String[] queryParams = new String[]{"" + recordId};
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        cursor = database.query(tableName, projection, query, queryParams, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Date and time extras passed in the intent for a saved appointment arrive here as
                // non -1 values and win over the stored slot.
                if (year == -1)
                    year = cursor.getInt(cursor.getColumnIndex(getString(R.string.db_appt_year)));
                if (month == -1)
                    month = cursor.getInt(cursor.getColumnIndex(getString(R.string.db_appt_month)));
                if (day == -1)
                    day = cursor.getInt(cursor.getColumnIndex(getString(R.string.db_appt_day)));
                if (hour == -1)
                    hour = cursor.getInt(cursor.getColumnIndex(getString(R.string.db_appt_starthour)));
                if (minute == -1)
                    minute = cursor.getInt(cursor.getColumnIndex(getString(R.string.db_appt_startminute)));
                if (endHour == -1)
                    endHour = cursor.getInt(cursor.getColumnIndex(getString(R.string.db_appt_endhour)));
                if (endMinute == -1)
                    endMinute = cursor.getInt(cursor.getColumnIndex(getString(R.string.db_appt_endminute)));
                if (durationMinutes == -1)
                    durationMinutes = cursor.getInt(cursor.getColumnIndex(getString(R.string.db_appt_duration)));

                // eventId may already come from the "eid" extra read in onCreate; the stored event
                // is used only when none was given.
                if (eventId == -1) {
                    eventId = cursor.getLong(cursor.getColumnIndex(getString(R.string.db_appt_eventid)));
                }
                if (serviceIds.equals("?")) {
                    serviceIds = cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.db_appt_serviceids)));
                }
                if (statusId1 == -2) {
                    statusId1 = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.db_appt_reminder1)));
                }
                ((TextView) findViewById(R.id.tvStatus1)).setText(OptionMenu.getStatusText(context, statusId1));
                refreshStatusIcon1();
                if (statusId2 == -2) {
                    statusId2 = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.db_appt_reminder2)));
                }
                ((TextView) findViewById(R.id.tvStatus2)).setText(OptionMenu.getStatusText(context, statusId2));
                refreshStatusIcon2();


                String desc = cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.db_appt_description)));
                // The stored title, description and note fill their fields only when these are
                // blank, so text typed before a return from another screen is kept.
                if (nameEdit.getText().toString().trim().length() == 0) {
                    nameEdit.setText(cursor.getString(
                            cursor.getColumnIndex(getResources().getString(R.string.db_appt_title))));
                }
                if (descriptionEdit.getText().toString().trim().length() == 0) {
                    descriptionEdit.setText(desc);
                }
                // This Calendar is built only for the labels; the seconds are zeroed in the same
                // set call.
                Calendar cal = Calendar.getInstance();
                cal.set(year, month, day, hour, minute, 0);
                // A reminder column equal to R.integer.flagged gives the alert colours and the "**
                // ... **" label and sets flagged, which later blocks reminder changes and
                // deletion.
                if (cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.db_appt_reminder))) == getApplicationContext().getResources().getInteger(R.integer.flagged) ) {
                    ((Button) findViewById(R.id.etSelectDate)).setTextColor(ThemeUtils.resolveThemeColor(context, R.attr.colorAlert));
                    ((TextView) findViewById(R.id.etSelectStartTime)).setTextColor(ThemeUtils.resolveThemeColor(context, R.attr.colorAlert));
                    ((TextView) findViewById(R.id.etSelectEndTime)).setTextColor(ThemeUtils.resolveThemeColor(context, R.attr.colorAlert));
                    ((TextView) findViewById(R.id.etSelectDuration)).setTextColor(ThemeUtils.resolveThemeColor(context, R.attr.colorAlert2));

                    ((TextView) findViewById(R.id.etSelectDuration)).setText("** "
                            + TimeFormatter.dayName(getApplicationContext(), cal)
                            + " - " + TimeFormatter.formatDate(getApplicationContext(), cal)
                            + " - " + TimeFormatter.formatTime(getApplicationContext(), cal)
                            + " **");
                    flagged = true;
                } else {
                    ((Button) findViewById(R.id.etSelectDate)).setTextColor(ThemeUtils.resolveThemeColor(context, R.attr.textColorPrimaryRev));
                    ((TextView) findViewById(R.id.etSelectStartTime)).setTextColor(ThemeUtils.resolveThemeColor(context, R.attr.textColorPrimaryRev));
                    ((TextView) findViewById(R.id.etSelectEndTime)).setTextColor(ThemeUtils.resolveThemeColor(context, R.attr.textColorPrimaryRev));
                    ((TextView) findViewById(R.id.etSelectDuration)).setTextColor(ThemeUtils.resolveThemeColor(context, R.attr.textColorPrimaryRev));
                    ((TextView) findViewById(R.id.etSelectDuration)).setText(TimeFormatter.dayName(getApplicationContext(), cal)
                            + " - " + TimeFormatter.formatDate(getApplicationContext(), cal)
                            + " - " + TimeFormatter.formatTime(getApplicationContext(), cal));
                }
                // A vehicle from the row is used only if none is chosen yet. A non-negative owner
                // on that vehicle becomes the customer, and that customer then skips the lookup
                // from the customer column below.
                if (vehicleId == -2) {
                    @SuppressLint("Range") long liId = cursor.getLong(cursor.getColumnIndex(context.getString(R.string.db_appt_vehicleid)));
                    if (liId >= 0) {
                        vehicleId = liId;
                        ContentValues dbVlist = DurationFormatter.loadValues(vehicleId,
                                context, dbHelper);
                        ((TextView) findViewById(R.id.etServant)).setText(dbVlist.getAsString(getString(R.string.db_rlist_name_user1)));
                        if (dbVlist.getAsLong(getString(R.string.db_rlist_IDuser1)) >= 0) {
                            customerId = dbVlist.getAsLong(getString(R.string.db_rlist_IDuser1));
                            ((TextView) findViewById(R.id.etCustomerName)).setText(ContactDao.formatName(context, dbHelper,
                                    customerId, 2));
                        }
                    }
                }
                // The customer column is parsed as a list by ScheduleDao.parseIdList, and only its
                // first id is used; saveAppointment writes either a single id or an empty string.
                if (customerId == -2) {
                    String ids = cursor.getString(cursor.getColumnIndex(context.getString(R.string.db_appt_customerid)));
                    ArrayList<Long> arcl = ScheduleDao.parseIdList(ids);
                    if (arcl != null && arcl.size() > 0) {
                        customerId = arcl.get(0);
                        ((TextView) findViewById(R.id.etCustomerName)).setText(ContactDao.formatName(context, dbHelper,
                                customerId, 2));
                    }
                }
                // The stored servant goes through showServant, which sets servantId only if that
                // servant's row still exists.
                if (servantId == -1) {
                    long employee_id = cursor.getLong(cursor.getColumnIndex(context.getString(R.string.db_appt_servantId)));
                    showServant(employee_id);
                }
                if (((EditText) findViewById(R.id.et_note)).getText().toString().trim().length() == 0) {
                    ((EditText) findViewById(R.id.et_note)).setText(cursor.getString(
                            cursor.getColumnIndex(getResources().getString(R.string.db_appt_notes))));
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // values as loaded, compared on save to detect a change of the slot
        if (originalYear == null) {
                originalYear = new Integer(year);
            }
            if (originalMonth == null) {
                originalMonth = new Integer(month);
            }
            if (originalDay == null) {
                originalDay = new Integer(day);
            }
            if (originalHour == null) {
                originalHour = new Integer(hour);
            }
            if (originalMinute == null) {
                originalMinute = new Integer(minute);
            }
            if (originalDuration == null) {
                originalDuration = new Integer(durationMinutes);
            }
            // Taken after showServant above, so it holds the servant that was loaded, or -1 when
            // that servant's row was missing.
            if (originalServantId == null) {
                originalServantId = new Long(servantId);
            }
            if (originalFlagged == null) {
                originalFlagged = new Boolean(flagged);
            }
            if (originalEventId == null) {
                originalEventId = new Long(eventId);
            }
    }
    /**
     * Rebuilds the service detail list from scratch for the current serviceIds. Each ordinary row
     * adds two text lines, its code and then its value indented further. The summary row adds one
     * accent-coloured line reading the total label, two spaces and the value.
     */
    private void showDetailLines() {
            HistoryLoader serviceUtil = new HistoryLoader();
            ArrayList<HistoryEntry> list = serviceUtil.loadHistory(
                    context, dbHelper, serviceIds);
            ((LinearLayout) findViewById(R.id.layDetail)).removeAllViews();
            for (HistoryEntry row : list) {
                // "S00R00U00N" marks the summary row
                if (!row.getCode().equals("S00R00U00N")) {
                    row.getId();
                    TextView tv;
                    tv = new TextView(context);
                    ThemeUtils.setTextViewAppearance(context, tv, R.style.MainActivityEntries_Head);
                    tv.setTextColor(ThemeUtils.resolveThemeColor(context, R.attr.textColorPrimaryRev));
                    tv.setSingleLine();
                    // Padding is measured in multiples of gen_view_spacing. With a spacing of 8
                    // px, the code line gets 16 px on the left and 4 px above and below, and the
                    // value line gets 32 px on the left.
                    tv.setPadding(
                            2 * (int) context.getResources().getDimensionPixelSize(R.dimen.gen_view_spacing),
                            (int) context.getResources().getDimensionPixelSize(R.dimen.gen_view_spacing)/2,
                            (int) context.getResources().getDimensionPixelSize(R.dimen.gen_view_spacing),
                            (int) context.getResources().getDimensionPixelSize(R.dimen.gen_view_spacing)/2);
                    tv.setText(row.getCode());

                    TextView prc = new TextView(context);
                    ThemeUtils.setTextViewAppearance(context, prc, R.style.MainActivityEntries_Head);
                    prc.setTextColor(ThemeUtils.resolveThemeColor(context, R.attr.textColorPrimaryRev));

                    prc.setPadding(
                            4 * (int) context.getResources().getDimensionPixelSize(R.dimen.gen_view_spacing),
                            (int) context.getResources().getDimensionPixelSize(R.dimen.gen_view_spacing)/2,
                            (int) context.getResources().getDimensionPixelSize(R.dimen.gen_view_spacing),
                            (int) context.getResources().getDimensionPixelSize(R.dimen.gen_view_spacing)/2);
                    prc.setText(row.getValue());

                    ((LinearLayout) findViewById(R.id.layDetail)).addView(tv);
                    ((LinearLayout) findViewById(R.id.layDetail)).addView(prc);
                } else {
                    TextView prc = new TextView(context);
                    ThemeUtils.setTextViewAppearance(context, prc, R.style.MainActivityEntries_Head);
                    prc.setTextColor(ThemeUtils.resolveThemeColor(context, R.attr.colorAccentRev));
                    prc.setSingleLine();
                    prc.setPadding(
                            2 * (int) context.getResources().getDimensionPixelSize(R.dimen.gen_view_spacing),
                            (int) context.getResources().getDimensionPixelSize(R.dimen.gen_view_spacing)/2,
                            (int) context.getResources().getDimensionPixelSize(R.dimen.gen_view_spacing),
                            (int) context.getResources().getDimensionPixelSize(R.dimen.gen_view_spacing)/2);
                    prc.setText(getString(R.string.total) + "  " + row.getValue());
                    ((LinearLayout) findViewById(R.id.layDetail)).addView(prc);
                }
            }
    }
    /**
     * Handles both the save and the cancel button. Saving checks, in order: a positive length, a
     * chosen and active servant, reminder permissions, a chosen event and the SMS prerequisites.
     * Each check can stop the save; a stop that needs another try returns false. The save tap must
     * then be repeated.
     */
    public boolean saveAppointment(View view) {
        Intent intent = new Intent();
        // The length check uses the start and end fields, so an end equal to or before the start
        // (for example 10:00 to 10:00) gives 0 and stops the save.
        if (view.getId() == R.id.imSave) {
            // A non-positive TimeFormatter.durationMinutes value for the current start and end
            // blocks the save and colours the end time.
            if (TimeFormatter.durationMinutes(hour, minute, endHour, endMinute) <= 0) {
                ((TextView) findViewById(R.id.etSelectEndTime)).setTextColor(ThemeUtils.resolveThemeColor(context, R.attr.colorAlert3));
                ((RelativeLayout) findViewById(R.id.layNotifyPermit)).setVisibility(View.GONE);
                return false;
            }
            // No servant chosen: only the progress layer is hidden, and nothing is shown to the
            // user.
            if (servantId == -1) {
                ((RelativeLayout) findViewById(R.id.layNotifyPermit)).setVisibility(View.GONE);
                return false;
            }
            ContentValues servantlist = AppointmentColorMapper.getAppointmentValues(servantId,
                    context, dbHelper);
            // A missing servant row, or one whose active column is 0, shows a message and returns
            // true without saving.
            if (servantlist == null || servantlist.getAsInteger(getString(R.string.db_slist_active)) == 0) {
                ThemeUtils.showProgressDialog(context, getString(R.string.msg_servant_inactive));
                ((RelativeLayout) findViewById(R.id.layNotifyPermit)).setVisibility(View.GONE);
                findViewById(R.id.layNotifyPermit).setVisibility(View.GONE);
                return true;
            }

            // When a prompt was opened, the pending flag makes onResume repeat the checks on
            // return; the save itself is not resumed and must be tapped again.
            if ((statusId1 != -1) || (statusId2 != -1)) {
                if (1 == ensurePermissions()) {
                    permissionCheckPending = true;
                    return false;
                }
            }

            // Without an event, the event chooser opens anchored on the event field; choosing one
            // refreshes the button and the conflict check, and the user saves again.
            if (eventId == -1) {
                ((RelativeLayout) findViewById(R.id.layNotifyPermit)).setVisibility(View.GONE);
                PopupMenuHelper.showChoicesPopup(context, dbHelper, context.findViewById(R.id.etInterval),
                        context.getString(R.string.titleSelectEvent), false, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                if (message.obj == null) return false;
                                eventId = (Long) message.obj;
                                refreshEventButton();
                                return true;
                            }
                        });
                return false;
            }
            // Checked only when the second reminder is on. If isSmsAppInstalled is false,
            // openSmsLibraryPage is posted and the save stops. If hasRequiredPermissions is false,
            // the activity named by applicationID_sms plus ".ItemsListAct" is started and the save
            // stops.
            if (PhoneActions.canSendSms(context)) {
                if (statusId2 != -1) {
                    SmsReminderSender ssmsMgr = new SmsReminderSender();
                    if (!SmsReminderSender.isSmsAppInstalled(context))
                    {
                        handler.post(new Runnable() {
                            public void run() {
                                SmsReminderSender.openSmsLibraryPage(context);
                            }
                        });
                        return true;
                    }
                    if (!SmsReminderSender.hasRequiredPermissions(context)) {
                        Intent iappstore = new Intent();
                        iappstore.setClassName(context.getString(R.string.applicationID_sms), context.getString(R.string.applicationID_sms) + ".ItemsListAct");
                        iappstore.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        iappstore.putExtra("po", true);
                        iappstore.putExtra("thi", ThemeUtils.getSavedTheme(context));
                        context.startActivity(iappstore);
                        ((RelativeLayout) findViewById(R.id.layNotifyPermit)).setVisibility(View.GONE);
                        return true;
                    }
                }
            }

            // A duration under 5 minutes is replaced by the slot size setting. This value feeds
            // the originalDuration comparison below, while the stored duration is computed from
            // start and end.
            if (durationMinutes < 5) {
                durationMinutes = Integer.parseInt(
                        SettingsStore.querySetting(context, context.getString(R.string.appt_slot_size)));
            }
            String tableHoliday = getApplicationContext().getResources().getString(R.string.tableAppointmentListName);
            ContentValues cvSave = new ContentValues();
            final Calendar c = Calendar.getInstance();
            // The date extras go back to the caller only when the slot was changed on this screen.
            if (changed) {
                intent.putExtra("y", year);
                intent.putExtra("m", month);
                intent.putExtra("d", day);
            }

            cvSave.clear();
            // A missing vehicle (-2) is stored as -1.
            cvSave.put((vehicleId >= 0) ? context.getString(R.string.db_appt_vehicleid) : context.getString(R.string.db_appt_vehicleid), (vehicleId >= 0) ? vehicleId : -1);
            cvSave.put(getResources().getString(R.string.db_appt_eventid), eventId);
            cvSave.put(getResources().getString(R.string.db_appt_year), year);
            cvSave.put(getResources().getString(R.string.db_appt_month), month);
            cvSave.put(getResources().getString(R.string.db_appt_day), day);
            cvSave.put(getResources().getString(R.string.db_appt_starthour), hour);
            cvSave.put(getResources().getString(R.string.db_appt_startminute), minute);
            cvSave.put(getResources().getString(R.string.db_appt_endhour), endHour);
            cvSave.put(getResources().getString(R.string.db_appt_endminute), endMinute);
            // The stored duration is derived from the start and end fields, so for 9:15 to 10:45
            // it is 90 whatever the menu last set.
            cvSave.put(getResources().getString(R.string.db_appt_duration), TimeFormatter.durationMinutes(hour, minute, endHour, endMinute));
            cvSave.put(getResources().getString(R.string.db_appt_title), nameEdit.getText().toString().trim());
            cvSave.put(getResources().getString(R.string.db_appt_description), descriptionEdit.getText().toString().trim());
            cvSave.put(getResources().getString(R.string.db_appt_servantId), servantId);
            cvSave.put(getResources().getString(R.string.db_appt_reminder1), statusId1);
            cvSave.put(getResources().getString(R.string.db_appt_reminder2), statusId2);
            cvSave.put(getResources().getString(R.string.db_appt_notes), ((EditText) findViewById(R.id.et_note)).getText().toString().trim());
            // The customer column holds text: one id such as "42", or an empty string when no
            // customer is chosen.
            if (customerId >= 0) {
                cvSave.put(getResources().getString(R.string.db_appt_customerid), "" + customerId);
            } else {
                cvSave.put(getResources().getString(R.string.db_appt_customerid), "");
            }
            // While serviceIds is still "?", the column is left out so an update keeps the stored
            // list.
            if (!serviceIds.equals("?"))
                cvSave.put(getResources().getString(R.string.db_appt_serviceids), serviceIds);
            // A changed slot overwrites the reminder column with reminderChanged, which also
            // replaces a flagged value.
            if (changed) {
                cvSave.put(getApplicationContext().getResources().getString(R.string.db_appt_reminder), getApplicationContext().getResources().getInteger(R.integer.reminderChanged));
            }

            if (appointmentId != -1) {
                // pending reminders are withdrawn before the update and scheduled again afterwards
                if (changed) {
                    if (!flagged) {
                        SmsNotifier.startSmsService(appointmentId, 2, this, dbHelper);
                    }
                }
                // A different event also triggers the dispatch pair (mode 2 before the update,
                // mode 1 after), skipped for flagged appointments like the slot pair.
                if (originalEventId.longValue() != eventId) {
                    if (!flagged) {
                        SmsDispatcher.dispatch(appointmentId, 2, this, dbHelper);
                    }
                }

                ScheduleDao.updateById(appointmentId, cvSave, context, dbHelper);
                if (changed) {
                    if (!flagged) {
                        SmsNotifier.startSmsService(appointmentId, 1, this, dbHelper);
                    }
                }
                if (originalEventId.longValue() != eventId) {
                    if (!flagged) {
                        SmsDispatcher.dispatch(appointmentId, 1, this, dbHelper);
                    }
                }

            } else {
                long result;
                // The timer values gathered on the draft row while the new appointment was open
                // are copied into the new row, and resetDraft then zeroes the draft for the next
                // one.
                ContentValues pending = ScheduleDao.getEntryValues(pendingRecordId, context, dbHelper);
                if (pending != null && pending.size() > 0) {
                    cvSave.put(getString(R.string.db_appt_timer1), pending.getAsLong(getString(R.string.db_appt_timer1)));
                    cvSave.put(getString(R.string.db_appt_timer2), pending.getAsLong(getString(R.string.db_appt_timer2)));
                    resetDraft();
                }
                // Every newly inserted row starts with reminderChanged in its reminder column.
                cvSave.put(getApplicationContext().getResources().getString(R.string.db_appt_reminder), getApplicationContext().getResources().getInteger(R.integer.reminderChanged));
                if (eventId == -1) {
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
                // insertEntry returns the new row id. The two ChangeTriggers calls and the sync
                // timestamp (type 2) follow the insert, and the reminder service is then started
                // for that id in mode 1.
                result = ScheduleDao.insertEntry(cvSave, context, dbHelper);
                ChangeTriggers.touchUpdatedAt(context, dbHelper);
                ChangeTriggers.touchSyncedAt(context, dbHelper);
                new SyncStateStore().saveTimestamp(context, System.currentTimeMillis(), 2);
                SmsNotifier.startSmsService(result, 1, this, dbHelper);
            }

            // When both a vehicle and a customer are set and the vehicle has no owner (negative
            // id), the customer becomes its owner. The values are cleared first so that only the
            // owner column is written.
            if (vehicleId >= 0 && customerId >= 0) {
                cvSave.clear();
                ContentValues vehicle = DurationFormatter.loadValues(vehicleId, context,
                        dbHelper);
                if (vehicle != null && vehicle.size() > 0) {
                    if (vehicle.getAsLong(getString(R.string.db_rlist_IDuser1)) < 0) {
                        vehicle.clear();
                        vehicle.put(getString(R.string.db_rlist_IDuser1), customerId);
                        DurationFormatter.updateById(vehicleId, vehicle,
                                context, dbHelper);
                    }
                }
            }

            // For a saved appointment, the sync timestamp (type 2) is saved when any of year,
            // month, day, hour, minute, duration, servant or flagged differs from the snapshot.
            // For example, changing only the minute from 0 to 15 reaches the minute's else branch.
            // The event id is not part of this comparison.
            if (appointmentId >= 0) {
                if (originalYear == null || originalYear.intValue() == year) {
                    if (originalMonth == null || originalMonth.intValue() == month) {
                        if (originalDay == null || originalDay.intValue() == day) {
                            if (originalHour == null || originalHour.intValue() == hour) {
                                if (originalMinute == null || originalMinute.intValue() == minute) {
                                    // This compares the durationMinutes field, as possibly
                                    // replaced above, not the duration derived from start and end
                                    // that was stored.
                                    if (originalDuration == null || originalDuration.intValue() == durationMinutes) {
                                        if (originalServantId == null ||
                                                originalServantId.longValue() == servantId) {
                                            if (originalFlagged == null ||
                                                    originalFlagged.booleanValue() == flagged) {
                                            } else {
                                                new SyncStateStore().saveTimestamp(context,
                                                        System.currentTimeMillis(), 2);
                                            }
                                        } else {
                                            new SyncStateStore().saveTimestamp(context,
                                                    System.currentTimeMillis(), 2);
                                        }
                                    } else {
                                        new SyncStateStore().saveTimestamp(context,
                                                System.currentTimeMillis(), 2);
                                    }
                                } else {
                                    new SyncStateStore().saveTimestamp(context,
                                            System.currentTimeMillis(), 2);
                                }
                            } else {
                                new SyncStateStore().saveTimestamp(context,
                                        System.currentTimeMillis(), 2);
                            }
                        } else {
                            new SyncStateStore().saveTimestamp(context,
                                    System.currentTimeMillis(), 2);
                        }
                    } else {
                        new SyncStateStore().saveTimestamp(context,
                                System.currentTimeMillis(), 2);
                    }
                } else {
                    new SyncStateStore().saveTimestamp(context,
                            System.currentTimeMillis(), 2);
                }
            }
            // Alarms are rebuilt from the database after every successful save, update or insert,
            // before the result is returned.
            new AlarmScheduler().rescheduleAll(getApplicationContext(), dbHelper);
            setResult(RESULT_OK, intent);
            finish();
        }
        // Cancel returns RESULT_CANCELED with -1 for the appointment and user ids, and it writes
        // nothing.
        if (view.getId() == R.id.imCancel) {
            intent.putExtra("appointment_db_id", -1L);
            intent.putExtra("user_id", -1L);
            setResult(RESULT_CANCELED, intent);
            finish();
        }
        return true;
    }
    /**
     * Receives the choice from the first status menu: arg1 is the status id and obj its label. A
     * null obj means no choice was made, and the current status is kept.
     */
    Handler.Callback statusCallback1 = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.obj == null)
                return true;
            statusId1 = message.arg1;
            ((TextView) findViewById(R.id.tvStatus1)).setText((String) message.obj);
            refreshStatusIcon1();
            return true;
        }
    };
    /**
     * Same contract as statusCallback1, for the second reminder.
     */
    Handler.Callback statusCallback2 = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.obj == null)
                return true;
            statusId2 = message.arg1;
            ((TextView) findViewById(R.id.tvStatus2)).setText((String) message.obj);
            refreshStatusIcon2();
            return true;
        }
    };
    /**
     * Applies the result of each picker or editor this screen started. Request codes are checked
     * one after another, and only the servant branch returns early after a match.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is dropped before any request code is checked.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Date picker result: missing values, or a year outside 1971 to 2100, are ignored. The
        // fields are assigned whenever svi names the date button. changed and the conflict check
        // follow only when the date differs from the fy/fm/fd extras in the result.
        if (requestCode == 13926) {
            if (data.getIntExtra("y", -1) == -1 || data.getIntExtra("m", -1) == -1 || data.getIntExtra("d", -1) == -1 ||
                    data.getIntExtra("y", -1) < 1971 ||
                    data.getIntExtra("y", -1) > 2100)
                return;
            if (data.getIntExtra("svi", -1) == R.id.etSelectDate) {
                year = data.getIntExtra("y", -1);
                month = data.getIntExtra("m", -1);
                day = data.getIntExtra("d", -1);
                if ((year != data.getIntExtra("fy", -1))
                        || (month != data.getIntExtra("fm", -1))
                        || (day != data.getIntExtra("fd", -1))) {
                    changed = true;
                    updateDateTimeViews();
                    SettingsStore setDb = new SettingsStore(context);
                    ContentValues settings = SettingsStore.readAllSettings(context);
                    if (ReservationRepository.hasConflict(context, dbHelper, eventId, year, month, day, hour, minute, durationMinutes, servantId, appointmentId, settings) ) {
                            ((ImageButton) findViewById(R.id.imSave)).setClickable(false);
                            ((ImageButton) findViewById(R.id.imSave)).setAlpha((float) 0.7);
                    } else {
                        ((ImageButton) findViewById(R.id.imSave)).setClickable(true);
                            ((ImageButton) findViewById(R.id.imSave)).setAlpha((float) 1);
                    }
                }
            }
        }
        // Both time pickers share request code 12763, and the svi extra tells whether the start or
        // the end was picked.
        if (requestCode == 12763) {
            if (data.getIntExtra("h", -1) == -1 || data.getIntExtra("m", -1) == -1)
                return;
            if (data.getIntExtra("svi", -1) == R.id.etSelectStartTime) {
                // moving the start keeps the duration
                int tmpDurMinutes = TimeFormatter.durationMinutes(hour, minute, endHour, endMinute);
                hour = data.getIntExtra("h", -1);
                minute = data.getIntExtra("m", -1);
                if ((hour != data.getIntExtra("fh", -1))
                        || (minute != data.getIntExtra("fm", -1))) {
                    // Example: 10:00 to 11:30 keeps 90 minutes, so a new start of 10:15 gives an
                    // end of 11:45. Nothing clamps to 24:00 here, so a start of 23:00 with 90
                    // minutes gives an end of 0:30.
                    final Calendar c = Calendar.getInstance();
                    c.set(Calendar.SECOND, 0);
                    c.set(year, month, day, hour, minute);
                    c.add(Calendar.MINUTE, tmpDurMinutes);
                    endHour = c.get(Calendar.HOUR_OF_DAY);
                    endMinute = c.get(Calendar.MINUTE);

                    changed = true;
                    updateDateTimeViews();
                    updateDurationView();
                }
            } else if (data.getIntExtra("svi", -1) == R.id.etSelectEndTime) {
                // The end fields and durationMinutes are updated before the comparison, so they
                // change even when the end matches fh/fm.
                endHour = data.getIntExtra("h", -1);
                endMinute = data.getIntExtra("m", -1);
                durationMinutes = TimeFormatter.durationMinutes(hour, minute, endHour, endMinute);
                if ((endHour != data.getIntExtra("fh", -1))
                        || (endMinute != data.getIntExtra("fm", -1))) {
                    changed = true;
                    updateDateTimeViews();
                    updateDurationView();
                }
            }
            // The conflict check runs after every time result, even when nothing changed or svi
            // matched neither button.
            SettingsStore setDb = new SettingsStore(context);
            ContentValues settings = SettingsStore.readAllSettings(context);
            if (ReservationRepository.hasConflict(context, dbHelper, eventId, year, month, day, hour, minute, durationMinutes, servantId, appointmentId, settings) ) {
                    ((ImageButton) findViewById(R.id.imSave)).setClickable(false);
                    ((ImageButton) findViewById(R.id.imSave)).setAlpha((float) 0.7);
            } else {
                ((ImageButton) findViewById(R.id.imSave)).setClickable(true);
                    ((ImageButton) findViewById(R.id.imSave)).setAlpha((float) 1);
            }
        }
        // A result without "id", or with -2, leaves the vehicle as it was.
        if (requestCode == reqVehicle) {
            if (data == null || (!data.hasExtra("id")))
                return;
            vehicleId = data.getLongExtra("id", -2);
            if (vehicleId == -2)
                return;
            updateServantView();
            // The vehicle's owner becomes the customer; a negative owner leaves the customer as
            // it was and stops here.
            long ownerId = DurationFormatter.loadValues(vehicleId, context, dbHelper)
                    .getAsLong(getString(R.string.db_rlist_IDuser1));
            if (ownerId < 0) return;
            customerId = ownerId;
            updateCustomerView();
        }
        // The returned id replaces the vehicle; a result without "id" gives -2, which
        // updateServantView shows as no vehicle.
        if (requestCode == reqTimeline) {
            vehicleId = data.getLongExtra("id", -2);
            updateServantView();
        }
        // The returned servant is used only when none was chosen; the return skips the branches
        // below.
        if (requestCode == getApplicationContext().getResources().getInteger(R.integer.intentUpdateServant)) {
            if (servantId == -1) {
                servantId = data.getLongExtra("servant_db_id", -1);
            }
            showServant(servantId);
            return;
        }
        // The returned column name ("dcn") decides whether the description or the note receives
        // the text; setText runs later, when the handler processes the posted runnable.
        if (requestCode == getResources().getInteger(R.integer.intentSetupText)) {
            if (data.getStringExtra("dcn").equals(context.getString(R.string.db_appt_description))) {
                handler.post(new Runnable() {
                    public void run() {
                        ((EditText) findViewById(R.id.etDescription)).setText(data.getStringExtra("t"));
                    }
                });
            } else if (data.getStringExtra("dcn").equals(context.getString(R.string.db_appt_notes))) {
                handler.post(new Runnable() {
                    public void run() {
                        ((EditText) findViewById(R.id.et_note)).setText(data.getStringExtra("t"));
                    }
                });
            }
        }
        if (requestCode == reqCustomer) {
            if (!data.hasExtra("pid"))
                return;
            // customerId is assigned before the contact lookup, so it keeps the new id even when
            // the lookup finds no row and the branch stops.
            customerId = data.getLongExtra("pid", -2);
            ContentValues dbVlist = ContactDao.getContact(customerId, context, dbHelper);
            if (dbVlist == null || dbVlist.size() == 0)
                return;
            updateCustomerView();
            // A customer with exactly one vehicle gets that vehicle selected. Zero or several
            // vehicles clear the vehicle, for example two vehicles give -2.
            ArrayList<RecordEntry> vehicles = DurationFormatter.listRowsFor(
                    context, dbHelper, customerId);
            if (vehicles != null && vehicles.size() == 1) {
                vehicleId = vehicles.get(0).getRowId();
            } else {
                vehicleId = -2;
            }
            updateServantView();
            // The contact's stored servant replaces the current servant without a check for -1.
            servantId = dbVlist.getAsLong(context.getString(R.string.db_clist_servantid)).longValue();
            showServant(servantId);
        }
        // The service picker returns its id list as "svi", and the detail lines are rebuilt from
        // it.
        if (requestCode == reqServiceSelect) {
            if (data == null || (!data.hasExtra("svi")))
                return;
            serviceIds = data.getStringExtra("svi");
            showDetailLines();
        }
    }
    /**
     * Reapplies the edge-to-edge setup to main_view after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ThemeUtils.setupEdgeToEdge(context, R.id.main_view);
    }
    /**
     * Reads the intent, sets the slot defaults and wires every control. The draft row is chosen
     * before the countdown display is built, because the display needs pendingRecordId.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applySavedTheme(context);
        // requestWindowFeature must run before setContentView, and the saved theme is applied
        // before both so the layout inflates with it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_appointment);
        ThemeUtils.setupEdgeToEdge(context, R.id.main_view);
        // The banner is loaded only while isSubscriptionLapsed returns false.
        if (!ProductExpiry.isSubscriptionLapsed(context)) {
            findViewById(R.id.adViewBottom2).setVisibility(View.VISIBLE);
            AdBannerLoader aLoader = new AdBannerLoader();
            aLoader.loadNonPersonalizedBanner(context, (LinearLayout) findViewById(R.id.adViewBottom2));
        } else {
            findViewById(R.id.adViewBottom2).setVisibility(View.GONE);
        }
        dbHelper = new DatabaseHelper(getApplicationContext());
        tableName =
                getApplicationContext().getResources().getString(R.string.tableAppointmentListName);
        // The static fields survive earlier instances, so they are reset here from the intent each
        // time the screen is created.
        AddAppointmentActivity.pendingId = -1;
        servantId = -1;
        appointmentId = getIntent().getLongExtra("appointment_db_id", -1);
        Intent intent = getIntent();
        year = intent.getIntExtra("year", -1);
        month = intent.getIntExtra("month", -1);
        day = intent.getIntExtra("day", -1);
        hour = intent.getIntExtra("hour", -1);
        minute = intent.getIntExtra("minute", -1);
        endHour = -1;
        endMinute = -1;
        eventId = intent.getLongExtra("eid", -1);
        changed = false;
        flagged = false;
        // a new appointment without a given start begins now, rounded down to the slot size
        if (appointmentId == -1 &&
                ((hour == -1) || (minute == -1) || ((day == -1) || (month == -1) || (year == -1)))) {
            int minDiff = Integer.parseInt(SettingsStore.querySetting(context, context.getString(R.string.appt_slot_size)));
            year = Calendar.getInstance().get(Calendar.YEAR);
            month = Calendar.getInstance().get(Calendar.MONTH);
            day = Calendar.getInstance().get(Calendar.DATE);
            hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Each field reads its own Calendar instance. The minute is rounded down to the slot
            // size: with a slot of 15 and a current minute of 37, 37 / 15 = 2 and 2 * 15 = 30.
            minute = (Calendar.getInstance().get(Calendar.MINUTE) / minDiff) * minDiff;
        }
        // A new appointment has nothing to delete, so the delete button is hidden; otherwise it
        // asks for confirmation, and deleteCallback handles the answer.
        if (appointmentId == -1) {
            ((ImageButton) findViewById(R.id.btListRemove)).setVisibility(View.GONE);
        } else {
            ((ImageButton) findViewById(R.id.btListRemove)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConfirmDialogs.showConfirmDialog(view, "",
                            getString(R.string.deleteAppt), deleteCallback, false);
                }
            });
        }
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, hour, minute, 0);
        String tv = TimeFormatter.dayName(getApplicationContext(), cal)
                + " - " + TimeFormatter.formatDate(getApplicationContext(), cal)
                + " - " + TimeFormatter.formatTime(getApplicationContext(), cal);
        ((TextView) findViewById(R.id.etSelectDuration)).setText(tv);
        // The date picker receives the current date and the svi id, which onActivityResult checks
        // under request code 13926.
        findViewById(R.id.etSelectDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
                intent.putExtra("svi", R.id.etSelectDate);
                intent.putExtra("y", year);
                intent.putExtra("m", month);
                intent.putExtra("d", day);
                startActivityForResult(intent, 13926);
            }
        });
        // The start picker receives the current start, "mg" 5 and the start's svi id, and its
        // result comes back under 12763.
        findViewById(R.id.layStartTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer.parseInt(SettingsStore.querySetting(context, context.getString(R.string.appt_slot_size)));
                Intent intent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                intent.putExtra("h", hour);
                intent.putExtra("m", minute);
                intent.putExtra("mg", 5);
                intent.putExtra("svi", R.id.etSelectStartTime);
                intent.putExtra("tt", "");
                startActivityForResult(intent, 12763);
            }
        });
        // The end picker works like the start picker but starts from endHour/endMinute. endHour
        // may be 24 after the midnight clamp.
        findViewById(R.id.layEndTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer.parseInt(SettingsStore.querySetting(context, context.getString(R.string.appt_slot_size)));
                Intent intent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                intent.putExtra("h", endHour);
                intent.putExtra("m", endMinute);
                intent.putExtra("mg", 5);
                intent.putExtra("svi", R.id.etSelectEndTime);
                intent.putExtra("tt", "");
                startActivityForResult(intent, 12763);
            }
        });
        setupVehicleClick();
        setupCustomerClick();
        // These are assigned in onCreate, which runs before onStart, so loadAppointment can read
        // them.
        nameEdit = (EditText) findViewById(R.id.etAptTitle);
        descriptionEdit = (EditText) findViewById(R.id.etDescription);

        // Same event chooser as the one the save opens when no event is set.
        findViewById(R.id.laySelectEvent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenuHelper.showChoicesPopup(context, dbHelper, context.findViewById(R.id.etInterval),
                        context.getString(R.string.titleSelectEvent), false,
                        new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                if (message.obj == null) return false;
                                eventId = (Long) message.obj;
                                refreshEventButton();
                                return true;
                            }
                        });
            }
        });
        ((Button) findViewById(R.id.etSelectEmployee)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup's choice reaches servantCallback, which passes it to showServant.
                ServicePopup.showServicePopup(context, view, dbHelper, servantCallback);
            }
        });
        ((ImageButton) findViewById(R.id.btContact)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The servant screen receives the current servant id, and its result is handled by
                // the intentUpdateServant branch of onActivityResult.
                Intent intent = new Intent(getApplicationContext(), UpdateServantActivity.class);
                intent.putExtra("servant_id", servantId);
                startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.intentUpdateServant));
            }
        });
        // The duration menu's choice is handled by durationCallback.
        findViewById(R.id.laySelectDuration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ButtonPopupHelper.showButtonPopup(context, view, context.getString(R.string.duration),
                        ButtonPopupHelper.MODE_SECOND, durationCallback);
            }
        });
        // Editing uses the appointment's own row for the timers, while a new appointment uses the
        // draft row created here.
        if (appointmentId >= 0) {
            pendingRecordId = appointmentId;
        } else {
            createDraft();
        }
        // After the timer popup reports back, the countdown is refreshed for the same row.
        findViewById(R.id.btTimer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallTimerPopup popup = new CallTimerPopup();
                popup.showTimerPopup(context, view, dbHelper, handler, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        if (countdownDisplay != null) {
                            countdownDisplay.refresh(context,
                                    dbHelper,
                                    handler, null, (TextView) findViewById(R.id.tvCallTimer),
                                    pendingRecordId, true);
                        }
                        return false;
                    }
                }, pendingRecordId);
            }
        });
        // The countdown display is built once pendingRecordId is final for this screen, and
        // onDestroy stops its worker.
        countdownDisplay = new CountdownDisplay(context, dbHelper, handler, null,
                ((TextView) findViewById(R.id.tvCallTimer)),
                pendingRecordId, true);
        // The first reminder menu lists no reminder and status3 to status12.
        findViewById(R.id.etSelectStatus1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int[] statuses = {
                        R.id.statusNr,
                        R.id.status3, R.id.status4, R.id.status5, R.id.status6,
                        R.id.status7, R.id.status8, R.id.status9, R.id.status10,
                        R.id.status11, R.id.status12
                };
                OptionMenu.showStatusMenu(context, view, context.getString(R.string.appt_status), R.layout.context_menu, statuses, statusCallback1);
            }
        });
        findViewById(R.id.etSelectStatus2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The second reminder is not offered when SMS cannot be sent. When the SMS helper
                // app is missing, its page is opened instead of the menu.
                if (!PhoneActions.canSendSms(context)) {
                    return;
                }
                SmsReminderSender ssmsMgr = new SmsReminderSender();
                if (!SmsReminderSender.isSmsAppInstalled(context)) {
                    handler.post(new Runnable() {
                        public void run() {
                            SmsReminderSender.openSmsLibraryPage(context);
                        }
                    });
                } else {
                    // The second menu has the same entries as the first except status3.
                    final int[] statuses = {
                            R.id.statusNr,
                            R.id.status4, R.id.status5, R.id.status6,
                            R.id.status7, R.id.status8, R.id.status9, R.id.status10,
                            R.id.status11, R.id.status12
                    };
                    OptionMenu.showStatusMenu(context, view, context.getString(R.string.hdReminder),
                            R.layout.context_menu2, statuses,
                            statusCallback2);
                }
            }
        });
        // A new appointment takes its default statuses from the stdessemStatus1/2 settings; a
        // value that does not parse keeps -1.
        if (appointmentId == -1) {
            statusId1 = -1;
            try {
                statusId1 = Integer.parseInt(SettingsStore.querySetting(context, getString(R.string.stdessemStatus1)));
            } catch (Exception e) {
            }
            ((TextView) findViewById(R.id.tvStatus1)).setText(OptionMenu.getStatusText(context, statusId1));
            refreshStatusIcon1();

            statusId2 = -1;
            try {
                statusId2 = Integer.parseInt(SettingsStore.querySetting(context, getString(R.string.stdessemStatus2)));
            } catch (Exception e) {
            }
            ((TextView) findViewById(R.id.tvStatus2)).setText(OptionMenu.getStatusText(context, statusId2));
            refreshStatusIcon2();
        }
        // The second reminder row is hidden when PhoneActions.canSendSms is false or the smssend setting is
        // "N".
        if ((!PhoneActions.canSendSms(context) ||
                SettingsStore.querySetting(context, context.getString(R.string.smssend)).trim().equals("N"))) {
            findViewById(R.id.layStatus2).setVisibility(View.GONE);
            findViewById(R.id.etSelectStatus2).setVisibility(View.GONE);
        }
        ((ImageView) findViewById(R.id.ivRef)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText) findViewById(R.id.etDescription)).append("\n------\n");
            }
        });
        ((ImageView) findViewById(R.id.ivToday)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Appends a stamp in the device's own date and time formats, shaped as " * date
                // time *  ", to the description.
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
                ((EditText) findViewById(R.id.etDescription)).append(" * "
                        + dateFormat.format(new Date())
                        + "  " + timeFormat.format(new Date()) + " *  ");
            }
        });
        ((ImageView) findViewById(R.id.ivRef2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText) findViewById(R.id.et_note)).append("\n------\n");
            }
        });
        ((ImageView) findViewById(R.id.ivToday2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
                ((EditText) findViewById(R.id.et_note)).append(" * "
                        + dateFormat.format(new Date())
                        + "  " + timeFormat.format(new Date()) + " *  ");
            }
        });
        // Both the description and the note open the text editor on click once the appointment is
        // saved.
        setupTextClick(R.id.etDescription, R.string.db_appt_description);
        setupTextClick(R.id.et_note, R.string.db_appt_notes);
        ((ImageView) findViewById(R.id.ivServices)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ServiceSelectAct.class);
                intent.putExtra("svi", serviceIds);
                startActivityForResult(intent, reqServiceSelect);
            }
        });
        (findViewById(R.id.layNotifyPermit)).setVisibility(View.GONE);
        ((ImageButton) findViewById(R.id.imSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show the progress layer first, then save shortly after so it gets drawn
                ((RelativeLayout) findViewById(R.id.layNotifyPermit)).setVisibility(View.VISIBLE);
                // Any exception from saveAppointment is caught and dropped here. The 20 ms delay
                // is the wait after showing the progress layer.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            saveAppointment(view);
                        } catch (Exception e) {
                        }
                    }
                }, 20);
            }
        });
        findViewById(R.id.imCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel calls the save method directly, without the progress layer or the delay.
                saveAppointment(view);
            }
        });
        // Wires the panel toggle for this activity.
        adLoader = new PanelToggle();
        adLoader.setupToggle(context);
    }
    /**
     * Stops the countdown worker and zeroes the draft when the screen held a new appointment, so
     * timers started on a discarded one do not carry over. The database helper is closed last
     * because resetDraft still uses it.
     */
    @Override
    protected void onDestroy() {
        if (countdownDisplay != null) {
            countdownDisplay.stopWorker();
        }
        if (appointmentId == -1) {
            resetDraft();
        }
        if (adView != null) adView.destroy();
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }
    /**
     * Only the confirm answer acts, and only for a saved, non-flagged appointment: its reminders
     * are withdrawn (mode 2), the row is deleted, every alarm is rescheduled and the screen closes
     * with RESULT_OK. A flagged appointment stays open and unchanged.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.arg1) {
                case R.id.confirm_yes:
                    if (appointmentId != -1) {
                        if (!flagged) {
                            SmsNotifier.startSmsService(appointmentId, 2,
                                    context, dbHelper);
                            ScheduleDao.deleteById(appointmentId, context, dbHelper);
                            new AlarmScheduler().rescheduleAll(getApplicationContext(), dbHelper);
                            setResult(RESULT_OK);
                            finish();
                        }
                    }

                    break;
            }
            return false;
        }
    };
    @Override
    protected void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }
    /**
     * A 0 from handlePermissionResult counts as granted and replays the pending click, except for
     * request 3894. Any other result for 3894 on API 33 or later opens the app's notification
     * settings under request code 9999.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int result = PermissionHelper.handlePermissionResult(this, new Handler(), requestCode, permissions, grantResults);
        if (result == 0) {
            if (requestCode == 3894) return;
            if (pendingClickView != null) {
                pendingClickView.performClick();
                pendingClickView = null;
            }
        } else {
            if (requestCode == 3894 && Build.VERSION.SDK_INT >= 33) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivityForResult(intent, 9999);
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs the permission checks once more after returning from a prompt or settings screen
        // that a save opened through ensurePermissions.
        if (permissionCheckPending && ((statusId1 != -1) || (statusId2 != -1))) {
            permissionCheckPending = false;
            // The return value is ignored; the check only opens the next missing prompt or screen,
            // and the user still has to tap save again.
            ensurePermissions();
        }
        if (adView != null) adView.resume();
    }
    /**
     * Runs on the first start and on every return from another activity. Editing reloads the row
     * (guarded so picked values stay). A new appointment fills only the defaults that are still
     * unset. Both paths then refresh every view and the conflict state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        setTitle(getApplicationContext().getResources().getString(R.string.titleAddAppt));
        if (appointmentId != -1) {
            loadAppointment(appointmentId);
        } else {
            if (durationMinutes == -1) {
                // a default length of "0" means one slot
                durationMinutes = Integer.parseInt(SettingsStore.querySetting(context,
                            ((SettingsStore.querySetting(context, context.getString(R.string.appt_def_length)).equals("0")) ?
                            context.getString(R.string.appt_slot_size) : context.getString(R.string.appt_def_length))));
                // TimeFormatter.endTime returns the end as a pair, with the hour at index 0 and
                // the minute at index 1. It is called twice with the same arguments.
                endHour = TimeFormatter.endTime(hour, minute, durationMinutes)[0];
                endMinute = TimeFormatter.endTime(hour, minute, durationMinutes)[1];
            }
            if (serviceIds.equals("?")) serviceIds = "";
            // A new appointment without a servant gets the id returned by
            // RowQueries.getActiveRowId.
            if (servantId == -1) {
                servantId = RowQueries.getActiveRowId(getApplicationContext());
            }

            if (vehicleId == -2) {
                ((TextView) findViewById(R.id.etServant)).setText("");
            }
            if (customerId == -2) {
                ((TextView) findViewById(R.id.etCustomerName)).setText("");
            }
        }
        showServant(servantId);
        showDetailLines();
        updateDurationView();

        // Still -2 only when editing and the row could not be read; it is shown as no reminder.
        if (statusId1 == -2) {
            statusId1 = -1;
            ((TextView) findViewById(R.id.tvStatus1)).setText(OptionMenu.getStatusText(context, statusId1));
            refreshStatusIcon1();
        }
        if (statusId2 == -2) {
            statusId2 = -1;
            ((TextView) findViewById(R.id.tvStatus2)).setText(OptionMenu.getStatusText(context, statusId2));
            refreshStatusIcon2();
        }
        updateDateTimeViews();
        // Besides the label, this repeats the conflict check, so the save button state matches the
        // slot on every start.
        refreshEventButton();
        updateServantView();
        updateCustomerView();
    }
}
