/*
 * Shows a small item menu (my_items_options) with Remove, Timeline, Plot and Edit buttons, and
 * turns a tap into a Handler message for the caller. Each button calls sendItemMessage, which
 * dismisses the popup and posts a message with the tapped button's view id in arg1, the mode in
 * arg2 and the database id boxed in obj. Callers such as AttachmentManager's deleteCallback then
 * branch on arg1.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

import app.popup.PopupBuilder;
import gmin.app.reservations.ts.free.R;

public abstract class ItemMenuHelper {

    /**
     * The View passed as itemId supplies arg1 through getId(); dbId is autoboxed to a Long, which
     * is the type that deleteCallback casts obj back to. The return value is false on every call.
     */
    public static boolean sendItemMessage(View itemId, PopupWindow popupWindow, Handler.Callback mcallback, long dbId, int mode){

        // The popup is closed before the message is posted, so it is gone by the time the callback
        // runs.
        popupWindow.dismiss();

        Handler handler = new Handler(mcallback);
        Message m = new Message();
        m.arg1 = itemId.getId();
        m.arg2 = mode;
        m.obj = dbId;

        handler.sendMessage(m);
        return false;
    }

    /**
     * header becomes the popup title, and mode is copied into arg2 of every message that this menu
     * sends.
     */
    public static void showItemMenu(Activity context, long itemId, int mode, View v, String header, Handler.Callback mcallback){

        v.getContext();

        PopupBuilder builder = new PopupBuilder();
        builder.inflate(context, R.layout.my_items_options);
        View view = builder.getContentView();
        
        PopupWindow popupWindow = builder.getPopupWindow();
        builder.setTitle(header);

                // Mode 4 hides both Plot and Timeline below, leaving only Remove and Edit.
                if (mode == 4) {
                    view.findViewById(R.id.buttonPlot).setVisibility(View.GONE);
                }

                view.findViewById(R.id.btListRemove).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendItemMessage(view, popupWindow, mcallback, itemId, mode);
                    }
                });

                view.findViewById(R.id.btTimeline).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendItemMessage(view, popupWindow, mcallback, itemId, mode);
                    }
                });

                view.findViewById(R.id.buttonPlot).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendItemMessage(view, popupWindow, mcallback, itemId, mode);
                    }
                });

                view.findViewById(R.id.buttonEdit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendItemMessage(view, popupWindow, mcallback, itemId, mode);
                    }
                });

                if (mode == 4) {
                    view.findViewById(R.id.btTimeline).setVisibility(View.GONE);
                }

                // context serves both to inflate the menu and to show it, anchored at v with the
                // saved theme.
                builder.show(context, v, ThemeUtils.getSavedTheme(context));
    }

}
