package app.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.WeakHashMap;

/**
 * A thin running progress bar along the top of a screen, laid over its content while the screen
 * lives. It takes no touches, so the content below stays usable.
 */
public abstract class ProgressOverlay {
    private static final WeakHashMap<Activity, ProgressBar> bars = new WeakHashMap<>();
    private static final Object BAR_TAG = new Object();

    /**
     * Call after setContentView. A second attach for the same activity does nothing.
     */
    public static void attach(Activity activity) {
        if (bars.containsKey(activity)) {
            return;
        }
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        bar.setClickable(false);
        bar.setFocusable(false);
        bar.setTag(BAR_TAG);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(bar, params);
        bars.put(activity, null);
    }

    public static void detach(Activity activity) {
        boolean attached = bars.containsKey(activity);
        bars.remove(activity);
        ProgressBar bar = attached
                ? (ProgressBar) ((ViewGroup) activity.findViewById(android.R.id.content)).findViewWithTag(BAR_TAG)
                : null;
        if (bar != null && bar.getParent() != null) {
            ((ViewGroup) bar.getParent()).removeView(bar);
        }
    }
}
