/*
 * Decides whether the device has a usable connection. It first checks that the active network
 * reports internet capability, and only if not does it fall back to the mobile data state from
 * TelephonyManager.
 */
package app.backup.drive;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.telephony.TelephonyManager;

public class NetworkChecker {

    private boolean isMobileDataActive(Context context) {
        boolean mobileDataActive;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any state other than DATA_DISCONNECTED, such as connecting or suspended, counts as
            // active.
            mobileDataActive = telephonyManager.getDataState() != TelephonyManager.DATA_DISCONNECTED;
        } catch (Exception e) {
            // If querying telephony throws, any mobile bytes received since boot count as active;
            // an unsupported counter returns -1 and counts as inactive.
            mobileDataActive = TrafficStats.getMobileRxBytes() > 0;
        }

        return mobileDataActive;
    }

    public boolean isConnected(Context context) {
        boolean networkOkay;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        if (capabilities != null) {
            networkOkay = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            networkOkay = false;
        }

        if (!networkOkay) {
            networkOkay = isMobileDataActive(context);
        }

        return networkOkay;
    }
}
