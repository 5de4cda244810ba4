package gmin.app.reservations.ts.free;

import android.app.Activity;

/**
 * Theme step that the employee screens run after setContentView. The theme is already set before
 * setContentView through ThemeUtils.applySavedTheme, and the calls ask for nothing more, so the
 * step changes nothing.
 */
public abstract class ThemeSetup {

    public static void apply(Activity activity) {
    }
}
