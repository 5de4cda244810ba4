/*
 * Shows one ContactCheckBox per device contact from ContactsHelper and, on Done, turns each ticked
 * one into a client row before closing. onCreate wires both buttons, asks for the contacts
 * permission and fills the list at once; onRequestPermissionsResult fills it again when the answer
 * allows. The database helper is shared by the loading and importing steps and closed in
 * onDestroy.
 */
package gmin.app.reservations.ts.free;

import app.ui.ContactsHelper;
import app.ui.DatabaseHelper;
import app.ui.DescriptionDao;
import app.ui.PermissionHelper;
import app.ui.RowQueries;
import app.ui.ThemeUtils;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;

/**
 * Lists the device contacts not yet linked to a client, each with a check box. Done imports every
 * checked contact as a new client linked to that contact; cancel closes without importing.
 */
public class PhoneContactsListAct extends ComponentActivity {

    /**
     * Created in onCreate before either list method can run, and closed again in onDestroy.
     */
    private DatabaseHelper dbHelper;
    ComponentActivity activity = this;

    /**
     * Carries the device contact id of its row.
     */
    class ContactCheckBox extends CheckBox {
        /**
         * importChecked loads the contact's fields by this id and also stores it in the client's
         * linked column.
         */
        private int contactId;

        public int getContactId() {
            return this.contactId;
        }

        public ContactCheckBox(Context context, int id) {
            super(context);
            contactId = id;
        }
    }

    /**
     * Rebuilds the list from the unlinked device contacts. Each entry comes as "name cxn:id".
     */
    private void loadContacts() {
        LinearLayout list = (LinearLayout) findViewById(R.id.contacts_list);
        // Cleared first because the list is built again after the permission answer; without this
        // every row would appear twice.
        list.removeAllViews();
        for (String entry : ContactsHelper.getUnlinkedContactNames(activity, dbHelper)) {
            // lastIndexOf splits at the final marker, so a name that itself holds " cxn:" stays
            // whole; sep + 5 skips the five marker characters. For example "Ann Lee cxn:42" gives
            // the text "Ann Lee" and the id 42.
            int sep = entry.lastIndexOf(" cxn:");
            ContactCheckBox cb = new ContactCheckBox(activity, Integer.parseInt(entry.substring(sep + 5)));
            ThemeUtils.setTextViewAppearance(activity, cb, R.style.TextCalendar);
            cb.setText(entry.substring(0, sep));
            list.addView(cb);
        }
    }

    /**
     * Stores each checked contact as a client with the active servant, in the fields
     * CreateUserActivity writes to the contact (name, second name, phone, e-mail, address).
     */
    private void importChecked() {
        LinearLayout list = (LinearLayout) findViewById(R.id.contacts_list);
        // Read once, so every client imported in this pass gets the same parent.
        long servantId = RowQueries.getActiveRowId(getApplicationContext());
        for (int i = 0; i < list.getChildCount(); i++) {
            // The cast holds because loadContacts puts only ContactCheckBox rows into this layout.
            ContactCheckBox cb = (ContactCheckBox) list.getChildAt(i);
            if (!cb.isChecked()) {
                continue;
            }
            ContentValues contact = ContactsHelper.loadContactValues(activity, cb.getContactId());
            ContentValues values = new ContentValues();
            values.put(getString(R.string.personal_parent), servantId);
            values.put(getString(R.string.personal_name), contact.getAsString("fn"));
            values.put(getString(R.string.personal_mailaddress), contact.getAsString("nm"));
            values.put(getString(R.string.personal_mobile_1), contact.getAsString("tn"));
            values.put(getString(R.string.personal_address), contact.getAsString("em"));
            values.put(getString(R.string.personal_tax), contact.getAsString("ad"));
            values.put(getString(R.string.personal_notes), "");
            values.put(getString(R.string.personal_linked), cb.getContactId());
            // insertOrThrow throws on a failed insert, which ends the loop, so later ticked
            // contacts are not imported.
            long userId = dbHelper.getWritableDatabase().insertOrThrow(getString(R.string.perctn), null, values);
            // Runs right after each insert, with the new row id, so each client gets its
            // description rows.
            DescriptionDao.createDescriptions(userId, activity, dbHelper);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applySavedTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_phone_contacts_list);
        ThemeUtils.setupEdgeToEdge(activity, R.id.main_layout);

        dbHelper = new DatabaseHelper(getApplicationContext());

        findViewById(R.id.ebtn_dln_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importChecked();
                // Set even when no box was ticked and nothing was imported.
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.ebtn_dln_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without the contacts permission the list stays empty until the answer arrives.
        PermissionHelper.requestPermissionGroup(activity, new Handler(), 1);
        loadContacts();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only an answer of 0 from the handler rebuilds the list; any other answer leaves it as it
        // was.
        if (PermissionHelper.handlePermissionResult(activity, new Handler(), requestCode, permissions, grantResults) == 0) {
            loadContacts();
        }
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }
}
