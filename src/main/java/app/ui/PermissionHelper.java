/*
 * Groups Android permissions by feature and requests a group on demand. requestPermissionGroup
 * picks an array and a request code for a mode (3892 by default, 3893 for phone, 3894 for
 * notifications), checks each permission, and requests the whole group when any of them is
 * missing. handlePermissionResult takes the results delivered for a request code and returns 1,
 * after showing a permission_denied message, when any permission under one of those three codes
 * was refused; otherwise it returns 0.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import gmin.app.reservations.ts.free.R;

public abstract class PermissionHelper {
    /**
     * These are normal install-time permissions, which checkSelfPermission reports as granted
     * without a dialog once they are declared in the manifest.
     */
    static final String[] basePermissions = {Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.VIBRATE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK};

    static final String[] contactsPermissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    static final String[] phonePermissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE};
    static final String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Used below API 31 (S); from S on, the BLUETOOTH_SCAN, ADVERTISE and CONNECT set is requested
     * instead.
     */
    static final String[] bluetoothPermissions = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION};
    static final String[] bluetoothScanPermissions = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT};
    static final String[] cameraPermissions = {Manifest.permission.CAMERA};
    /**
     * POST_NOTIFICATIONS is a runtime permission from API 33 on.
     */
    static final String[] notificationPermissions = {Manifest.permission.POST_NOTIFICATIONS};

    public static int handlePermissionResult(Activity activity, Handler handler, int requestcode, String permissions[], int[] grantResults) {
        int denied=0;

        // Only this class's three request codes are examined; any other code returns 0 without
        // checks.
        if (requestcode == 3892 || requestcode == 3893 || requestcode == 3894) {

            // One refused entry is enough: grants {GRANTED, DENIED} give 1. An empty array, which
            // is what the platform delivers for a cancelled request, gives 0.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied=1;
                }
            }

            if(denied==1)
                try {
                    ThemeUtils.showProgressDialog(activity, activity.getString(R.string.permission_denied));
                } catch (Exception e) {
                }
        }
        return denied;
    }

    public static boolean requestPermissionGroup(Activity activity, Handler handler, int mode) {
        String permissions[];
        int requestcode=3892;

        switch (mode) {
            case 1: permissions = contactsPermissions; break;
            case 2: permissions = locationPermissions; break;
            case 3: permissions = cameraPermissions; break;
            // Mode 4 chooses by API level: below S, the legacy Bluetooth set plus fine location;
            // from S on, the newer runtime set.
            case 4: if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) permissions = bluetoothPermissions; else permissions = bluetoothScanPermissions; break;
            case 5: permissions = phonePermissions; requestcode=3893; break;
            case 6: permissions = notificationPermissions; requestcode=3894; break;
            default: permissions = basePermissions; break;
        }

            boolean denied=false;
            boolean request_needed = false;
            for (int i = 0; i < permissions.length; i++) {
                if (Build.VERSION.SDK_INT > 27 && (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE))) {
                    continue;
                }
                if (ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    denied=true;
                    
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                        request_needed = true;
                    }
                }
            }
            // The whole group is requested, including members already granted, whenever any one is
            // missing. A true return means a request was made, and its answer arrives later under
            // the same request code.
            if (request_needed || denied) ActivityCompat.requestPermissions(activity, permissions, requestcode);
            return denied;
    }

}
