// Stand-in for Google Mobile Ads' InterstitialAd (obfuscated name kept, as the code uses it): no ad
// is ever loaded, so the load callback always hears a failure and no instance is handed out.
package c1;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public abstract class a_2 {
    /** load */
    public static void b(Context context, String adUnitId, AdRequest request, b_2 loadCallback) {
        loadCallback.a(new P0.l_2(3, "No fill."));
    }

    /** setFullScreenContentCallback */
    public abstract void c(P0.k_2 callback);

    /** show */
    public abstract void e(Activity activity);
}
