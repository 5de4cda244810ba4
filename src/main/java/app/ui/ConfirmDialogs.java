/*
 * Shows a larger centered confirmation dialog with an optional message and an optional
 * don't-ask-again checkbox. The tapped button's view id goes in arg1 and the checkbox state, as 1
 * or 0, in arg2. The Message is posted through a Handler built around the supplied callback, and
 * then the dialog is dismissed.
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
import android.widget.CheckBox;
import android.widget.TextView;

import widgets.ThemedDialog;

public abstract class ConfirmDialogs {

    public static boolean sendResultWithCheck(View v, final Dialog dialog, Handler.Callback callback) {
        Handler handler = new Handler(callback);
        Message m = new Message();
        // The checkbox is read even when showDontAskAgain hid it, so arg2 then carries whatever
        // state the layout gave the box.
        int isChecked = ((CheckBox) (dialog.findViewById(R.id.dont_ask_again_check))).isChecked() ? 1 : 0;
        m.arg1 = v.getId();
        m.arg2 = isChecked;
        handler.sendMessage(m);
        dialog.dismiss();
        return true;
    }

    public static void showConfirmDialog(View v, String title, String message, Handler.Callback callback, boolean showDontAskAgain) {
        final Dialog dialog = new ThemedDialog(v.getContext(), R.style.CustomDialogStyleBig);
        dialog.setContentView(R.layout.confirm_dialog);
        dialog.setTitle(title);
        ThemeUtils.setDialogTitleAppearance(dialog);
        // Back or an outside tap closes the dialog without posting any message.
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);

        // A null or empty message leaves the layout's own text in place.
        if ( message != null && !message.isEmpty() ) {
            ((TextView) dialog.findViewById(R.id.confirm_dialog_message)).setText(message);
        }

        dialog.findViewById(R.id.confirm_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResultWithCheck(v, dialog, callback);
            }
        });
        dialog.findViewById(R.id.confirm_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResultWithCheck(v, dialog, callback);
            }
        });

        // GONE is used so the hidden checkbox takes no space in the dialog.
        if( showDontAskAgain ) {
            dialog.findViewById(R.id.dont_ask_again_check).setVisibility(View.VISIBLE);
        } else {
            dialog.findViewById(R.id.dont_ask_again_check).setVisibility(View.GONE);
        }
        dialog.show();
    }
}
