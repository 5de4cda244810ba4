/*
 * Lets the user fill in a form (name, note, phone field, price, duration in minutes, from and till
 * dates, owner) and writes it through DurationFormatter as an insert, or as an update keyed by
 * vehicleId. onCreate reads the "id" and "oid" extras, wires the buttons and then calls
 * loadVehicle to fill the form from an existing row. The date and owner buttons start other
 * activities, and their results come back through onActivityResult, which sets the shared fields
 * ownerId, fromDateMillis and toDateMillis. saveVehicle reads those fields together with the form
 * text, so picks made before saving are the values stored. menuCallback handles the option chosen
 * for an owner already set.
 */
package gmin.app.reservations.ts.free.vehicles;

import app.ui.ThemeUtils;
import app.ui.MessageSender;
import app.ui.ContactDao;
import app.ui.DatabaseHelper;
import app.ui.PanelToggle;
import app.ui.ProductExpiry;
import app.ui.OptionsDialog;
import app.ui.ConfirmDialogs;
import app.ui.PhoneActions;
import app.ui.AdBannerFactory;
import app.ui.DurationFormatter;
import app.ui.TimeFormatter;
import app.ui.SettingsStore;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import gmin.app.reservations.ts.free.CreateUserActivity;
import gmin.app.reservations.ts.free.CustomersActivity;
import gmin.app.reservations.ts.free.DatePickerAct;
import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.timeline.ActTimeLine;

import java.util.Calendar;

/**
 * Edits or creates one employee or vehicle record through DurationFormatter. The "id" extra is the
 * record id, where -1 means a new record. The "oid" extra is the owner, where -1 means none chosen
 * yet.
 */
public class ActVehicle extends Activity {

    private Activity activity = this;
    /**
     * Owner row id. -1 means no owner, and saveVehicle writes it as is, so clearing the owner
     * stores -1.
     */
    private long ownerId = -1;
    /**
     * Row being edited. It stays -1 until saveVehicle inserts, then holds the id returned by
     * DurationFormatter.insert.
     */
    private long vehicleId = -1;
    /**
     * Picked dates in epoch millis, where 0 means not picked. loadVehicle copies only stored
     * values above 0.
     */
    private long fromDateMillis = 0;
    private long toDateMillis = 0;
    /**
     * Type for a new record, toggled between DurationFormatter.version and
     * DurationFormatter.counter by the image click. saveVehicle writes it only on insert, so an
     * existing record keeps its stored type.
     */
    private int type = DurationFormatter.version;
    DatabaseHelper dbHelper;
    private AdView adView;
    /**
     * Request codes for startActivityForResult. onActivityResult reacts only to
     * requestPickCustomer and to 13926, which the two date pickers and the timeline share.
     */
    final private int requestCreateUser = 10100;
    final private int requestPickCustomer = 10101;
    final private int requestPickService = 10102;
    final private int requestDates = 10103;
    final private int requestEditService = 10104;
    final private int requestHoliday = 10105;

