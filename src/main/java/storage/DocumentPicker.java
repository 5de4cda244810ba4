package storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;

import java.io.File;

/**
 * The folder the user grants for exported reports. The grant is asked with the system folder
 * picker, whose answer reaches the caller's onActivityResult with request code 17032; the caller
 * passes it to handleResult, which keeps it across restarts.
 */
public class DocumentPicker {
    public static final int REQUEST_CODE = 17032;
    private static final String PREFS_FILENAME = "dcpk";
    private static final String PREF_KEY = "tree";

    /**
     * True only while the granted folder saved by handleResult still holds a persisted write
     * permission.
     */
    public boolean hasAccess(Context context) {
        String saved = context.getSharedPreferences(PREFS_FILENAME, 0).getString(PREF_KEY, null);
        if (saved == null) {
            return false;
        }
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.isWritePermission() && permission.getUri().toString().equals(saved)) {
                return true;
            }
        }
        return false;
    }

    public void requestAccess(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Keeps the picked folder's permission and remembers the folder. An answer without a folder
     * changes nothing.
     */
    public void handleResult(Context context, Intent data) {
        if (data == null || data.getData() == null) {
            return;
        }
        Uri tree = data.getData();
        context.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        context.getSharedPreferences(PREFS_FILENAME, 0).edit().putString(PREF_KEY, tree.toString()).commit();
    }

    /**
     * The URI of a file the app wrote, for the app's own viewer.
     */
    public Uri getFileUri(Context context, String folderPath, String fileName) {
        return Uri.fromFile(new File(folderPath, fileName));
    }
}
