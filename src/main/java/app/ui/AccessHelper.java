package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.ContactsContract;

public abstract class AccessHelper {
    /**
     * Opens the contacts app to add the phone number and e-mail address to a new or existing
     * contact, which the user then picks and saves. Empty values are left out.
     */
    public static void openContactEntry(Activity activity, String phone, String email) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        if (phone != null && !phone.trim().isEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone.trim());
        }
        if (email != null && !email.trim().isEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email.trim());
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
}
