// Stand-in for Google Mobile Ads' BaseAdView (package name kept, as the code uses it; no registry
// serves the SDK): a view whose ad manager loads nothing.
package app.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdController extends FrameLayout {
    public final AdManager adManager = new AdManager();

    public AdController(Context context) {
        super(context);
    }

    public static class AdManager {
        public void resume() {
        }
    }
}
