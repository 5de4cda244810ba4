package gmin.app.reservations.ts.free.clients;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import gmin.app.reservations.ts.free.CsAppMl21Activity;
import gmin.app.reservations.ts.free.CsAppStartActivity;
import gmin.app.reservations.ts.free.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the screens as a user does: opens the screen a tap started, hands its result back to the
 * screen that started it, and answers popups and confirm dialogs.
 */
final class Screens {
    private Screens() {
    }

    /** The main screen the launcher opened. */
    static Activity main;

    /**
     * Launches the app as Android does (the launcher makes the database and its settings rows)
     * and keeps the main screen it opens. Background tasks run at once.
     */
    static void installApp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        Activity launcher = open(CsAppStartActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        main = next(launcher, CsAppMl21Activity.class);
    }

    /** Picks an entry of the main screen's menu and returns the screen it opens. */
    static <T extends Activity> T fromMenu(int item, Class<T> type) {
        click(main, R.id.ibtnMenu);
        popup(item);
        return next(main, type);
    }

    private static final Map<Activity, ActivityController<?>> shown = new WeakHashMap<>();

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shown.put(controller.get(), controller);
        return controller.get();
    }

    /** The screen the last tap on {@code from} started, which must be of {@code type}. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return open(type, started(from, type));
    }

    static Intent started(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Returns the finished {@code child}'s result to {@code parent}, which then comes back to the front. */
    static void back(Activity parent, Activity child) {
        ShadowActivity shadow = shadowOf(child);
        ActivityController<?> controller = shown.get(parent);
        controller.pause().stop();
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        controller.restart().start().resume();
        idle();
    }

    /** Answers a DatePickerAct started by {@code from} with a day, as the picker does. */
    static void pickDate(Activity from, int y, int m, int d) {
        Intent request = shadowOf(from).getNextStartedActivity();
        Intent answer = new Intent().putExtra("svi", request.getIntExtra("svi", -1)).putExtra("y", y).putExtra("m", m).putExtra("d", d);
        shadowOf(from).receiveResult(request, Activity.RESULT_OK, answer);
        idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
        idle();
    }

    /** Taps a row of the popup shown last. */
    static void popup(int id) {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        idle();
    }

    /** Answers yes in the confirm dialog shown last. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirm_yes).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The index of the first child of {@code list} showing a text that starts with {@code name}, or -1. */
    static int indexOf(View list, String name) {
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            for (String text : texts(((ViewGroup) list).getChildAt(i))) {
                if (text.startsWith(name)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The child of {@code list} showing {@code name} (a row the test entered), or null. */
    static View row(View list, String name) {
        return ((ViewGroup) list).getChildAt(indexOf(list, name));
    }

    /** The texts shown under {@code view}, in layout order. */
    static ArrayList<String> texts(View view) {
        ArrayList<String> out = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
