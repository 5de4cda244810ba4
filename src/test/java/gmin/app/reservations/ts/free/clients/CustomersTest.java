/*
 * Drives the customer list and the customer editor under Robolectric the way a user does: each
 * test reaches the list through the main screen's menu, taps rows and popup entries, types into
 * fields and hands child results back to their parents with back. The static helpers addCustomer,
 * tapRow and edit are also called from other test classes, so each one leaves the customer list
 * open and up to date. Tests that only check an outgoing intent read the started intent and never
 * open its screen. ContactsBook answers contact queries with one fixed person, so importing from
 * the phone can be checked.
 */
package gmin.app.reservations.ts.free.clients;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.ui.ContactDao;
import app.ui.DatabaseHelper;
import app.ui.DescriptionDao;
import app.ui.FileActionDialogs;
import app.ui.SettingsStore;
import gmin.app.reservations.ts.free.CreateUserActivity;
import gmin.app.reservations.ts.free.CustomersActivity;
import gmin.app.reservations.ts.free.EditDescrTextAct;
import gmin.app.reservations.ts.free.PhoneContactsListAct;
import gmin.app.reservations.ts.free.PhotoView2Act;
import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.SearchTextAct;
import gmin.app.reservations.ts.free.UpdateServantActivity;
import gmin.app.reservations.ts.free.srch2.SearchRsv_v2;
import gmin.app.reservations.ts.free.vehicles.ActVehicle;

