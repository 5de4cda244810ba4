// Stand-in for Google Mobile Ads' internal error reporter (no registry serves the SDK): reports
// go to the log only.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.util.Log;

public class so {
    private static so instance;

    public static synchronized so c(Context context) {
        if (instance == null) {
            instance = new so();
        }
        return instance;
    }

    public void b(Throwable t, String tag) {
        Log.w(tag, t);
    }
}
