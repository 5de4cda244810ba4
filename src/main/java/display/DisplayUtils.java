package display;

import android.content.Context;

/**
 * Screen size in pixels, as the current configuration reports it (it follows rotation).
 */
public abstract class DisplayUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
