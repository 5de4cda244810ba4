package app.ui;

import gmin.app.reservations.ts.free.R;

import android.content.Context;

/**
 * Writes the local backup file that DriveBackupTask uploads.
 */
public abstract class BackupManager {
    /**
     * Creates a backup file, encrypted with password, in the backup directory setting or, when
     * that is empty, in the storage directory, and returns its path (null on failure). keepOld is
     * not used: BackupUtils always removes the older backup files of that directory.
     */
    public static String createBackupFile(String password, Context context, DatabaseHelper dbHelper, boolean keepOld) {
        String store = SettingsStore.querySetting(context, context.getString(R.string.kv_key_backup_directory));
        if (store == null || store.isEmpty()) {
            store = SettingsStore.querySetting(context, context.getString(R.string.kv_key_storage_directory));
        }
        return BackupUtils.createBackupFile(store, context, dbHelper, password);
    }
}
