/*
 * Keeps the chosen theme as an index from 0 to 6 in one SharedPreferences entry and turns it into
 * activity styles, button labels and system bar colors. It also holds small dialog, keyboard and
 * inset helpers. applyTheme and applySavedTheme map the index onto two separate style families and
 * must run before an activity inflates its views to take effect. switchThemeAndRestart advances
 * the index and starts a new instance of the current activity. setupEdgeToEdge reads bar colors
 * from the theme already applied, so a theme must be set before it runs.
 */
package app.ui;

import gmin.app.reservations.ts.free.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import widgets.ThemedDialog;

public abstract class ThemeUtils {
    /**
     * Preference key and file holding the theme index; every method here reads or writes through
     * this pair.
     */
    private static final String PREF_KEY = "ati";
    private static final String PREFS_FILENAME = "athp";

    /**
     * The Context argument is unused; the style resource i is applied directly.
     */
    public static void setButtonTextAppearance(Context context, Button button, int i) {
        button.setTextAppearance(i);
    }

    /**
     * Does nothing when the dialog has no view with android.R.id.title, so dialogs without a title
     * view are left untouched.
     */
    public static void setDialogTitleAppearance(Dialog dialog) {
        if (dialog.findViewById(android.R.id.title) == null) {
            return;
        }
        ((TextView) dialog.findViewById(android.R.id.title)).setTextAppearance(R.style.DialogTitleText);
    }

    public static void setTextViewAppearance(Context context, TextView textView, int i) {
        textView.setTextAppearance(i);
    }

    /**
     * Returns the stored index, 0 when none is stored, and -1 only when reading preferences
     * throws.
     */
    public static int getSavedTheme(Context context) {
        try {
            return context.getSharedPreferences(PREFS_FILENAME, 0).getInt(PREF_KEY, 0);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Resolves attribute against the context's current theme, not the stored index. It returns 0
     * when the attribute is undefined or any step throws.
     */
    public static int resolveThemeResourceId(Context context, int attribute) {
        int resId = 0;

        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, 0);
            int themeType = prefs.getInt(PREF_KEY, 0);
            int[] attrs = {attribute};
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs);
            resId = typedArray.getResourceId(0, 0);
            // recycle hands the TypedArray back to the framework and must follow the read.
            typedArray.recycle();
        } catch (Exception e) {}

