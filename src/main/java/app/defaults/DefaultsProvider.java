package app.defaults;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

/**
 * Where the app keeps its data folder by default.
 */
public class DefaultsProvider {
    /**
     * True when the shared storage root can be written directly: before scoped storage (API 29),
     * with the storage mounted and the write permission granted. Otherwise the app-specific
     * external files folder is used.
     */
    public boolean useExternalStorage(Context context) {
        return Build.VERSION.SDK_INT < 29
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
