package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Sends a text through the WhatsApp messenger instead of SMS: its chat with the number opens with
 * the text filled in, and the user sends it there.
 */
public abstract class MessageSender {
    private static final String MESSENGER_PACKAGE = "com.whatsapp";

    /**
     * True when the messenger app is installed.
     */
    public static boolean isAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(MESSENGER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Does nothing when the number has no digits or the messenger is missing. The number is passed
     * as its digits only, which is the form the messenger's links take.
     */
    public static void sendMessage(Context context, String phoneNumber, String text) {
        if (phoneNumber == null)
            return;
        String digits = phoneNumber.replaceAll("[^0-9]", "");
        if (digits.isEmpty() || !isAvailable(context))
            return;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=" + digits
                + "&text=" + Uri.encode(text == null ? "" : text)));
        intent.setPackage(MESSENGER_PACKAGE);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
