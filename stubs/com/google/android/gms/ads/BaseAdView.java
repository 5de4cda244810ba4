// Stand-in for Google Mobile Ads' BaseAdView (no registry serves the SDK): a view whose ad manager
// loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class BaseAdView extends FrameLayout {
    public final AdManager adManager = new AdManager();

    public BaseAdView(Context context) {
        super(context);
    }

    public static class AdManager {
        public void resume() {
        }
    }
}
