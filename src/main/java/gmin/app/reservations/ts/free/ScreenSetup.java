package gmin.app.reservations.ts.free;

import android.app.Activity;

/**
 * Per-screen step that the employee screens run after setContentView and on each redraw. Those
 * screens already apply the saved theme and the window insets themselves, and their calls ask for
 * nothing more, so the step changes nothing.
 */
public abstract class ScreenSetup {

    public static void apply(Activity activity) {
    }
}
