/*
 * Shows a themed dialog of contact actions and reports the chosen action's view id in arg1 of a
 * message to the caller's Handler.Callback. Rows are hidden according to the flag bits from
 * ContactDao.getContactOptions, the device_sms setting and MessageSender.isAvailable. Cancel only
 * closes the dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import widgets.ThemedDialog;
import gmin.app.reservations.ts.free.R;

public class OptionsDialog {

    /**
     * The message is posted before dismiss runs, so the callback is handled on a later loop turn,
     * after the dialog has closed.
     */
    private void sendChoiceMessage(int eventId, Dialog dialog, Handler.Callback callback) {
        Handler handler = new Handler(callback);
        Message m = new Message();
        m.arg1 = eventId;
        handler.sendMessage(m);
        dialog.dismiss();
    }

    public void showOptions(long id, Activity activity, DatabaseHelper listener, Handler.Callback callback) {

        ThemedDialog dialog = new ThemedDialog(activity, R.style.ThemedDialogTheme_Default);

        dialog.setContentView(R.layout.my_contacts_options_dialog);
        dialog.setTitle("?");
        ThemeUtils.setDialogTitleAppearance(dialog);
        dialog.setCancelable(true);

        // All seven action buttons get the same kind of listener, and each sends its own view id,
        // so the callback tells them apart by id.
        int[] dialog_buttons = {R.id.menuMakePhoneCall, R.id.menuPickCustomer, R.id.menuSendMessage, R.id.menuEmail, R.id.menuEditCustomer, R.id.menuRemoveCustomerAssignation, R.id.menuSMS};
        for (int button : dialog_buttons) {
            dialog.findViewById(button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendChoiceMessage(view.getId(), dialog, callback);
                }
            });
        }

        // For example, flags 2 with device_sms set to Y hides row_sms, row_phone and row_attach
        // but keeps row_vid_call; flags 3 keeps all of them unless MessageSender is unavailable.
        int contactFlags = ContactDao.getContactOptions(id, activity, listener);

        // If flag bit 2 (a mail address) is clear, the e-mail row is hidden. If bit 1 (a phone) is
        // clear, or the trimmed device_sms setting is not "Y", the SMS, call and attach rows are hidden.
        if ((contactFlags & 2) == 0) {
            dialog.findViewById(R.id.row_vid_call).setVisibility(View.GONE);
        }

        // The setting is trimmed before the comparison, so a stored " Y " also counts as enabled.
        if ((contactFlags & 1) == 0 || !(SettingsStore.querySetting(activity, activity.getString(R.string.device_sms)).trim().equals("Y"))) {
            dialog.findViewById(R.id.row_sms).setVisibility(View.GONE);
            dialog.findViewById(R.id.row_phone).setVisibility(View.GONE);
            dialog.findViewById(R.id.row_attach).setVisibility(View.GONE);
        }

        // row_attach is also hidden when MessageSender reports it is not available, even when the
        // phone bit and device_sms allow it.
        if (!MessageSender.isAvailable(activity)) {
            dialog.findViewById(R.id.row_attach).setVisibility(View.GONE);
        }

        dialog.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