import static gmin.app.reservations.ts.free.clients.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The customer list (main screen menu) and the customer editor. */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {

    /**
     * Runs before each test. Every test relies on it before it calls fromMenu or uses main.
     */
    @Before
    public void setUp() {
        installApp();
    }

    /** Adds a customer through the list's add button and returns the list. */
    static CustomersActivity addCustomer(String name, String phone) {
        // Each call opens a new list from the menu, so two calls in a row leave two lists; the one
        // returned is the newer list, which shows both customers.
        CustomersActivity list = fromMenu(R.id.menu_customers, CustomersActivity.class);
        click(list, R.id.customers_menu_add);
        CreateUserActivity editor = next(list, CreateUserActivity.class);
        type(editor, R.id.firstNameText, name);
        type(editor, R.id.phoneText, phone);
        // Confirm must come before back: the list only sees the editor's result code and intent
        // once back pauses it, delivers the result and resumes it.
        click(editor, R.id.confirm);
        back(list, editor);
        return list;
    }

    static LinearLayout rows(CustomersActivity list) {
        return list.findViewById(R.id.customers_list_layout);
    }

    /**
     * This opens the row's popup. popup(id) always reads the latest popup window, so a fresh
     * tapRow has to come right before each popup call.
     */
    static void tapRow(CustomersActivity list, String name) {
        row(rows(list), name).performClick();
        idle();
    }

    /** Opens the customer {@code name} in the editor through the row's popup. */
    static CreateUserActivity edit(CustomersActivity list, String name) {
        tapRow(list, name);
        popup(R.id.itemmenu_edit);
        return next(list, CreateUserActivity.class);
    }

    @Test
    public void addedCustomersAreListedAndFiltered() {
        addCustomer("Ann Lee", "5550101");
        CustomersActivity list = addCustomer("Bob Stone", "5550102");
        assertNotNull(row(rows(list), "Ann Lee"));
        // Typing lowercase "stone" must leave exactly "Bob Stone", so the filter is expected to
        // ignore case.
        type(list, R.id.customer_filter, "stone");
        assertEquals(1, rows(list).getChildCount());
        assertNotNull(row(rows(list), "Bob Stone"));
    }

    @Test
    public void shortNameIsNotSaved() {
        CustomersActivity list = fromMenu(R.id.menu_customers, CustomersActivity.class);
        // The row count is taken before the attempt, so the check after back shows that a
        // one-letter name added no row.
        int before = rows(list).getChildCount();
        click(list, R.id.customers_menu_add);
        CreateUserActivity editor = next(list, CreateUserActivity.class);
        type(editor, R.id.firstNameText, "A");
        click(editor, R.id.confirm);
        back(list, editor);
        assertEquals(before, rows(list).getChildCount());
    }

    @Test
    public void popupEditsAndDeletesTheCustomer() {
        CustomersActivity list = addCustomer("Ann Lee", "5550101");
        CreateUserActivity editor = edit(list, "Ann Lee");
        assertEquals("Ann Lee", ((EditText) editor.findViewById(R.id.firstNameText)).getText().toString());
        type(editor, R.id.firstNameText, "Ann Marsh");
        click(editor, R.id.confirm);
        back(list, editor);
        assertNotNull(row(rows(list), "Ann Marsh"));

        editor = edit(list, "Ann Marsh");
        // The delete button only opens a yes/no dialog. confirm taps its yes button, and the row
        // is gone once back returns the result.
        click(editor, R.id.updateMember);
        confirm();
        back(list, editor);
        assertNull(row(rows(list), "Ann Marsh"));
    }

    /** The timeline is a vehicle's (TimelineTest): the customer popup shows no timeline entry. */
    @Test
    public void popupOpensReservationsAndSmsAndShowsNoTimeline() {
        // The flag is set to "Y" before the popup is opened; the test later taps the popup's SMS
        // entry.
        SettingsStore.updateSetting(main, main.getString(R.string.quick_notifications_enabled), "Y");
        CustomersActivity list = addCustomer("Ann Lee", "5550101");
        tapRow(list, "Ann Lee");
        View shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // isShown also checks the parent views, so a timeline entry that is present but hidden
        // counts as not shown.
        assertTrue(shown.findViewById(R.id.itemmenu_search_rsv).isShown());
        assertFalse(shown.findViewById(R.id.itemmenu_timeline).isShown());
        popup(R.id.itemmenu_search_rsv);
        // The default of -1 makes a missing extra fail: the started search must carry a positive
        // customer row id under "cid".
        assertTrue(started(list, SearchRsv_v2.class).getLongExtra("cid", -1) > 0);
        // The row is tapped again because the next popup call reads the most recent popup window.
        tapRow(list, "Ann Lee");
        popup(R.id.itemmenu_pop_sms);
        assertEquals("smsto:5550101", shadowOf(list).getNextStartedActivity().getDataString());
    }

    @Test
    public void customerVehiclesAreAddedAndOpened() {
        CreateUserActivity editor = edit(addCustomer("Ann Lee", "5550101"), "Ann Lee");
        click(editor, R.id.addvehcile);
        ActVehicle vehicle = next(editor, ActVehicle.class);
        type(vehicle, R.id.productName, "Van AB-123");
        click(vehicle, R.id.btnYes);
        back(editor, vehicle);
        LinearLayout tray = editor.findViewById(R.id.vehicleltray);
        assertTrue(texts(tray).contains("Van AB-123"));
        // Child 1 of the tray is expected to be the new vehicle's row; the ActVehicle it starts
        // must carry that vehicle's positive id.
        tray.getChildAt(1).performClick();
        assertTrue(started(editor, ActVehicle.class).getLongExtra("id", -1) > 0);
    }

    @Test
    public void editorSendsSmsAndMailAndOpensServants() {
        // This setting is turned on before the editor opens.
        SettingsStore.updateSetting(main, main.getString(R.string.adens_006), "Y");
        CreateUserActivity editor = edit(addCustomer("Ann Lee", "5550101"), "Ann Lee");
        // The new customer got the active seeded category, shown by its name.
        assertFalse(((Button) editor.findViewById(R.id.categoryButton)).getText().toString().isEmpty());
        click(editor, R.id.avtoolbtn);
        popup(R.id.smsButton);
        assertEquals("smsto:5550101", shadowOf(editor).getNextStartedActivity().getDataString());
        type(editor, R.id.addressText, "ann@example.com");
        click(editor, R.id.mailButton2);
        // The started intent wraps the mail intent under EXTRA_INTENT, the way a chooser intent
        // does, so the address is read from the inner intent.
        Intent mail = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "ann@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        click(editor, R.id.updateServants);
        // started only asserts the class of the next started screen; UpdateServantActivity is
        // never opened.
        started(editor, UpdateServantActivity.class);
    }

    @Test
    public void notesAreSearched() {
        CreateUserActivity editor = edit(addCustomer("Ann Lee", "5550101"), "Ann Lee");
        type(editor, R.id.descriptionText, "Brakes checked, brakes fine");
        click(editor, R.id.attachmemtBtn);
        SearchTextAct search = next(editor, SearchTextAct.class);
        type(search, R.id.text_search, "brakes");
        Spanned shown = (Spanned) ((TextView) search.findViewById(R.id.search_text_body)).getText();
        // "Brakes" and "brakes" both match the query "brakes", so two highlight spans show the
        // search ignores case.
        assertEquals(2, shown.getSpans(0, shown.length(), ForegroundColorSpan.class).length);
    }

    @Test
    public void notesAreEditedInTheTextEditor() {
        CreateUserActivity editor = edit(addCustomer("Ann Lee", "5550101"), "Ann Lee");
        // For a saved customer, tapping the notes opens EditDescrTextAct. Its text comes back only
        // after back delivers its result.
        click(editor, R.id.descriptionText);
        EditDescrTextAct text = next(editor, EditDescrTextAct.class);
        type(text, R.id.et_dln_text, "Prefers mornings");
        click(text, R.id.ebtn_dln_done);
        back(editor, text);
        assertEquals("Prefers mornings", ((EditText) editor.findViewById(R.id.descriptionText)).getText().toString());
    }

    /** A new client's notes are typed in: the text editor stores only saved rows. */
    @Test
    public void newClientNotesAreTypedInAndKept() {
        CustomersActivity list = fromMenu(R.id.menu_customers, CustomersActivity.class);
        click(list, R.id.customers_menu_add);
        CreateUserActivity editor = next(list, CreateUserActivity.class);
        type(editor, R.id.firstNameText, "Ann Lee");
        click(editor, R.id.descriptionText);
        // For a customer not yet saved, the tap starts nothing. The notes are typed straight into
        // the field and saved with confirm, then read back by reopening the customer.
        assertNull(shadowOf(editor).getNextStartedActivity());
        type(editor, R.id.descriptionText, "Prefers mornings");
        click(editor, R.id.confirm);
        back(list, editor);
        assertEquals("Prefers mornings", ((EditText) edit(list, "Ann Lee").findViewById(R.id.descriptionText)).getText().toString());
    }

    /** No screen opens a client's description rows; the editor is opened with the extras it reads. */
    @Test
    public void descriptionTextIsSavedAndReturned() {
        CustomersActivity list = addCustomer("Ann Lee", "5550101");
        // substring(3) drops the first three characters of the second child's content description,
        // and the rest must parse as the customer's id or parseLong throws.
        long customer = Long.parseLong(((LinearLayout) row(rows(list), "Ann Lee")).getChildAt(1).getContentDescription().toString().substring(3));
        DatabaseHelper db = new DatabaseHelper(main);
        // get(0) expects the new customer to already own at least one description row.
        long row = DescriptionDao.findAllById(customer, main, db).get(0).getRowId();
        // The extras are the keys the editor reads. Their values come from string resources, so
        // they match the names the app itself uses.
        EditDescrTextAct editor = open(EditDescrTextAct.class, new Intent().putExtra("rid", row)
                .putExtra("tn", main.getString(R.string.text_description)).putExtra("tl", "Notes")
                .putExtra("dcn1", main.getString(R.string.descr_col_title)).putExtra("dcn2", main.getString(R.string.descr_col_text)));
        type(editor, R.id.et_dln_text, "Prefers mornings");
        // The separator button appends a newline and six dashes. Both the result intent and the
        // stored text must hold "Prefers mornings\n------".
        click(editor, R.id.button_append_separator);
        click(editor, R.id.ebtn_dln_done);
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(main.getString(R.string.descr_col_text), result.getStringExtra("dcn"));
        assertEquals("Prefers mornings\n------", result.getStringExtra("t"));
        assertEquals("Prefers mornings\n------", ContactDao.getDescriptionText(main, db, customer, 0));
    }

    /** The device's contacts book, answering the queries of the app's contact helpers. */
    public static class ContactsBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row whatever the uri or projection, with the column names the contact
            // helpers read.
            MatrixCursor rows = new MatrixCursor(new String[] { "_id", "display_name", "data1", "data4", "contact_id", "raw_contact_id" });
            String kind = selection == null ? "" : selection;
            String data = kind.contains(Phone.CONTENT_ITEM_TYPE) ? "5550142" : kind.contains(Email.CONTENT_ITEM_TYPE) ? "carl@example.com" : "Carl Diaz";
            rows.addRow(new Object[] { 42, "Carl Diaz", data, "Main St 1", 42, 42 });
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            // Only queries are answered. The write methods change nothing and return null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void phoneContactsAreImported() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS);
        // The provider is registered under the contacts authority, so the app's contact queries
        // reach ContactsBook. The permissions are granted first.
        Robolectric.setupContentProvider(ContactsBook.class, ContactsContract.AUTHORITY);
        CustomersActivity list = fromMenu(R.id.menu_customers, CustomersActivity.class);
        click(list, R.id.quick_add);
        PhoneContactsListAct contacts = next(list, PhoneContactsListAct.class);
        ((CheckBox) ((LinearLayout) contacts.findViewById(R.id.contacts_list)).getChildAt(0)).setChecked(true);
        click(contacts, R.id.ebtn_dln_done);
        back(list, contacts);
        assertNotNull(row(rows(list), "Carl Diaz"));
    }

    /** A photo file opened from the file list's options (FileActionDialogs) shows in PhotoView2Act. */
    @Test
    public void photoFileIsShown() throws Exception {
        // The file holds PNG data under a .jpg name; the test only needs an image that decodes.
        File photo = new File(main.getFilesDir(), "car.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The callback accepts every message by returning true.
        FileActionDialogs.showFileOptions(main, photo, msg -> true);
        ShadowDialog.getLatestDialog().findViewById(R.id.file_action_open).performClick();
        PhotoView2Act view = next(main, PhotoView2Act.class);
        ImageView image = view.findViewById(R.id.photo_view);
        // The drawable is not there right after the screen opens, so the loop sleeps 20 ms and
        // idles the main looper, up to 100 times (about two seconds).
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(image.getDrawable());
    }
}
