package app.common;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

public final class AdInitializer {
    /**
     * Starts the ads SDK with no completion listener.
     */
    public static void initialize(Context context) {
        MobileAds.initialize(context, null);
    }
}
