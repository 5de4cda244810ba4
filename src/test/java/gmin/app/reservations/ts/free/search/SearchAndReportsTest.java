/*
 * Exercises the search screens, report export and file picker against one appointment that setUp
 * writes straight into the database before it builds the main screen. Most tests open a screen the
 * way a user does, from the main menu's popup. They then wait with waitFor, which idles the main
 * looper and sleeps so that background queries can deliver results. Exports end in reportShown,
 * which answers a folder-grant request if the screen makes one and then reads the HTML file that
 * the viewer is given. Two tests build their screens straight from intents with extras instead of
 * going through the menu.
 */
package gmin.app.reservations.ts.free.search;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import app.ui.AbsenceLoader;
import app.ui.DatabaseHelper;
import app.ui.ScheduleDao;
import gmin.app.reservations.ts.free.ActHtmlViewer;
import gmin.app.reservations.ts.free.CsAppMl21Activity;
import gmin.app.reservations.ts.free.CsAppStartActivity;
import gmin.app.reservations.ts.free.FileManagerActivity;
import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.SearchGroupReservationActivity;
import gmin.app.reservations.ts.free.SearchReservationActivity;
import gmin.app.reservations.ts.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.ts.free.srch2.SearchResourceRsv_v2;
import gmin.app.reservations.ts.free.srch2.SearchRsv_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Searches and HTML reports, opened from the main screen's menu on one appointment the test
 * enters: client Ann Lee, resource Room A, today 10:00-11:00, title "Haircut".
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAndReportsTest {
    Application app;
    CsAppMl21Activity main;
    /**
     * Row ids from setUp: the appointment stores the client and resource ids, and appointmentId is
     * later compared with the editor's intent extra.
     */
    long clientId, resourceId, appointmentId;

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about five seconds at most; with a condition
        // that is never true, as in waitFor(() -> false), it simply idles for the full five
        // seconds so that background work can finish.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A final idle runs even after the condition turns true, so callbacks posted with the last
        // result are processed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void enterAppointment() {
        app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The start screen is built before the database is written, and its next started intent is
        // what builds the main screen at the end of setUp.
        Activity start = Robolectric.buildActivity(CsAppStartActivity.class, launch).setup().get();
        DatabaseHelper db = new DatabaseHelper(app);
        ContentValues client = new ContentValues();
        client.put(app.getString(R.string.personal_name), "Ann");
        client.put(app.getString(R.string.personal_mailaddress), "Lee");
        client.put(app.getString(R.string.personal_mobile_1), "5551234");
        // The client row is inserted straight into the table named by the perctn resource; its id
        // is stored as text in the appointment's employees column below.
        clientId = db.getWritableDatabase().insert(app.getString(R.string.perctn), null, client);
        ContentValues resource = new ContentValues();
        resource.put(app.getString(R.string.absence_fragment_name), "Room A");
        resourceId = AbsenceLoader.insert(resource, app, db);
        Calendar today = Calendar.getInstance();
        ContentValues cv = new ContentValues();
        // Date fields take Calendar values as they are, so the month is zero-based (January is 0);
        // later tests compare the day extras against a fresh Calendar for today.
        cv.put(app.getString(R.string.C3_int_A2_year), today.get(Calendar.YEAR));
        cv.put(app.getString(R.string.C3_int_A3_month), today.get(Calendar.MONTH));
        cv.put(app.getString(R.string.C3_int_A4_day), today.get(Calendar.DAY_OF_MONTH));
        cv.put(app.getString(R.string.C3_int_A6_hour), 10);
        cv.put(app.getString(R.string.C3_int_A7_minute), 0);
        cv.put(app.getString(R.string.C3_int_A8_duration), 11);
        cv.put(app.getString(R.string.C3_int_A9_duration), 0);
        cv.put(app.getString(R.string.C3_text_name), "Haircut");
        cv.put(app.getString(R.string.C3_text_words), "Wash and cut");
        cv.put(app.getString(R.string.C3_text_additem), "");
        cv.put(app.getString(R.string.C3_text_employees), "" + clientId);
        cv.put(app.getString(R.string.C2_long_ID), resourceId);
        ContentValues category = new ContentValues();
        category.put(app.getString(R.string.category_table_description), "Hair");
        category.put(app.getString(R.string.category_table_color), 1);
        // The category row's id becomes the appointment's C18_long_ID, linking it to the "Hair"
        // text that the group search later taps.
        cv.put(app.getString(R.string.C18_long_ID), db.getWritableDatabase().insert(app.getString(R.string.tbl_appointments_name), null, category));
        // insertEntry takes the start activity as its context and returns the new appointment's
        // id, which is checked later against the editor intent.
        appointmentId = ScheduleDao.insertEntry(cv, start, db);
        db.close();
        main = Robolectric.buildActivity(CsAppMl21Activity.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    private PopupWindow latestPopup() {
        // Idles first, so a popup shown from posted work exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getLatestPopupWindow();
    }

    /** Taps the row (or button) that shows the text. */
    private static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // found.get(0) throws when no view shows the text, which fails the test at this point.
        View v = found.get(0);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** Main menu entry, then (for the quick queries) one of the queries; gives the screen started. */
    private <T extends Activity> T openFromMenu(Class<T> screen, int... entries) {
        main.findViewById(R.id.ibtnMenu).performClick();
        // Each id is clicked in the newest popup, so a submenu opened by the first id supplies the
        // second.
        for (int entry : entries) {
            latestPopup().getContentView().findViewById(entry).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails when the menu path started a different screen from the class asked for.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Grants the report folder when the screen asks for it, then gives the report the viewer shows. */
    private String reportShown(Activity screen) throws Exception {
        Intent ask = shadowOf(screen).getNextStartedActivity();
        // A screen that first asks for a document tree receives a result granting a tree URI with
        // read and write flags, then gets time to write the report before its viewer intent is
        // read.
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(ask.getAction())) {
            Intent granted = new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AReports"))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, granted);
            waitFor(() -> false);
            ask = shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(ActHtmlViewer.class.getName(), ask.getComponent().getClassName());
        // The viewer is set up so its own loading runs, but the report text is read from disk, not
        // from the WebView.
        Robolectric.buildActivity(ActHtmlViewer.class, ask).setup();
        // The fp extra holds a URI string; its path is opened as a local file and decoded as
        // UTF-8.
        return new String(Files.readAllBytes(new File(Uri.parse(ask.getStringExtra("fp")).getPath()).toPath()), "UTF-8");
    }

    @Test
    public void clientSearchListsAppointmentAndExportsReport() throws Exception {
        SearchRsv_v2 search = openFromMenu(SearchRsv_v2.class, R.id.menu_quick_queries, R.id.menu_quick_srch_rvnts);
        ((AutoCompleteTextView) search.findViewById(R.id._usx)).setText("Ann Lee");
        RecyclerView results = search.findViewById(R.id.svResults);
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getItemCount() > 0);
        // Exactly one result is expected: the single appointment from setUp.
        assertEquals(1, results.getAdapter().getItemCount());

        // OPTspin opens an options popup whose show entry exports the listed results to a report.
        search.findViewById(R.id.OPTspin).performClick();
        latestPopup().getContentView().findViewById(R.id.menu_show).performClick();
        // A fixed five-second idle gives the export time to finish before reportShown reads the
        // started intent.
        waitFor(() -> false);
        assertTrue(reportShown(search).contains("Haircut"));
    }

    @Test
    public void textSearchWithoutMatchFindsNothing() throws Exception {
        SearchRsv_v2 search = openFromMenu(SearchRsv_v2.class, R.id.menu_quick_queries, R.id.menu_quick_srch_rvnts_adv);
        ((AutoCompleteTextView) search.findViewById(R.id._usx)).setText("Manicure");
        // This query is started with the search icon, and the expected outcome is an attached
        // adapter with zero items.
        search.findViewById(R.id.svSearchIcon).performClick();
        RecyclerView results = search.findViewById(R.id.svResults);
        // Waits only for the adapter, since an empty result never reaches a positive count.
        waitFor(() -> results.getAdapter() != null);
        assertEquals(0, results.getAdapter().getItemCount());
    }

    @Test
    public void resourceSearchListsAppointmentAndExportsItemReport() throws Exception {
        SearchResourceRsv_v2 search = openFromMenu(SearchResourceRsv_v2.class, R.id.menu_quick_queries, R.id.menu_quick_srch_place_special);
        search.findViewById(R.id.btnSelectedItem).performClick();
        // btnSelectedItem opens a popup list, and the row showing the resource name from setUp is
        // tapped.
        clickText(latestPopup().getContentView(), "Room A");
        RecyclerView results = search.findViewById(R.id.resultListScroll);
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getItemCount() > 0);
        assertEquals(1, results.getAdapter().getItemCount());

        search.findViewById(R.id.btnActionsPopup).performClick();
        latestPopup().getContentView().findViewById(R.id.menu_show).performClick();
        waitFor(() -> false);
        assertTrue(reportShown(search).contains("Haircut"));
    }

    @Test
    public void serviceGroupSearchExportsResourceReport() throws Exception {
        SearchResourceRsv_v2 search = openFromMenu(SearchResourceRsv_v2.class, R.id.menu_quick_queries, R.id.menu_quick_srch_place_advanced);
        search.findViewById(R.id.btnSelectedItem).performClick();
        // The category description from setUp is the text tapped, so the selection goes through
        // the appointment's category link.
        clickText(latestPopup().getContentView(), "Hair");
        RecyclerView results = search.findViewById(R.id.resultListScroll);
        // Only a non-empty list is required here; the count is not pinned, unlike in the
        // single-resource search.
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getItemCount() > 0);

        search.findViewById(R.id.btnActionsPopup).performClick();
        latestPopup().getContentView().findViewById(R.id.menu_show).performClick();
        waitFor(() -> false);
        assertTrue(reportShown(search).contains("Haircut"));
    }

    @Test
    public void textSearchWithoutMatchSaysSo() throws Exception {
        // Built straight from an intent with the MODE_SEARCH extra, skipping the menu path.
        SearchReservationActivity search = Robolectric.buildActivity(SearchReservationActivity.class,
                new Intent(main, SearchReservationActivity.class).putExtra("md", SearchReservationActivity.MODE_SEARCH)).setup().get();
        ViewGroup results = search.findViewById(R.id.layoutlistview);
        ((AutoCompleteTextView) search.findViewById(R.id.customer_last_name)).setText("Haircut");
        search.findViewById(R.id.search_button).performClick();
        waitFor(() -> results.getChildCount() > 0);
        assertEquals(1, results.getChildCount());
        ((AutoCompleteTextView) search.findViewById(R.id.customer_last_name)).setText("Manicure");
        search.findViewById(R.id.search_button).performClick();
        // A fixed wait is used because zero children is also the state before the search finishes,
        // so a condition could not tell the two apart.
        waitFor(() -> false);
        assertEquals(0, results.getChildCount());
        // After an empty search the delete button is hidden while cancel stays visible.
        assertEquals(View.GONE, search.findViewById(R.id.rc_delete_button).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_cancel).getVisibility());
    }

    @Test
    public void groupSearchOpensTheDayOnMainScreen() throws Exception {
        SearchGroupReservationActivity search = Robolectric.buildActivity(SearchGroupReservationActivity.class,
                new Intent(main, SearchGroupReservationActivity.class).putExtra("m", 1).putExtra("cid", resourceId)).setup().get();
        ViewGroup results = search.findViewById(R.id.manageAppointmentsDetailsLinearLayout);
        waitFor(() -> results.getChildCount() > 0);
        View row = results.getChildAt(0);
        // Tapping the first row must start the main screen with today's y, m and d extras; the -1
        // defaults make a missing extra fail the comparison.
        row.performClick();
        Intent day = shadowOf(search).getNextStartedActivity();
        Calendar today = Calendar.getInstance();
        assertEquals(CsAppMl21Activity.class.getName(), day.getComponent().getClassName());
        assertEquals(today.get(Calendar.YEAR), day.getIntExtra("y", -1));
        assertEquals(today.get(Calendar.MONTH), day.getIntExtra("m", -1));
        assertEquals(today.get(Calendar.DAY_OF_MONTH), day.getIntExtra("d", -1));
    }

    @Test
    public void mainMenuReportWritesTheShownDays() throws Exception {
        // The report entry sits in the main menu itself, so only one id is clicked.
        SelRsvItems4rptDlg dialog = openFromMenu(SelRsvItems4rptDlg.class, R.id.menu_report);
        dialog.findViewById(R.id.btnExport).performClick();
        waitFor(() -> false);
        assertTrue(reportShown(dialog).contains("Haircut"));
    }

    @Test
    public void reportTotalRowKeepsTheClientsColumnWhenPeopleAreHidden() throws Exception {
        SelRsvItems4rptDlg dialog = openFromMenu(SelRsvItems4rptDlg.class, R.id.menu_report);
        ArrayList<View> people = new ArrayList<>();
        // The column label loses its colon to match the check box text, and the first match is
        // cast to CheckBox.
        dialog.getWindow().getDecorView().findViewsWithText(people, app.getString(R.string.col_people).replace(":", ""), View.FIND_VIEWS_WITH_TEXT);
        ((CheckBox) people.get(0)).setChecked(false);
        dialog.findViewById(R.id.btnExport).performClick();
        waitFor(() -> false);
        String html = reportShown(dialog);
        // header starts at the first bbrdo table whose first row begins with a th cell; if that
        // markup is absent, indexOf gives -1 and substring throws.
        String header = html.substring(html.indexOf("<table class=\"bbrdo\"><tr><th>"));
        // total starts at the last cdt1 cell labelled with rprt_lbt, with nested tables stripped
        // so that their cells are not counted.
        String total = html.substring(html.lastIndexOf("<td id=\"cdt1\"><i><b>" + app.getString(R.string.rprt_lbt))).replaceAll("<table.*?</table>", "");
        assertTrue(header.contains("<th>" + app.getString(R.string.col_clients).replace(":", "") + "</th>"));
        // Compares column counts: splitting a row on "<th>" or "<td" gives one more piece than
        // there are cells, e.g. 5 cells give 6 pieces, so both sides subtract one.
        assertEquals(header.substring(0, header.indexOf("</tr>")).split("<th>").length - 1,
                total.substring(0, total.indexOf("</tr>")).split("<td").length - 1);
    }

    @Test
    public void fileManagerPicksFileBySuffix() throws Exception {
        // The picker gets a private folder holding one .html file and one .txt file.
        File dir = new File(app.getFilesDir(), "picks");
        dir.mkdirs();
        new File(dir, "report.html").createNewFile();
        new File(dir, "notes.txt").createNewFile();
        FileManagerActivity files = Robolectric.buildActivity(FileManagerActivity.class, new Intent()
                .putExtra("md", 2).putExtra("sf", "html").putExtra(app.getString(R.string.path), dir.getPath())).setup().get();
        ArrayList<View> txt = new ArrayList<>();
        files.getWindow().getDecorView().findViewsWithText(txt, "notes.txt", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(0, txt.size());
        clickText(files.getWindow().getDecorView(), "report.html");
        // Tapping the html row must set a result intent holding the file's full path under the
        // path resource key.
        assertEquals(new File(dir, "report.html").getPath(),
                shadowOf(files).getResultIntent().getStringExtra(app.getString(R.string.path)));
    }

    /** A result row (AppointmentAdapter) expands, opens the editor (8940) and its day, and is deleted when ticked. */
    @Test
    public void resultRowExpandsOpensAndIsDeletedWhenTicked() throws Exception {
        SearchRsv_v2 search = openFromMenu(SearchRsv_v2.class, R.id.menu_quick_queries, R.id.menu_quick_srch_rvnts);
        ((AutoCompleteTextView) search.findViewById(R.id._usx)).setText("Ann Lee");
        RecyclerView results = search.findViewById(R.id.svResults);
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getItemCount() > 0);
        // Tapping item_row expands the row; after idling, the row is fetched again because the
        // RecyclerView may have rebound it.
        results.getChildAt(0).findViewById(R.id.item_row).performClick();
        waitFor(() -> false);
        View row = results.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.details_layout).getVisibility());
        row.findViewById(R.id.item_details_update).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(8940, edit.requestCode);
        // The editor intent must carry the id that setUp's insertEntry returned.
        assertEquals(appointmentId, edit.intent.getLongExtra("appointment_db_id", -1));
        row.findViewById(R.id.item_details_browse).performClick();
        // The browse button starts a screen whose d extra is today's day of month.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), shadowOf(search).getNextStartedActivity().getIntExtra("d", -1));

        search.findViewById(R.id.OPTspin).performClick();
        latestPopup().getContentView().findViewById(R.id.menu_close).performClick();
        waitFor(() -> false);
        ((CheckBox) results.getChildAt(0).findViewById(R.id.selection_box)).performClick();
        search.findViewById(R.id.svDeleteSelectedIcon).performClick();
        // Deletion waits for the confirm dialog's yes; the list is then expected to empty within
        // the wait.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_yes).performClick();
        waitFor(() -> results.getAdapter().getItemCount() == 0);
        assertEquals(0, results.getAdapter().getItemCount());
    }
}