        return resId;
    }

    /**
     * Same lookup as resolveThemeResourceId but reads a color. The inner catch swallows getColor
     * failures yet still reaches recycle, leaving 0 as the result.
     */
    public static int resolveThemeColor(Context context, int attribute) {
        int colorValue = 0;

        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, 0);
            int themeType = prefs.getInt(PREF_KEY, 0);
        int[] attrs = {attribute};
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs);
            try {
            colorValue = typedArray.getColor(0, 0);
            } catch (Exception e) {}
        typedArray.recycle();
        } catch (Exception e) {}

        return colorValue;
    }

    /**
     * The context must be an Activity or the cast throws. The keyboard is hidden and view loses
     * focus only when the focused view is an EditText or AutoCompleteTextView; view supplies the
     * window token.
     */
    public static void hideKeyboard(Context applicationContext, View view) {
        Activity activity = (Activity)applicationContext;
        if (activity.getCurrentFocus() != null && (activity.getCurrentFocus() instanceof EditText || activity.getCurrentFocus() instanceof AutoCompleteTextView)) {
            ((InputMethodManager) applicationContext.getApplicationContext().getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    /**
     * Sets the view's margins to the system bar insets and consumes them, so children get no
     * further insets. The view's layout params must be MarginLayoutParams or the cast throws.
     */
    private static WindowInsetsCompat applyInsetsMargins(View view, WindowInsetsCompat windowInsetsCompat) {
        Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        marginLayoutParams.topMargin = insets.top;
        marginLayoutParams.leftMargin = insets.left;
        marginLayoutParams.bottomMargin = insets.bottom;
        marginLayoutParams.rightMargin = insets.right;
        view.setLayoutParams(marginLayoutParams);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Maps indices 0 to 6 onto the AppTheme2 styles, using 0 when nothing is stored. Any other
     * index leaves the activity's theme unchanged.
     */
    public static void applyTheme(Activity activity) {
        try {
            int themeRes = -1;
            switch (activity.getSharedPreferences(PREFS_FILENAME, 0).getInt(PREF_KEY, 0)) {
                case 0:
                    themeRes = R.style.AppTheme2_DarkGray;
                    break;
                case 1:
                    themeRes = R.style.AppTheme2_DarkBlue;
                            break;
                case 2:
                    themeRes = R.style.AppTheme2_DarkGreen;
                    break;
                case 3:
                    themeRes = R.style.AppTheme2_DarkPurple;
                    break;
                case 4:
                    themeRes = R.style.AppTheme2_Light;
                    break;
                case 5:
                    themeRes = R.style.AppTheme2_LightBlue;
                    break;
                case 6:
                    themeRes = R.style.AppTheme2_LightGreen;
                    break;
            }
            if (themeRes != -1) {
                activity.setTheme(themeRes);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Below API 35 edge-to-edge is enabled here, with bar colors from barBackgroundColor. The
     * insets listener on viewId is installed on every API level, so that view always gets margins
     * matching the system bars.
     */
    public static void setupEdgeToEdge(ComponentActivity componentActivity, int viewId) {
        if (Build.VERSION.SDK_INT < 35) {
        SystemBarStyle statusBarStyle;
        SystemBarStyle navigationBarStyle;
            // Saved indices above 3 (4 to 6) pass -16777216, which is 0xFF000000 as an ARGB int,
            // to SystemBarStyle.light; indices 0 to 3 use a dark style. Both bars resolve the same
            // theme attribute.
            if (getSavedTheme(componentActivity) > 3) {
            statusBarStyle = SystemBarStyle.light(resolveThemeColor(componentActivity, R.attr.barBackgroundColor), -16777216);
            navigationBarStyle = SystemBarStyle.light(resolveThemeColor(componentActivity, R.attr.barBackgroundColor), -16777216);
        } else {
            statusBarStyle = SystemBarStyle.dark(resolveThemeColor(componentActivity, R.attr.barBackgroundColor));
            navigationBarStyle = SystemBarStyle.dark(resolveThemeColor(componentActivity, R.attr.barBackgroundColor));
        }
        EdgeToEdge.enable(componentActivity, statusBarStyle, navigationBarStyle);
        }
        ViewCompat.setOnApplyWindowInsetsListener(componentActivity.findViewById(viewId), (view, windowInsetsCompat) -> {
            return applyInsetsMargins(view, windowInsetsCompat);
        });
    }

    /**
     * Unlike applyTheme, a missing index is first saved as 4 and then used. The first launch
     * therefore picks AppTheme_Light, and later reads of the key see 4.
     */
    public static void applySavedTheme(Activity activity) {
        try {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS_FILENAME, 0);
            int themeType = prefs.getInt(PREF_KEY, -1);

            if (themeType == -1) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(PREF_KEY, 4);
                // commit writes synchronously, so the default is stored before the style is
                // chosen.
                editor.commit();
                themeType = 4;
            }

            int themeRes = -1;
            switch (themeType) {
                case 0:
                    themeRes = R.style.AppTheme_DarkGray;
                    break;
                case 1:
                    themeRes = R.style.AppTheme_DarkBlue;
                            break;
                case 2:
                    themeRes = R.style.AppTheme_DarkGreen;
                    break;
                case 3:
                    themeRes = R.style.AppTheme_DarkPurple;
                    break;
                case 4:
                    themeRes = R.style.AppTheme_Light;
                    break;
                case 5:
                    themeRes = R.style.AppTheme_LightBlue;
                    break;
                case 6:
                    themeRes = R.style.AppTheme_LightGreen;
                    break;
            }

            if (themeRes != -1) {
                activity.setTheme(themeRes);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the name of the stored theme on the button. An index outside 0 to 6 leaves the button
     * text as it was.
     */
    public static void setButtonLabelForTheme(Activity activity, Button button) {
        try {
            String themeLabel = null;
            switch (activity.getSharedPreferences(PREFS_FILENAME, 0).getInt(PREF_KEY, 0)) {
                case 0:
                    themeLabel = activity.getString(R.string.theme_dark_gray);
                    break;
                case 1:
                    themeLabel = activity.getString(R.string.theme_dark_blue);
                    break;
                case 2:
                    themeLabel = activity.getString(R.string.theme_dark_green);
                    break;
                case 3:
                    themeLabel = activity.getString(R.string.theme_dark_purple);
                    break;
                case 4:
                    themeLabel = activity.getString(R.string.theme_light);
                    break;
                case 5:
                    themeLabel = activity.getString(R.string.theme_light_blue);
                    break;
                case 6:
                    themeLabel = activity.getString(R.string.theme_light_green);
                    break;
            }

            if (themeLabel != null) {
                button.setText(themeLabel);
                return;
            }
        } catch (Exception e) {}
    }

    /**
     * Title and text are set only when non-empty. Pressing OK sends a Message with arg1 set to 1
     * to positiveCallback through a Handler on the calling thread's looper, so the callback runs
     * after the click handler returns. The dialog is dismissed with or without a callback.
     */
    public static void showMessageDialog(Context context, String title, String message, Handler.Callback positiveCallback) {
        final ThemedDialog dialog = new ThemedDialog(context, R.style.MessageDialog);
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.dialog_message);
        dialog.findViewById(R.id.message_dialog_cancel).setVisibility(8);
        dialog.setCancelable(true);
        if (title != null && !title.isEmpty()) {
            ((TextView) dialog.findViewById(R.id.tvTitle)).setText(title);
        } else {
            dialog.findViewById(R.id.tvTitle).setVisibility(8);
        }
        if (message != null && !message.isEmpty()) {
            ((TextView) dialog.findViewById(R.id.tvText)).setText(message);
            dialog.findViewById(R.id.tvText).setVisibility(0);
        } else {
            dialog.findViewById(R.id.tvText).setVisibility(8);
        }
        dialog.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (positiveCallback != null) {
                    Handler handler = new Handler(positiveCallback);
                    Message message = new Message();
                    message.arg1 = 1;
                    handler.sendMessage(message);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows a non-cancelable progress dialog that cancels itself after 1200 ms if it is still
     * showing. The returned dialog lets callers close it sooner.
     */
    public static Dialog showProgressDialog(Context context, String title) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_progress);

        // The try covers layouts with no title view, where findViewById yields null and the
        // setVisibility call would throw.
        try {
            ((TextView)dialog.findViewById(android.R.id.title)).setVisibility(View.GONE);
        } catch (Exception e) {
        }

        ThemeUtils.setDialogTitleAppearance(dialog);

        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.progress_text)).setText(title);
        dialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    try {
                        dialog.cancel();
                    } catch (Exception e) {
                    }
                }
            }
        }, 1200L);
        return dialog;
    }
    /**
     * Advances the stored index by one and wraps 6 to 0, so repeated calls cycle 4, 5, 6, 0, 1. It
     * then shows rlSplash and hides svMain. After 300 ms it finishes the activity and starts a new
     * instance of the same class with a fade.
     */
    public static void switchThemeAndRestart(Activity activity) {
        try {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS_FILENAME, 0);
            SharedPreferences.Editor editor = prefs.edit();
            int themeType = prefs.getInt(PREF_KEY, 0);
            int newTheme = themeType + 1;
            if (newTheme > 6) newTheme = 0;
            editor.putInt(PREF_KEY, newTheme);
            editor.commit();
        } catch (Exception e) {}

        activity.findViewById(R.id.rlSplash).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.svMain).setVisibility(View.GONE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.setResult(-1);
                activity.finish();
                activity.startActivity(new Intent(activity, (Class<?>) activity.getClass()));
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, 300L);
    }
}
