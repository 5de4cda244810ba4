package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public abstract class Mailer {
    /**
     * True when some installed app can write an e-mail.
     */
    public static boolean canSendMail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
