package app.common;

import android.content.Context;

/**
 * Stands for the licence service, which this build cannot reach: every check is refused.
 */
public abstract class LicenseChecker {
    public static boolean check(Context context) {
        return false;
    }
}
