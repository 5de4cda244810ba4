/*
 * Opens the system dialer or messaging app for a phone number after two checks. The number must be
 * non-blank and have a caller-ID minimum-match key of at least three characters. The device's
 * TelephonyManager must also report voice or SMS capability. Neither method places a call or sends
 * a message itself, since ACTION_DIAL only pre-fills the dialer.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

public abstract class PhoneActions extends BroadcastReceiver {

    /**
     * Invalid numbers and devices that cannot make calls return silently, with no feedback.
     */
    public static void dialNumber(Activity activity, String phoneNumber) {
        if (phoneNumber == null)
            return;
        if (phoneNumber.trim().length() == 0)
            return;
        if (PhoneNumberUtils.toCallerIDMinMatch(phoneNumber) == null)
            return;
        if (PhoneNumberUtils.toCallerIDMinMatch(phoneNumber).toString().trim().length() < 3)
            return;

        Context context = activity.getApplicationContext();
        if (canMakeCall(context) == false)
            return;

        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        // Checking resolveActivity first avoids ActivityNotFoundException when no dialer is
        // installed; sendSms catches that exception instead.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }

    public static boolean canMakeCall(Context context) {
        TelephonyManager tm =
                (TelephonyManager) context.getApplicationContext().getSystemService(
                        Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as unable to make calls.
        if (tm == null)
            return false;
        return tm.isVoiceCapable();
    }

    public static boolean canSendSms(Context context) {
        TelephonyManager tm =
                (TelephonyManager) context.getApplicationContext().getSystemService(
                        Context.TELEPHONY_SERVICE);
        if (tm == null)
            return false;
        return tm.isSmsCapable();
    }

    public static void sendSms(Activity activity, String phoneNumber, String message) {
        if (phoneNumber == null)
            return;
        if (phoneNumber.trim().length() == 0)
            return;
        if (PhoneNumberUtils.toCallerIDMinMatch(phoneNumber) == null)
            return;
        if (PhoneNumberUtils.toCallerIDMinMatch(phoneNumber).toString().trim().length() < 3)
            return;

        Context context = activity.getApplicationContext();
        if (canSendSms(context) == false)
            return;

        Uri smsTo = Uri.parse("smsto:" + phoneNumber);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsTo);
        // The body goes in both the sms_body extra and EXTRA_TEXT, so it reaches apps that read
        // either one.
        intent.putExtra("sms_body", message);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
}
