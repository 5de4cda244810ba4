/*
 * Shows a one-field edit popup pre-filled with the given text. When Save is tapped, it dismisses
 * the popup and delivers the trimmed field contents to the caller's callback as a message whose
 * arg1 is the Save view's id.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.popup.PopupBuilder;

import gmin.app.reservations.ts.free.R;

/**
 * Utility helpers for edit dialog popups and message wiring.
 */
public abstract class EditDialogHelper {

    /**
     * Puts text in obj and v's id in arg1, and sends the message to a Handler on the calling
     * thread's Looper, so the callback runs after this returns. Always returns true.
     */
    public static boolean sendTextMessage(String text, View v, Handler.Callback callback) {
        Handler popupHandler = new Handler(callback);
        Message m = new Message();
        m.arg1 = v.getId();
        m.obj = text;
        popupHandler.sendMessage(m);
        return true;
    }

    /**
     * text must be non-null because it is trimmed before being shown.
     */
    public static void showEditDialog(Activity activity, View anchor, String title, String text, Handler.Callback callback) {
        final PopupBuilder popup = new PopupBuilder();
        popup.inflate(activity, R.layout.dialog_edit_with_cancel);
        final View contentView = popup.getContentView();
        final PopupWindow popupWindow = popup.getPopupWindow();
        popup.setTitle(title);

        TextView tv = (TextView) contentView.findViewById(R.id.dialog_edit_with_cancel_hint);
        tv.setVisibility(View.GONE);

        // Titles beginning with either prompt get visible-password text input, a name hint and a
        // 32-character limit. Because the filter is installed before setText, a longer pre-filled
        // text is cut to 32 characters too.
        if (title.startsWith(activity.getString(R.string.enter_grid_name)) ||
            title.startsWith(activity.getString(R.string.prompt_employee))) {

            ((EditText) contentView.findViewById(R.id.dialog_edit_with_cancel_text)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            ((EditText) contentView.findViewById(R.id.dialog_edit_with_cancel_text)).setHint(R.string.hint_grid_name);
            ((EditText) contentView.findViewById(R.id.dialog_edit_with_cancel_text)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        }
        ((EditText) contentView.findViewById(R.id.dialog_edit_with_cancel_text)).setText(text.trim());

        contentView.findViewById(R.id.dialog_edit_with_cancel_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // The text is read when Save is tapped, not when the dialog opens, so it reflects
                // the user's edits.
                sendTextMessage(((EditText) contentView.findViewById(R.id.dialog_edit_with_cancel_text)).getText().toString().trim(), v, callback);
            }
        });
        popup.show(activity, anchor, ThemeUtils.getSavedTheme(activity));
    }
}
