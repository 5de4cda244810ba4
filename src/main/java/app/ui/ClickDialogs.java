/*
 * Shows a themed popup from a layout and turns a click on any listed button into a Handler message
 * carrying that button's id, dismissing the popup first.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

import app.popup.PopupBuilder;

public abstract class ClickDialogs  {
    /**
     * A Handler built with only a callback binds to the calling thread's Looper, so the message
     * arrives later on that thread, not inside this call; arg1 holds the view id.
     */
    public static boolean sendViewClick(View v, Handler.Callback cb) {
        Handler.Callback callback = cb;
        Handler handler = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = v.getId();
        handler.sendMessage(msg);
        return true;
    }

    public static void showClickDialog(Activity activity, Handler.Callback cb, int layoutid, int[] buttonIds, String caption, View parent) {
        PopupBuilder pb = new PopupBuilder();
        pb.inflate(activity, layoutid);
        View dialog = pb.getContentView();
        PopupWindow popup = pb.getPopupWindow();
        pb.setTitle(caption);
        for (int i : buttonIds) {
            dialog.findViewById(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    sendViewClick(v, cb);
                }
            });
        }
        pb.show(activity, parent, ThemeUtils.getSavedTheme(activity));
    }
}
