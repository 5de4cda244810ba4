// Stand-in for Google Mobile Ads' MobileAds (no registry serves the SDK): initialization starts
// nothing; a listener hears at once that no adapter is ready.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** initialize */
    public static void a(Context context, V0.c_2 listener) {
        if (listener != null) {
            listener.a(new V0.b_2() {
            });
        }
    }
}
