/*
 * Shows a cancelable themed dialog with a caption and a prefilled text field. Pressing submit
 * sends the entered text and the submit view's id to a callback through a Handler message, while
 * cancel just closes the dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import widgets.ThemedDialog;

import gmin.app.reservations.ts.free.R;

public abstract class EditDialogs  {
    /**
     * The message carries the view id in arg1 and the text in obj. It is queued on the calling
     * thread's Looper, so the callback runs only after this method has dismissed the dialog.
     * Always returns true.
     */
    public static boolean submitDialogText(View v, Dialog dialog, Handler.Callback cb) {
        String val = ((EditText) dialog.findViewById(R.id.edit_entry)).getText().toString();
        if (val == null) val = "";
        Handler.Callback callback = cb;
        Handler handler = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = v.getId();
        msg.obj = val;
        handler.sendMessage(msg);
        dialog.dismiss();
        return true;
    }

    public static void showEditDialog(Activity activity, String caption, String initialvalue, Handler.Callback cb) {
        final ThemedDialog dialog = new ThemedDialog(activity, R.style.editdialogstyle);
        dialog.setContentView(R.layout.h_flowhorz_end);
        ThemeUtils.setDialogTitleAppearance(dialog);
        dialog.setCancelable(true);

        ((TextView) dialog.findViewById(R.id.part_text)).setText(caption);
        ((EditText) dialog.findViewById(R.id.edit_entry)).setText(initialvalue);

        dialog.findViewById(R.id.submit_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitDialogText(v, dialog, cb);
            }
        });
        // Cancel, like a back-press cancel allowed by setCancelable(true), closes the dialog
        // without sending any message, so the callback never hears of it.
        dialog.findViewById(R.id.cancel_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
