/*
 * Reads and writes the device address book through the Contacts provider. loadContactValues
 * gathers a contact's display name, first phone, first email and first street into ContentValues.
 * getUnlinkedContactNames lists contacts whose ids ContactDao does not report as linked.
 * insertContact checks for an existing match with findContactId, then adds a new raw contact and
 * maps its raw id back to a contact id with findContactIdByRawId. updateContact and
 * deleteRawContact change existing rows in a batch. Lookups return -1 for no match, and provider
 * failures are caught and either printed or dropped.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class ContactsHelper {

    /**
     * The selection filters on contact_id, so every raw contact belonging to the contact with this
     * id is deleted in one batch. Failures are only printed.
     */
    public static void deleteRawContact(Activity activity, int rawContactId) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        String id[] = new String[] { "" + rawContactId };
        ops.add(ContentProviderOperation
                .newDelete(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection("contact_id=?", id)
                .build());

        try {
            ContentResolver cr = activity.getContentResolver();
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one query per data kind against the Data table and keeps only the first row of each. A
     * contact with two numbers therefore yields whichever one the provider returns first, and a
     * missing kind leaves an empty string.
     */
    public static ContentValues loadContactValues(Activity activity, int contactId) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        StringBuilder whereArgs = new StringBuilder();
        whereArgs.append(contactId).append("");

        String firstName = "";
        String lastName = "";
        String phoneNumber = "";
        String emailAddress = "";
        String address = "";

        ContentValues cv = new ContentValues();

        Cursor rawCursor = activity.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data._ID, StructuredName.DISPLAY_NAME },
                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='"
                        + StructuredName.CONTENT_ITEM_TYPE + "'",
                new String[] { String.valueOf(contactId) }, null);

        String dName = "";
        // Each cursor is checked for null before it is read and closed straight after, before the
        // next query reuses the variable.
        if (rawCursor != null && rawCursor.moveToNext()) {
            dName = rawCursor.getString(rawCursor.getColumnIndex(StructuredName.DISPLAY_NAME));
        }
        if (rawCursor != null) {
            rawCursor.close();
        }

        rawCursor = activity.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data._ID, Phone.NUMBER },
                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='"
                        + Phone.CONTENT_ITEM_TYPE + "'",
                new String[] { String.valueOf(contactId) }, null);
        if (rawCursor != null && rawCursor.moveToNext()) {
            phoneNumber = rawCursor.getString(rawCursor.getColumnIndex(Phone.NUMBER));
        }
        if (rawCursor != null) {
            rawCursor.close();
        }

        rawCursor = activity.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data._ID, Email.ADDRESS },
                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='"
                        + Email.CONTENT_ITEM_TYPE + "'",
                new String[] { String.valueOf(contactId) }, null);
        if (rawCursor != null && rawCursor.moveToNext()) {
            emailAddress = rawCursor.getString(rawCursor.getColumnIndex(Email.ADDRESS));
        }
        if (rawCursor != null) {
            rawCursor.close();
        }

        rawCursor = activity.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data._ID, StructuredPostal.STREET },
                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='"
                        + StructuredPostal.CONTENT_ITEM_TYPE + "'",
                new String[] { String.valueOf(contactId) }, null);
        if (rawCursor != null && rawCursor.moveToNext()) {
            address = rawCursor.getString(rawCursor.getColumnIndex(StructuredPostal.STREET));
        }
        if (rawCursor != null) {
            rawCursor.close();
        }

        // The display name is split on single spaces or tabs. The first token becomes the first
        // name, and the remaining tokens are joined with one space, skipping empty tokens left by
        // repeated separators. For example, "Ann  Marie Lee" splits into Ann, empty, Marie and
        // Lee, giving first name Ann and last name Marie Lee. An empty display name gives two
        // empty strings.
        String[] names = dName.split("[ \t]");
        for (int n = 0; n < names.length; ++n) {
            if (n == 0) {
                firstName = names[n];
            } else if (names[n].length() > 0) {
                if (lastName.length() > 0)
                    lastName += " ";
                lastName += names[n];
            }
        }

        // The keys hold, in order: fn the first name, nm the remaining names, tn the phone, em the
        // email and ad the street.
        cv.put("fn", firstName);
        cv.put("nm", lastName);
        cv.put("tn", phoneNumber);
        cv.put("em", emailAddress);
        cv.put("ad", address);

        if (rawCursor != null) {
            rawCursor.close();
        }

        return cv;
    }

    /**
     * Each result reads "display name cxn:id", for example "Bob cxn:12". The array is sorted
     * alphabetically, so the order follows the display name first.
     */
    public static String[] getUnlinkedContactNames(Activity activity, DatabaseHelper dbHelper) {
        ArrayList<String> rawNames = new ArrayList<String>();
        int[] linkedIds = ContactDao.getLinkedContactIds(activity, dbHelper);

        // Any exception while querying, such as a refused contacts permission, ends the scan and
        // returns whatever names were collected so far.
        try {
            Cursor cursor = activity.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // A contact is kept only when its id matches none of the linked ids.
                    int numLinked = 0;
                    for (int linkedId : linkedIds) {
                        if (Integer.parseInt(id) == linkedId) {
                            ++numLinked;
                        }
                    }
                    if( numLinked == 0 ) {
                        rawNames.add(name + " cxn:" + id);
                    }
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
        }

        String[] names = new String[rawNames.size()];
        for (int n = 0; n < rawNames.size(); ++n) {
            names[n] = rawNames.get(n);
        }
        Arrays.sort(names);
        return names;
    }

    /**
     * Scans every Data row in order and returns the CONTACT_ID of the first row that has this raw
     * contact id and a non-null contact id. Returns -1 when no row matches or the query returns
     * null. The query uses managedQuery, the activity-managed cursor API.
     */
    private static int findContactIdByRawId(Activity activity, int rawContactId) {
        int contactId = -1;

        Cursor cursor = activity.managedQuery(ContactsContract.Data.CONTENT_URI, null, null,
                null, null);
        if (cursor == null)
            return -1;

        for (int n = 0; n < cursor.getCount(); ++n) {
            if (!cursor.moveToNext())
                break;
            if (cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)) != null) {
                if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)) == rawContactId) {
                    contactId = cursor.getInt(cursor
                            .getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    break;
                }
            }
        }

        cursor.close();
        return contactId;
    }

    /**
     * Returns an existing contact id when findContactId matches the name and number. Otherwise it
     * inserts a new contact and returns its contact id, or -1 when the batch fails or the new id
     * cannot be parsed.
     */
    public static int insertContact(Activity activity, String firstNames, String lastNames,
            String numbers, String emails, String address) {
        String contactName = firstNames + " " + lastNames;

        // first, check if contact already exists
        int contactId = findContactId(firstNames, lastNames, numbers, activity);
        if (contactId != -1) {
            return contactId;
        }

        int rawContactId = -1;

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Index 0 of the batch is the raw contact insert. Each data row back-references it, so all
        // five operations share the raw contact id assigned when the batch is applied.
        int rawContactInsertIndex = ops.size();
        // A null account type and name make a device-local raw contact, and disabled aggregation
        // keeps the provider from merging it into another contact.
        ops.add(ContentProviderOperation
                .newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED)
                .build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, contactName).build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(Phone.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, numbers)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(Email.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                .withValue(Email.DATA1, emails).build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(StructuredPostal.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(StructuredPostal.STREET, address)
                .build());

        try {
            ContentProviderResult[] res =
                    activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            // The raw contact id is taken from the last path segment of the first result URI; for
            // example, a URI ending in /57 gives 57.
            Uri u = res[0].uri;

            String urlString = u.toString();

            int startIndex = urlString.lastIndexOf("/");
            int endIndex = urlString.length();

            rawContactId = Integer.parseInt((String) urlString.subSequence(
                    (startIndex + 1), endIndex));
        } catch (Exception e) {
        }

        // A failed insert leaves rawContactId at -1, which is then returned as the contact id.
        if (rawContactId > 0) {
            contactId = findContactIdByRawId(activity, rawContactId);
        } else {
            contactId = rawContactId;
        }

        return contactId;
    }

    /**
     * Walks Phone rows ordered by display name and returns the CONTACT_ID of the first row that
     * passes both tests, or -1. The name test requires the display name to equal the trimmed first
     * and last names joined by one space. The number test passes when data1 is null or empty, when
     * the row has no number, or when both numbers give the same
     * PhoneNumberUtils.toCallerIDMinMatch key, which ignores formatting.
     */
    public static int findContactId(String firstNames, String lastNames, String data1,
            Context context) {
        int contactId = -1;

        Uri contactItemUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection =
                { ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER };
        Cursor rawCursor =
                context.getContentResolver().query(contactItemUri, projection, null, null,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        String name = (firstNames.trim() + " " + lastNames.trim());
        if (rawCursor != null && rawCursor.moveToFirst()) {
            do {
                // Rows with a null display name are skipped.
                if (rawCursor
                        .getString(rawCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) != null) {
                    int k = 0;

                    String number0 = rawCursor.getString(rawCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if (data1 == null || data1.isEmpty()) {
                        ++k;
                    } else if (number0 == null) {
                        ++k;
                    } else if (PhoneNumberUtils.toCallerIDMinMatch(data1).equals(
                            PhoneNumberUtils.toCallerIDMinMatch(number0))) {
                        ++k;
                    }

                    if (rawCursor
                            .getString(
                                    rawCursor
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                            .equals(name)) {
                        k += 1;
                    }

                    // k reaches 2 only when both tests pass, since each adds at most one.
                    if (k == 2) {
                        contactId =
                                rawCursor.getInt(rawCursor
                                        .getColumnIndex(ContactsContract.Data.CONTACT_ID));
                        break;
                    }
                }
            } while (rawCursor.moveToNext());
        }
        if (rawCursor != null) {
            rawCursor.close();
        }

        return contactId;
    }

    /**
     * Updates, in one batch, the name, phone, email and street rows already stored under this
     * contact id, marking the phone, email and street as custom type. A data kind the contact has
     * no row for is not created. Failures are only printed.
     */
    public static void updateContact(Activity activity, int contactId, String firstNames,
            String lastNames, String numbers, String emails, String address) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ops.add(ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + " = ?",
                        new String[] { "" + contactId, StructuredName.CONTENT_ITEM_TYPE })
                .withValue(StructuredName.DISPLAY_NAME, firstNames + " " + lastNames)
                .build());
        ops.add(ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + " = ?",
                        new String[] { "" + contactId, Phone.CONTENT_ITEM_TYPE })
                .withValue(Phone.NUMBER, numbers)
                .withValue(Phone.TYPE, Phone.TYPE_CUSTOM)
                .build());
        ops.add(ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + " = ?",
                        new String[] { "" + contactId, Email.CONTENT_ITEM_TYPE }).withValue(Email.DATA, emails)
                .withValue(Email.TYPE, Email.TYPE_CUSTOM)
                .build());
        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + " = ?",
                        new String[] { "" + contactId, StructuredPostal.CONTENT_ITEM_TYPE })
                .withValue(StructuredPostal.STREET, address)
                .withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_CUSTOM)
                .build());

        try {
            ContentResolver cr = activity.getContentResolver();
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
        }

        findContactIdByRawId(activity, contactId);
    }
}
