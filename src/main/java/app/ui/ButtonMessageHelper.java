/*
 * Turns button taps into messages. showOptionsPopup shows a four-item popup, and a tap on any item
 * dismisses it and passes that item's view id and text to the caller's callback through
 * sendButtonMessage.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import app.popup.PopupBuilder;

import gmin.app.reservations.ts.free.R;

/**
 * Utility helpers for popup button messaging and options popup display.
 */
public abstract class ButtonMessageHelper {

    /**
     * The Handler binds to the calling thread's Looper, so the callback runs later from that
     * thread's queue, not inside this call. v must be a Button for the cast. Always returns true.
     */
    public static boolean sendButtonMessage(View v, Handler.Callback callback) {
        Handler popupHandler = new Handler(callback);
        Message m = new Message();
        m.arg1 = v.getId();
        m.obj = ((Button) v).getText().toString();
        popupHandler.sendMessage(m);
        return true;
    }

    public static void showOptionsPopup(Activity activity, View anchor, String title, Handler.Callback callback) {
        final PopupBuilder popup = new PopupBuilder();
        popup.inflate(activity, R.layout.popup_list_edit);
        View contentView = popup.getContentView();
        final PopupWindow popupWindow = popup.getPopupWindow();
        popup.setTitle(title);

        // The callback tells the four items apart by arg1, which carries each item's view id.
        int[] ids = new int[] {R.id.menuKategory, R.id.menuSeparate, R.id.menuGroup, R.id.menuRingScheme};
        for (int i = 0; i < ids.length; i++) {
            contentView.findViewById(ids[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    sendButtonMessage(v, callback);
                }
            });
        }
        popup.show(activity, anchor, ThemeUtils.getSavedTheme(activity));
    }
}
