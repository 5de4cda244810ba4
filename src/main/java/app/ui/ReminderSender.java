package app.ui;

import gmin.app.reservations.ts.free.R;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.popup.PopupBuilder;

/**
 * The contact menu of an appointment's customer: call, SMS, messenger, e-mail, edit and remove
 * from the appointment.
 */
public abstract class ReminderSender {
    private static final int[] buttons = {
            R.id.btCall, R.id.btSendSMS, R.id.btWhatsApp, R.id.btSendEmail, R.id.btEdit, R.id.btListRemove };

    /**
     * Titled with the customer's name. SMS and messenger are left out when sending is off
     * (enableSend false) or the device or app cannot send them; calling when the device cannot
     * call. A click closes the menu and posts arg1 = the button id, obj = the customer id (Long).
     */
    public static void showContactMenu(Activity activity, DatabaseHelper dbHelper, String name, String phone,
                                       final long customerId, boolean enableSend, final Handler.Callback callback, TextView anchor) {
        PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, R.layout.popup_customer_contact);
        View view = builder.getContentView();
        final PopupWindow popupWindow = builder.getPopupWindow();
        builder.setTitle(name);

        if (!PhoneActions.canMakeCall(activity)) {
            view.findViewById(R.id.btCall).setVisibility(View.GONE);
        }
        if (!enableSend || !PhoneActions.canSendSms(activity)) {
            view.findViewById(R.id.btSendSMS).setVisibility(View.GONE);
        }
        if (!enableSend || !MessageSender.isAvailable(activity)) {
            view.findViewById(R.id.btWhatsApp).setVisibility(View.GONE);
        }

        for (int id : buttons) {
            view.findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    Message message = new Message();
                    message.arg1 = v.getId();
                    message.obj = Long.valueOf(customerId);
                    new Handler(callback).sendMessage(message);
                }
            });
        }
        builder.show(activity, anchor, ThemeUtils.getSavedTheme(activity));
    }
}
