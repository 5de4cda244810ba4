/*
 * Drives the file manager through the same taps a user makes. Each test reaches it from the
 * launcher, through the main screen's menu and the settings screen's backup button, with the
 * storage-directory setting pointed at a folder that setUp fills with one HTML file. Rows are
 * found by the name they show, and file actions go through the dialog that a long press opens. One
 * test changes the static SDK_INT, and the @After method puts the real value back so it cannot
 * reach later tests.
 */
package gmin.app.reservations.ts.free.search;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import app.ui.SettingsStore;
import gmin.app.reservations.ts.free.ActHtmlViewer;
import gmin.app.reservations.ts.free.AppConfigActivity;
import gmin.app.reservations.ts.free.CsAppMl21Activity;
import gmin.app.reservations.ts.free.CsAppStartActivity;
import gmin.app.reservations.ts.free.FileManagerActivity;
import gmin.app.reservations.ts.free.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The file manager, opened from the settings screen's backup entry on a folder the test fills:
 * add a folder, view an HTML file, e-mail and delete a file (long press on its row).
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    /**
     * Read when the test instance is built, before any test overrides the static field, so
     * restoreSdk has the real level to put back.
     */
    final int sdk = Build.VERSION.SDK_INT;
    Application app;
    File folder, report;

    @Before
    public void enterFiles() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The folder lives under the app's external files directory; mkdirs leaves an existing
        // folder in place.
        folder = new File(app.getExternalFilesDir(null), "Reports");
        folder.mkdirs();
        report = new File(folder, "report.html");
        // Files.write replaces any earlier content, so each test starts from the same one-line
        // report.
        Files.write(report.toPath(), "<p>Haircut</p>".getBytes("UTF-8"));
    }

    @After
    public void restoreSdk() {
        // Resets the static SDK level that addsAFolder lowers, so the lowered level does not reach
        // the next test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static void idle() {
        // Runs everything queued on the main looper, so work that a click posts is finished before
        // the test looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launcher, main screen menu, settings, backup folder: the file manager on the test's folder. */
    private FileManagerActivity openFromSettings() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = Robolectric.buildActivity(CsAppStartActivity.class, launch).setup().get();
        // The setting is written after the start screen is set up and before the main screen is
        // built, so the settings screen later hands this folder to the file manager.
        SettingsStore.updateSetting(app, app.getString(R.string.kv_key_storage_directory), folder.getPath());
        Activity main = Robolectric.buildActivity(CsAppMl21Activity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.ibtnMenu).performClick();
        idle();
        // The menu is a popup window, not part of the activity's view tree, so it is reached
        // through the application's latest popup.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_cfg).performClick();
        idle();
        Activity settings = Robolectric.buildActivity(AppConfigActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.btnCfgBackup).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The folder travels in the extra keyed by the path string resource, and that intent is
        // what builds the file manager below.
        assertEquals(folder.getPath(), intent.getStringExtra(app.getString(R.string.path)));
        return Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
    }

    /** The row showing the name, or null. */
    private static View row(Activity screen, String name) {
        ArrayList<View> found = new ArrayList<>();
        screen.findViewById(R.id.listContainer).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches the text view itself, so its parent is returned as the row
        // that fileAction long-presses; when several rows show the name, only the first match is
        // used.
        return found.isEmpty() ? null : (View) found.get(0).getParent();
    }

    /** Long press on the file's row, then the action of the file dialog. */
    private static void fileAction(Activity screen, String name, int action) {
        // If no row shows the name, row returns null and this call throws, which fails the test
        // here.
        row(screen, name).performLongClick();
        // The action id must belong to the file dialog's layout; the latest dialog is the one that
        // the long press just opened.
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        idle();
    }

    @Test
    public void addsAFolder() {
        // The add-folder button is offered where the storage root is written directly (before Android 10).
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // Storage state and write permission are put in place before openFromSettings, because
        // that call builds and sets up the screen at once.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FileManagerActivity files = openFromSettings();
        files.findViewById(R.id.addFolderButton).performClick();
        idle();
        // The name prompt is a popup window, so its content view comes from the application shadow
        // rather than from the activity.
        View edit = shadowOf(app).getLatestPopupWindow().getContentView();
        ((EditText) edit.findViewById(R.id.dialog_edit_with_cancel_text)).setText("June");
        edit.findViewById(R.id.dialog_edit_with_cancel_save).performClick();
        idle();
        // Checks both the directory on disk and the refreshed list.
        assertTrue(new File(folder, "June").isDirectory());
        assertTrue(row(files, "June") != null);
    }

    @Test
    public void viewsAnHtmlFile() {
        FileManagerActivity files = openFromSettings();
        fileAction(files, "report.html", R.id.file_action_open);
        // Opening must start the in-app HTML viewer, whose class name is checked before the viewer
        // is built from the same intent.
        Intent view = shadowOf(files).getNextStartedActivity();
        assertEquals(ActHtmlViewer.class.getName(), view.getComponent().getClassName());
        ActHtmlViewer viewer = Robolectric.buildActivity(ActHtmlViewer.class, view).setup().get();
        // The WebView is taken as the first child of the viewer's content frame.
        WebView web = (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        // The expected URL is built from the same File, so the viewer must load a file URI of the
        // report itself.
        assertEquals(Uri.fromFile(report).toString(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void mailsAFileThroughTheFileProvider() {
        // Android starts the app in a new process; under Robolectric FileProvider's static path cache still holds an earlier test's folders.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        FileManagerActivity files = openFromSettings();
        fileAction(files, "report.html", R.id.file_action_send);
        Intent chooser = shadowOf(files).getNextStartedActivity();
        // Sending wraps the mail intent in a chooser, so the ACTION_SEND intent is read from the
        // chooser's EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The authority is the package name plus ".provider"; getUriForFile fails when no provider
        // with that authority covers the folder.
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".provider", report);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(uri, mail.getData());
        // The mail app reads the attachment from the stream extra, which it may only read through the provider.
        assertEquals(uri, mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deletesAFile() {
        FileManagerActivity files = openFromSettings();
        fileAction(files, "report.html", R.id.file_action_delete);
        // Deleting asks again in a second dialog, and the file is checked only after its yes
        // button.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_yes).performClick();
        idle();
        assertFalse(report.exists());
        // row returns null once the list no longer shows the name.
        assertEquals(null, row(files, "report.html"));
    }
}
