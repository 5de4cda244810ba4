/*
 * Shows an options popup at the bottom of the screen and reports each choice to the caller's
 * Handler.Callback as a Message whose arg1 holds a view id. When toggle is true, a statistics row
 * with three checkboxes is shown. Their state is read from, and written to, the SharedPreferences
 * named after the package, and each defaults to checked when no value is saved. A checkbox change,
 * or a tap on menu_show or menu_close, sends the message and then dismisses the popup.
 */
package app.ui;

import gmin.app.reservations.ts.free.R;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import java.util.Calendar;

public class OptionsPopup {
    /**
     * A Handler built with only a callback uses the looper of the calling thread. The message is
     * therefore handled on a later pass of that loop, after the popup has already been dismissed.
     */
    private void dispatchChoice(int id, PopupWindow popup, Handler.Callback callback) {
        Handler handler = new Handler(callback);
        Message message = new Message();
        message.arg1 = id;
        handler.sendMessage(message);
        popup.dismiss();
    }

    public void show(final Activity activity, final Handler.Callback callback, Calendar cal, Calendar cal2, boolean toggle) {
        View inflate = LayoutInflater.from(activity).inflate(R.layout.options_popup, null, false);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, and true makes the popup
        // focusable so it receives touch and key input.
        final PopupWindow popup = new PopupWindow(inflate, -1, -2, true);
        if (!toggle) {
            inflate.findViewById(R.id.stats_row).setVisibility(View.GONE);
        } else {
            inflate.findViewById(R.id.stats_row).setVisibility(View.VISIBLE);
            SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(), 0);
            ((CheckBox) inflate.findViewById(R.id.show_stat_month)).setChecked(sharedPreferences.getBoolean(activity.getString(R.string.save_show_month), true));
            ((CheckBox) inflate.findViewById(R.id.show_stat_year)).setChecked(sharedPreferences.getBoolean(activity.getString(R.string.save_show_year), true));
            ((CheckBox) inflate.findViewById(R.id.stat_compensation)).setChecked(sharedPreferences.getBoolean(activity.getString(R.string.save_show_compensation), true));
            ((CheckBox) inflate.findViewById(R.id.show_stat_month)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getPackageName(), 0).edit();
                    editor.putBoolean(activity.getString(R.string.save_show_month), isChecked);
                    // commit writes synchronously, so the new value is stored before the callback
                    // handles the message.
                    editor.commit();
                    OptionsPopup.this.dispatchChoice(R.id.show_stat_month, popup, callback);
                }
            });
            ((CheckBox) inflate.findViewById(R.id.show_stat_year)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getPackageName(), 0).edit();
                    editor.putBoolean(activity.getString(R.string.save_show_year), isChecked);
                    editor.commit();
                    // All three boxes send show_stat_month, so the callback gets the same id for
                    // any of the three settings.
                    OptionsPopup.this.dispatchChoice(R.id.show_stat_month, popup, callback);
                }
            });
            ((CheckBox) inflate.findViewById(R.id.stat_compensation)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getPackageName(), 0).edit();
                    editor.putBoolean(activity.getString(R.string.save_show_compensation), isChecked);
                    editor.commit();
                    OptionsPopup.this.dispatchChoice(R.id.show_stat_month, popup, callback);
                }
            });
        }
        int[] ids = {R.id.menu_show, R.id.menu_close};
        // Each listener captures its own final id, so menu_show and menu_close each report their
        // own id.
        for (final int id : ids) {
            inflate.findViewById(id).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    OptionsPopup.this.dispatchChoice(id, popup, callback);
                }
            });
        }
        popup.setAnimationStyle(R.style.HORole_Popup_Animation);
        // Gravity 80 is BOTTOM. main_grid supplies the window token, so it must exist in the
        // activity's layout when show is called.
        popup.showAtLocation((View) activity.findViewById(R.id.main_grid), 80, 0, 0);
        // Dim the content behind the popup
        View container = (View) popup.getContentView().getParent();
        if (container != null) {
            WindowManager wm = (WindowManager) activity.getSystemService("window");
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            // Flag 2 is FLAG_DIM_BEHIND, and dimAmount 0.4 darkens the content behind on a scale
            // where 1 is fully dark. updateViewLayout applies this to the window already shown, so
            // this must run after showAtLocation.
            p.flags |= 2;
            p.dimAmount = 0.4f;
            wm.updateViewLayout(container, p);
        }
    }
}
