package app.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import app.ui.ThemeUtils;

/**
 * Tells the user what a web page is for, then opens it in the browser when they confirm.
 */
public abstract class BrowserLauncher {
    public static void open(final Activity activity, String title, String message, final String url) {
        ThemeUtils.showMessageDialog(activity, title, message, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                }
                return true;
            }
        });
    }
}
