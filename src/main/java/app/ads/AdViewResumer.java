/*
 * Runnable that resumes a BaseAdView's ad manager when it runs.
 */
package app.ads;

import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.internal.ads.so;

public final class AdViewResumer implements Runnable {
    public final BaseAdView adView;

    public AdViewResumer(BaseAdView adView) {
        this.adView = adView;
    }

    @Override
    public final void run() {
        BaseAdView adView = this.adView;
        try {
            // An IllegalStateException from resume is caught and passed to so.c with the view's
            // context and a tag, so run does not throw it.
            adView.adManager.resume();
        } catch (IllegalStateException e) {
            so.c(adView.getContext()).b(e, "BaseAdView.resume");
        }
    }
}
