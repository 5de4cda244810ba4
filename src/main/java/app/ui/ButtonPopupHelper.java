/*
 * Shows a popup with one button group picked by a mode, and reports the tapped button to the
 * caller's Handler.Callback. showButtonPopup inflates popup_edittext_event_buttons, hides every
 * group, makes the chosen group visible, and wires each direct Button child so that a tap
 * dismisses the popup and calls sendButtonMessage. That message carries the tapped view's id in
 * arg1 and the button's text in obj. An unknown mode returns before anything is wired or shown.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import app.popup.PopupBuilder;
import gmin.app.reservations.ts.free.R;

public abstract class ButtonPopupHelper {
    /**
     * showButtonPopup compares modes with ==; values 1 to 8 select the groups Default, Color,
     * Color with buttonDefault hidden, Font, Image, Add, Misc and Edit.
     */
    public static int MODE_DEFAULT = 1;
    public static int MODE_FIRST = 2;
    public static int MODE_SECOND = 3;
    public static int MODE_THIRD = 4;
    public static int MODE_FOURTH = 5;
    public static int MODE_FIFTH = 6;
    public static int MODE_SIXTH = 7;
    public static int MODE_SEVENTH = 8;


    /**
     * The message is posted, not delivered at once: the Handler uses the calling thread's Looper,
     * so the callback runs on a later turn of that loop, after the click handler has returned. obj
     * stays an empty string for views that are not Buttons, and the method returns true on every
     * call.
     */
    public static boolean sendButtonMessage(View v, Handler.Callback callback) {
        Handler handler = new Handler(callback);
        Message m = new Message();
        m.arg1 = v.getId();
        m.obj = "";

        if (v instanceof Button) {
            m.obj = ((Button) v).getText().toString();
        }
        handler.sendMessage(m);
        return true;
    }

    public static void showButtonPopup(Activity activity, View v, String title, int mode, Handler.Callback callback) {
        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(activity, R.layout.popup_edittext_event_buttons);
        View popupLayout = popupBuilder.getContentView();
        PopupWindow popupWindow = popupBuilder.getPopupWindow();
        LinearLayout layout = null;

        popupBuilder.setTitle(title);

        LinearLayout layoutDefault = (LinearLayout) popupLayout.findViewById(R.id.layoutButtonsDefault);
        LinearLayout layout1 = (LinearLayout) popupLayout.findViewById(R.id.layoutButtonsColor);
        LinearLayout layout2 = (LinearLayout) popupLayout.findViewById(R.id.layoutButtonsFont);
        LinearLayout layout3 = (LinearLayout) popupLayout.findViewById(R.id.layoutButtonsImage);
        LinearLayout layout4 = (LinearLayout) popupLayout.findViewById(R.id.layoutButtonsAdd);
        LinearLayout layout5 = (LinearLayout) popupLayout.findViewById(R.id.layoutButtonsEdit);

        // Every group starts hidden, so only the one chosen below is visible.
        layoutDefault.setVisibility(View.GONE);
        layout1.setVisibility(View.GONE);
        layout2.setVisibility(View.GONE);
        layout3.setVisibility(View.GONE);
        layout4.setVisibility(View.GONE);
        layout5.setVisibility(View.GONE);

        if (mode == MODE_DEFAULT) {
            layout = layoutDefault;

        } else if (mode == MODE_FIRST) {
            layout = layout1;

        } else if (mode == MODE_SECOND) {
            layout = layout1;
            popupLayout.findViewById(R.id.buttonDefault).setVisibility(View.GONE);

        } else if (mode == MODE_THIRD) {
            layout = layout2;

        } else if (mode == MODE_FOURTH) {
            layout = layout3;

        } else if (mode == MODE_FIFTH) {
            layout = layout4;

        } else if (mode == MODE_SIXTH) {
            layout = (LinearLayout) popupLayout.findViewById(R.id.layoutButtonsMisc);

        } else if (mode == MODE_SEVENTH) {
            layout = layout5;
        }
        if (layout == null) return;
        layout.setVisibility(View.VISIBLE);

        // Only MODE_FIRST wires buttonDefault here; MODE_SECOND hides that button instead.
        if (mode == MODE_FIRST) {
            popupLayout.findViewById(R.id.buttonDefault).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    sendButtonMessage(view, callback);
                }
            });
        }

        // Only direct Button children of the chosen group get listeners; views nested inside inner
        // layouts are left as they are.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button) {
                layout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                        sendButtonMessage(view, callback);
                    }
                });
            }
        }

        // The popup is anchored at v and styled with the saved theme.
        popupBuilder.show(activity, v, ThemeUtils.getSavedTheme(activity));
    }
}
