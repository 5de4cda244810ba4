/*
 * Shows a small centered two-button dialog and reports the choice to the caller. Whichever of the
 * yes and no buttons is tapped, sendResult posts a Message with that button's view id in arg1 to a
 * Handler built around the supplied callback, then dismisses the dialog. The callback can tell the
 * buttons apart only by that id.
 */
package app.ui;

import gmin.app.reservations.ts.free.R;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import widgets.ThemedDialog;

public abstract class ActionDialogs {

    /**
     * The Handler binds to the looper of the calling thread, here the UI thread running the click
     * listener, so the callback runs after the click returns rather than inside it. Always returns
     * true.
     */
    public static boolean sendResult(View v, final Dialog dialog, Handler.Callback callback) {
        Handler handler = new Handler(callback);
        Message m = new Message();
        m.arg1 = v.getId();
        handler.sendMessage(m);
        dialog.dismiss();
        return true;
    }

    public static void showSimpleDialog(View v, String title, Handler.Callback callback) {
        final Dialog dialog = new ThemedDialog(v.getContext(), R.style.CustomDialogStyleSmall);
        dialog.setContentView(R.layout.action_dialog);
        dialog.setTitle(title);
        ThemeUtils.setDialogTitleAppearance(dialog);

        // Cancelling with back or an outside tap closes the dialog without posting any message.
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);

        dialog.findViewById(R.id.confirm_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult(v, dialog, callback);
            }
        });
        dialog.findViewById(R.id.confirm_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult(v, dialog, callback);
            }
        });

        dialog.show();
    }
}