    private PanelToggle panelToggle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applySavedTheme(activity);

        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_vehicle);

        // A banner is built and shown only when ProductExpiry.isSubscriptionLapsed returns false;
        // otherwise the ad view is removed from layout with GONE.
        if (!ProductExpiry.isSubscriptionLapsed(activity)) {
        AdBannerFactory adFactory = new AdBannerFactory();
        adView = (AdView) findViewById(R.id.adView1);
        final AdRequest request = adFactory.createBannerAd(activity);
        adView.loadAd(request);
        findViewById(R.id.adView1).setVisibility(View.VISIBLE);
        } else {
        findViewById(R.id.adView1).setVisibility(View.GONE);
        }
        dbHelper = new DatabaseHelper(activity);
        ownerId = getIntent().getLongExtra("oid", -1);
        vehicleId = getIntent().getLongExtra("id", -1);
        // A new record shows the type toggle inside contentSpinnerEmployee and hides the fixed
        // icon. An existing record shows imgContactType instead, and loadVehicle later sets that
        // icon from the stored type.
        if (vehicleId == -1) {
            findViewById(R.id.imgContactType).setVisibility(View.GONE);
            findViewById(R.id.contentSpinnerEmployee).setVisibility(View.VISIBLE);
            type = DurationFormatter.version;
            final ImageView imgEmployee = (ImageView) findViewById(R.id.imgTypeVehicle);
            imgEmployee.setImageResource(
                    ThemeUtils.resolveThemeResourceId(
                            activity,
                            R.attr.emp_ic));

            findViewById(R.id.imgTypeVehicle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Each click flips the type and its icon, so two clicks return to
                    // DurationFormatter.version with the emp_ic image.
                    if (type == DurationFormatter.version)
                    {
                        type = DurationFormatter.counter;
                        ((ImageView) findViewById(R.id.imgTypeVehicle)).setImageResource(
                                ThemeUtils.resolveThemeResourceId(
                                        activity,
                                        R.attr.vehicle_ic));
                    } else {
                        type = DurationFormatter.version;
                        ((ImageView) findViewById(R.id.imgTypeVehicle)).setImageResource(
                                ThemeUtils.resolveThemeResourceId(
                                        activity,
                                        R.attr.emp_ic));
                    }

                }
            });
        } else {
            findViewById(R.id.imgContactType).setVisibility(View.VISIBLE);
            findViewById(R.id.contentSpinnerEmployee).setVisibility(View.GONE);
        }
        // An owner passed in the intent fills the owner button with its formatted name. A null
        // name leaves the button text as laid out.
        if (ownerId != -1) {
            String name = ContactDao.formatName(activity, dbHelper, ownerId, 2);
            if (name != null) {
                ((Button) findViewById(R.id.btnPickUser)).setText(name);
            }
        }

        findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveVehicle();
            }
        });
        // Only a stored record can be deleted, so a new one has no delete button.
        if (vehicleId == -1) {
            findViewById(R.id.btnDelete).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDelete(view);
                }
            });
        }
        // The save icon runs the same save as btnYes.
        findViewById(R.id.btnSaveIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveVehicle();
            }
        });
        // The setting is parsed as an int, and only the value 1 picks the wj label; any other
        // number picks wi. The label is wname without its colons, followed by the chosen string in
        // parentheses and a colon.
        if (
                Integer.parseInt(SettingsStore.querySetting(
                        activity,
                        getString(R.string.settings_f_dbk)))
                        == 1) {
            ((TextView) findViewById(R.id.money)).setText("" +
                    getString(R.string.wname).replace(
                            ":", "") + "( " +
                    getString(R.string.wj) + " ):");
        } else {
            ((TextView) findViewById(R.id.money)).setText(
                    "" + getString(R.string.wname).replace(
                            ":", "") + "( " +
                            getString(R.string.wi) + " ):");
        }
        // The owner button is wired only when no owner came through "oid"; a passed owner disables
        // it. ownerId is checked again inside the click because a customer picked here makes it
        // non-negative. After that, a click opens the owner options with menuCallback instead of
        // the picker.
        if (ownerId < 0) {
            findViewById(R.id.btnPickUser).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ownerId < 0) {
                        Intent intent = new Intent(
                                getApplicationContext(),
                                CustomersActivity.class);
                        // CustomersActivity gets "ppm" set to true, and the chosen id comes back
                        // as "pid" to onActivityResult.
                        boolean pick = true;
                        intent.putExtra(
                                "ppm",
                                new Boolean(pick));
                        startActivityForResult(intent, requestPickCustomer);

                    } else {
                        OptionsDialog opt = new OptionsDialog();
                        opt.showOptions(ownerId, activity, dbHelper, menuCallback);
                    }
                }
            });
        } else {
            findViewById(R.id.btnPickUser).setEnabled(false);
        }

        // Opens DatePickerAct on the stored from date, or on today while fromDateMillis is 0.
        // "svi" carries this button's id so onActivityResult knows which field the date belongs
        // to, since both pickers use request code 13926. The month sent is the zero-based
        // Calendar.MONTH, and the result is set back into Calendar.MONTH unchanged.
        findViewById(R.id.btnPickFromDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar now = Calendar.getInstance();
                if (fromDateMillis > 0) {
                    now.setTimeInMillis(fromDateMillis);
                }
                now.set(Calendar.MILLISECOND, 0);
                Intent intent = new Intent(getApplicationContext(),
                        DatePickerAct.class);
                intent.putExtra(
                        "svi",
                        R.id.btnPickFromDate);
                intent.putExtra(
                        "y",
                        now.get(
                                Calendar.YEAR));
                intent.putExtra(
                        "m",
                        now.get(
                                Calendar.MONTH));
                intent.putExtra(
                        "d",
                        now.get(
                                Calendar.DAY_OF_MONTH));
                startActivityForResult(intent, 13926);
            }
        });
        // Works like the from picker, but for toDateMillis and btnPickTillDate.
        findViewById(R.id.btnPickTillDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar now = Calendar.getInstance();
                if (toDateMillis > 0) {
                    now.setTimeInMillis(toDateMillis);
                }
                now.set(Calendar.MILLISECOND, 0);
                Intent intent = new Intent(getApplicationContext(),
                        DatePickerAct.class);
                intent.putExtra(
                        "svi",
                        R.id.btnPickTillDate);
                intent.putExtra(
                        "y",
                        now.get(
                                Calendar.YEAR));
                intent.putExtra(
                        "m",
                        now.get(
                                Calendar.MONTH));
                intent.putExtra(
                        "d",
                        now.get(
                                Calendar.DAY_OF_MONTH));
                startActivityForResult(intent, 13926);
            }
        });
        // The timeline opens only for a stored record, with vehicleId sent as "pi".
        if (vehicleId != -1) {
            findViewById(R.id.btnShowTimeLine).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), ActTimeLine.class);
                    intent.putExtra("pi", new Long(vehicleId));
                    startActivityForResult(intent, 13926);
                }
            });
        }
        // Runs after all views are wired, so stored values replace the layout defaults.
        loadVehicle();
        panelToggle = new PanelToggle();
        panelToggle.setupToggle(activity);
    }

    /**
     * Fills the form from the stored row. It leaves the form unchanged for a new record, or when
     * DurationFormatter.loadValues gives null or an empty set.
     */
    private void loadVehicle() {
        if (vehicleId == -1)
            return;
        final ContentValues values = DurationFormatter.loadValues(
                vehicleId,
                activity,
                dbHelper);
        if (values == null || values.size() == 0)
            return;
        // The icon follows the stored service_type. A value that is neither version nor counter
        // leaves the icon as laid out.
        if (values.getAsInteger(
                getString(R.string.service_type))
                .intValue()
                == DurationFormatter.version) {
            ((ImageView) findViewById(R.id.imgContactType)).setImageResource(
                    ThemeUtils.resolveThemeResourceId(
                            activity,
                            R.attr.emp_ic));
        } else if (
                values.getAsInteger(
                        getString(R.string.service_type))
                        .intValue()
                        == DurationFormatter.counter) {
            ((ImageView) findViewById(R.id.imgContactType)).setImageResource(
                    ThemeUtils.resolveThemeResourceId(
                            activity,
                            R.attr.vehicle_ic));
        }

        ((EditText) findViewById(R.id.productName)).setText(
                values.getAsString(
                        getString(R.string.veh_name)));
        ((EditText) findViewById(R.id.note)).setText(
                values.getAsString(
                        getString(R.string.veh_note)));
        // Price and duration are shown only when above 0, so a stored 0 leaves the field empty.
        // saveVehicle reads an empty field back as 0, so the value survives an edit.
        if (values.getAsInteger(
                getString(R.string.veh_price))
                .intValue() > 0) {
            ((EditText) findViewById(R.id.price)).setText("" +
                    values.getAsInteger(
                            getString(R.string.veh_price))
            );
        }

        if (values.getAsInteger(
                getString(R.string.service_duration))
                .intValue() > 0) {
            ((EditText) findViewById(R.id.durationInMinutes)).setText(
                    "" +
                            values.getAsInteger(
                                    getString(R.string.service_duration))
            );
        }
        // One calendar serves both dates, since each setTimeInMillis replaces its whole time
        // before formatting.
        final Calendar left = Calendar.getInstance();
        left.set(Calendar.MILLISECOND, 0);
        if (values.getAsLong(
                getString(R.string.from_date)) > 0) {
            fromDateMillis = values.getAsLong(
                    getString(R.string.from_date));
            left.setTimeInMillis(fromDateMillis);

            ((Button) findViewById(R.id.btnPickFromDate)).setText(
                    TimeFormatter.formatDate(activity, left)
            );
        }
        if (values.getAsLong(
                getString(R.string.till_date)) > 0) {
            toDateMillis = values.getAsLong(getString(R.string.till_date));
            left.setTimeInMillis(toDateMillis);

            ((Button) findViewById(R.id.btnPickTillDate)).setText(
                    TimeFormatter.formatDate(activity, left));
        }
        ((EditText) findViewById(R.id.phone)).setText(
                values.getAsString(
                        getString(R.string.service_license)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request.
        if (resultCode != Activity.RESULT_OK)
            return;
        // A customer pick needs a "pid" other than -1. It then replaces ownerId and the button
        // text, but nothing is stored until saveVehicle runs.
        if (requestCode == requestPickCustomer) {
            if (data == null)
                return;
            if (data.getLongExtra("pid", -1) == -1)
                return;
            ownerId = data.getLongExtra("pid", -1);
            String name = ContactDao.formatName(
                    activity,
                    dbHelper,
                    ownerId,
                    2);
            if (name != null) {
                ((Button) findViewById(R.id.btnPickUser)).setText(name);
            }

        }
        // A date is accepted only when y, m and d are all present and the year lies in 1971 to
        // 2100. For example, m=0 means January, because Calendar months count from 0.
        if (requestCode == 13926) {

            if ((data.getIntExtra("y", -1) != -1) &&
                    (data.getIntExtra("m", -1) != -1) &&
                    (data.getIntExtra("d", -1) != -1) &&
                    (data.getIntExtra("y", -1) >= 1971) &&
                    (data.getIntExtra("y", -1) <= 2100)) {
                // The time of day is fixed at 12:00:00.000 local time, so the millis stored for a
                // day do not depend on when it was picked.
                final Calendar tmp_cal = Calendar.getInstance();
                tmp_cal.set(Calendar.MILLISECOND, 0);
                tmp_cal.set(Calendar.SECOND, 0);
                tmp_cal.set(Calendar.MINUTE, 0);
                tmp_cal.set(Calendar.HOUR_OF_DAY, 12);
                tmp_cal.set(Calendar.DAY_OF_MONTH, data.getIntExtra("d", 0));
                tmp_cal.set(Calendar.MONTH, data.getIntExtra("m", 0));
                tmp_cal.set(Calendar.YEAR, data.getIntExtra("y", 0));
                // "svi" decides which field gets the date; any other value drops the result.
                if (data.getIntExtra("svi", -1) == R.id.btnPickFromDate) {
                    fromDateMillis = tmp_cal.getTimeInMillis();
                    ((Button) findViewById(R.id.btnPickFromDate)).setText(
                            TimeFormatter.formatDate(activity, tmp_cal));
                } else if (data.getIntExtra("svi", -1) == R.id.btnPickTillDate) {
                    toDateMillis = tmp_cal.getTimeInMillis();
                    ((Button) findViewById(R.id.btnPickTillDate)).setText(
                            TimeFormatter.formatDate(activity, tmp_cal));
                }
            }

        }
    }

    /**
     * After confirm_yes, deletes the row whose _id equals vehicleId from the table named by
     * R.string.tbl_pets, then closes the activity. Any other answer does nothing.
     */
    private void confirmDelete(View view) {
        if (vehicleId == -1)
            return;
        ConfirmDialogs.showConfirmDialog(view, "?", "", new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.arg1 != R.id.confirm_yes)
                            return false;
                        final String[] whereArgs = {"" + vehicleId};

                        dbHelper.getWritableDatabase().delete(
                                getString(R.string.tbl_pets),
                                "_id = ?",
                                whereArgs);
                        finish();
                        return true;
                    }
                }, false
        );
    }

    /**
     * Builds one ContentValues from the form and the shared fields, then inserts or updates. Each
     * failed check shows a message through ThemeUtils.showProgressDialog and returns before any
     * write, leaving the activity open with its input.
     */
    private void saveVehicle() {
        final ContentValues values = new ContentValues();
        // The owner is always written, including -1 when none is chosen or it was cleared.
        values.put(
                getString(R.string.vehicle_owner_id),
                ownerId);
        // service_type is set only on insert, so an update never changes the type.
        if (vehicleId == -1) {
            values.put(
                    getString(R.string.service_type),
                    type);
        }

        String s = ((EditText) findViewById(R.id.productName)).getText().toString();
        // The name is stored trimmed. A name of only spaces counts as empty, shows empty_name and
        // stops the save.
        if (s == null || s.trim().isEmpty()) {
            ThemeUtils.showProgressDialog(activity, getString(R.string.empty_name));
            return;
        } else {
            values.put(
                    getString(R.string.veh_name),
                    s.trim());
        }

        // The note is stored as typed, without trimming.
        s = ((EditText) findViewById(R.id.note)).getText().toString();
        if (s == null || s.isEmpty()) {
            s = "";
        }
        values.put(
                getString(R.string.veh_note), s);
        // The phone field is stored under service_license, the same key loadVehicle reads it from.
        values.put(
                getString(R.string.service_license),
                ((EditText) findViewById(R.id.phone)).getText().toString());

        // An empty price counts as 0. Text that is not an int, such as "12.5" or a number beyond
        // int range, shows wb and stops the save.
        s = ((EditText) findViewById(R.id.price)).getText().toString();
        if (s == null || s.isEmpty()) {
            s = "0";
        }
        try {
            int i = Integer.parseInt(s);
            values.put(
                    getString(R.string.veh_price),
                    i);
        } catch (Exception e) {
            ThemeUtils.showProgressDialog(activity, getString(R.string.wb));
            return;
        }

        // Duration follows the same rule as price: empty gives 0, and anything unparsable shows wh
        // and stops.
        s = ((EditText) findViewById(R.id.durationInMinutes)).getText().toString();
        if (s == null || s.isEmpty()) {
            s = "0";
        }
        try {
            int i = Integer.parseInt(s);
            values.put(
                    getString(R.string.service_duration),
                    i);
        } catch (Exception e) {
            ThemeUtils.showProgressDialog(activity, getString(R.string.wh));
            return;
        }
        // Dates that were never picked are written as 0.
        values.put(
                getString(R.string.from_date),
                fromDateMillis);
        values.put(
                getString(R.string.till_date),
                toDateMillis);
        // After an insert, vehicleId holds the new id. In both cases the activity finishes with
        // RESULT_OK.
        if (vehicleId == -1) {
            vehicleId = DurationFormatter.insert(values, activity, dbHelper);
        } else {
            DurationFormatter.updateById(vehicleId, values, activity, dbHelper);
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Handles the option chosen for the current owner. msg.arg1 carries the menu item id, and
     * every path returns false.
     */
    Handler.Callback menuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Intent intent = null;
            switch (msg.arg1) {
                // Opens the customer picker again; its result replaces ownerId in
                // onActivityResult.
                case (R.id.menuPickCustomer) : {
                    intent = new Intent(getApplicationContext(), CustomersActivity.class);
                    boolean pick = true;
                    intent.putExtra("ppm", new Boolean(pick));
                    activity.startActivityForResult(intent, requestPickCustomer);
                    break;
                }
                // After confirm_yes, the owner is set to -1 and the button text emptied. This
                // changes only the form until the next save.
                case (R.id.menuRemoveCustomerAssignation) : {
                    ConfirmDialogs.showConfirmDialog(
                            findViewById(R.id.btnPickUser),
                            getString(R.string.lhc2) + "?",
                            "",
                            new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    if (msg.arg1 != R.id.confirm_yes)
                                        return false;
                                    ownerId = -1;
                                    ((Button) findViewById(R.id.btnPickUser)).setText("");
                                    return false;
                                }
                            }, false);
                    break;
                }
                case (R.id.menuEditCustomer) : {
                    // Opens the owner's record for editing, passing ownerId as "user_db_id".
                    intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                    intent.putExtra("user_db_id", ownerId);
                    activity.startActivityForResult(intent, requestCreateUser);
                    break;
                }
                case (R.id.menuSMS) : {
                    // A missing contact row ends the handling. The SMS body is the given name,
                    // with a space and the surname added only when the given name is not empty;
                    // for example "Ann" and "Lee" give "Ann Lee".
                    ContentValues customerRecord = ContactDao.getContact(ownerId, activity, dbHelper);
                    if (customerRecord == null)
                        return false;
                    String phone = customerRecord.getAsString(getString(R.string.phone)).trim();
                    String msgBody =
                            "" + customerRecord.getAsString(getString(R.string.gname));
                    msgBody = (msgBody.isEmpty())
                            ? msgBody
                            : msgBody + " " + customerRecord.getAsString(getString(R.string.surname));
                    MessageSender.sendMessage(activity, phone, msgBody);
                    break;
                }
                case (R.id.menuEmail):
                case (R.id.menuSendMessage) :
                case (R.id.menuMakePhoneCall) : {
                    ContentValues customerRecord = ContactDao.getContact(ownerId, activity, dbHelper);
                    if (customerRecord == null)
                        return false;
                    String phone = customerRecord.getAsString(getString(R.string.phone)).trim();
                    // The template comes from the settings_sms setting. Its placeholders for
                    // customer name, last name and reservation time are replaced by formatName
                    // parts 0 and 1 and by the settings_reservation_time setting.
                    String msgBody = SettingsStore.querySetting(activity, activity.getString(R.string.settings_sms));
                    msgBody = msgBody.replace(activity.getString(R.string.placeholder_customer_name), ContactDao.formatName(activity, dbHelper, ownerId, 0));
                    msgBody = msgBody.replace(activity.getString(R.string.placeholder_customer_lastname), ContactDao.formatName(activity, dbHelper, ownerId, 1));
                    msgBody = msgBody.replace(activity.getString(R.string.placeholder_reservation_time), SettingsStore.querySetting(activity, activity.getString(R.string.settings_reservation_time)));
                    // Email needs an address of at least 4 characters after trimming. It is sent
                    // through a chooser titled by R.string.ob, with type message/rfc822 and the
                    // filled template as text.
                    if (msg.arg1 == R.id.menuEmail) {
                        String email = customerRecord.getAsString(activity.getString(R.string.email)).trim();
                        if (email.length() < 4)
                            return false;
                        Intent intentEmail = new Intent(Intent.ACTION_SEND);
                        intentEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                        intentEmail.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                        intentEmail.putExtra(Intent.EXTRA_TEXT, msgBody);
                        intentEmail.setType("message/rfc822");
                        activity.startActivity(Intent.createChooser(intentEmail, activity.getResources().getString(R.string.ob)));
                        return false;
                    }
                    // menuSendMessage sends the template through PhoneActions.sendSms.
                    // menuMakePhoneCall falls through to PhoneActions.dialNumber. Phones shorter than 4
                    // characters do nothing.
                    if (msg.arg1 == R.id.menuSendMessage) {
                        if (phone.length() < 4)
                            return false;
                        PhoneActions.sendSms(activity, phone, msgBody);
                        return false;
                    }
                    if (phone.length() < 4)
                        return false;
                    PhoneActions.dialNumber(activity, phone);
                    break;
                }
            }
            return false;
        }
    };
}
