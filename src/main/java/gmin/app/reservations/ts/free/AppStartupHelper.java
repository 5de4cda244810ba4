package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Start-up step of the main screen. It counts the starts in the long preference app_starts,
 * which InterstitialAdTask reads to decide whether an interstitial may be shown.
 */
public abstract class AppStartupHelper {

    public static void init(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        long appStarts = prefs.getLong(activity.getString(R.string.app_starts), 0);
        prefs.edit().putLong(activity.getString(R.string.app_starts), appStarts + 1).commit();
    }
}
