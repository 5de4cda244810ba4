package app.ui;

import gmin.app.reservations.ts.free.R;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * The clients table (R.string.perctn), whose rows CreateUserActivity writes: name, second name,
 * phone, e-mail, address (the personal_tax column), notes, the linked device contact id and the
 * servant (personal_parent), which is the client's colour category (contact_table_category_id).
 */
public abstract class ContactDao {
    private static final int[] backupColumns = {
            R.string.personal_parent, R.string.personal_linked, R.string.personal_name, R.string.personal_mailaddress,
            R.string.personal_mobile_1, R.string.personal_address, R.string.personal_tax, R.string.personal_notes };

    /**
     * Returns null when no client has this id.
     */
    public static ContentValues getContact(long id, Context context, DatabaseHelper dbHelper) {
        return TableRows.getRow(context, dbHelper, R.string.perctn, id);
    }

    /**
     * mode 0 gives the name, 1 the second name, any other mode both joined by a space. A missing
     * client gives "".
     */
    public static String formatName(Context context, DatabaseHelper dbHelper, long id, int mode) {
        ContentValues cv = getContact(id, context, dbHelper);
        if (cv == null) {
            return "";
        }
        String name = cv.getAsString(context.getString(R.string.personal_name));
        String second = cv.getAsString(context.getString(R.string.personal_mailaddress));
        name = name == null ? "" : name.trim();
        second = second == null ? "" : second.trim();
        if (mode == 0) {
            return name;
        } else if (mode == 1) {
            return second;
        }
        return (name + " " + second).trim();
    }

    /**
     * Full names of the clients in a comma separated id list such as "4,7", joined by ", ".
     * Items that are not ids, and clients that do not exist, are left out.
     */
    public static String getContactNames(Context context, DatabaseHelper dbHelper, String idList) {
        String names = "";
        if (idList == null) {
            return names;
        }
        for (String item : idList.split(",")) {
            String name;
            try {
                name = formatName(context, dbHelper, Long.parseLong(item.trim()), 2);
            } catch (NumberFormatException e) {
                continue;
            }
            if (!name.isEmpty()) {
                names += (names.isEmpty() ? "" : ", ") + name;
            }
        }
        return names;
    }

    /**
     * Text of the client's description row number index (0 = first, by id), or "" when there is
     * none.
     */
    public static String getDescriptionText(Context context, DatabaseHelper dbHelper, long clientId, int index) {
        ArrayList<RecordEntry> rows = DescriptionDao.findAllById(clientId, context, dbHelper);
        if (index >= rows.size()) {
            return "";
        }
        String text = rows.get(index).getValues().getAsString(context.getString(R.string.descr_col_text));
        return text == null ? "" : text;
    }

    /**
     * Flags: 1 = the client has a phone number, 2 = the client has an e-mail address.
     */
    public static int getContactOptions(long id, Context context, DatabaseHelper dbHelper) {
        ContentValues cv = getContact(id, context, dbHelper);
        int flags = 0;
        if (cv == null) {
            return flags;
        }
        String phone = cv.getAsString(context.getString(R.string.personal_mobile_1));
        String email = cv.getAsString(context.getString(R.string.personal_address));
        if (phone != null && !phone.trim().isEmpty()) flags |= 1;
        if (email != null && !email.trim().isEmpty()) flags |= 2;
        return flags;
    }

    /**
     * Ids of the device contacts that clients are linked to.
     */
    public static int[] getLinkedContactIds(Context context, DatabaseHelper dbHelper) {
        ArrayList<RecordEntry> rows = TableRows.listRows(context, dbHelper, R.string.perctn,
                context.getString(R.string.personal_linked) + " > 0", null, null);
        int[] ids = new int[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = rows.get(i).getValues().getAsInteger(context.getString(R.string.personal_linked));
        }
        return ids;
    }

    /**
     * All clients of a colour category, or every client for category -9999.
     */
    public static ArrayList<RecordEntry> loadContacts(int category, Context context, DatabaseHelper dbHelper) {
        if (category == -9999) {
            return TableRows.listRows(context, dbHelper, R.string.perctn, null, null, null);
        }
        return TableRows.listRows(context, dbHelper, R.string.perctn,
                context.getString(R.string.contact_table_category_id) + " = ?", new String[] { "" + category }, null);
    }

    /**
     * Copies name, second name, phone, e-mail and address from the linked device contact into
     * each linked client. A device contact that is not found (no name and no phone) changes
     * nothing.
     */
    public static void refreshContacts(Activity activity, DatabaseHelper dbHelper) {
        ArrayList<RecordEntry> rows = TableRows.listRows(activity, dbHelper, R.string.perctn,
                activity.getString(R.string.personal_linked) + " > 0", null, null);
        for (RecordEntry row : rows) {
            ContentValues device = ContactsHelper.loadContactValues(activity,
                    row.getValues().getAsInteger(activity.getString(R.string.personal_linked)));
            if (device.getAsString("fn").isEmpty() && device.getAsString("tn").isEmpty()) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(activity.getString(R.string.personal_name), device.getAsString("fn"));
            values.put(activity.getString(R.string.personal_mailaddress), device.getAsString("nm"));
            values.put(activity.getString(R.string.personal_mobile_1), device.getAsString("tn"));
            values.put(activity.getString(R.string.personal_address), device.getAsString("em"));
            values.put(activity.getString(R.string.personal_tax), device.getAsString("ad"));
            TableRows.update(activity, dbHelper, R.string.perctn, row.getRowId(), values);
        }
    }

    /**
     * One row per client, "id|name|second name|phone|category", ordered by name.
     */
    public static String[] loadCustomerRows(Context context, DatabaseHelper dbHelper) {
        ArrayList<RecordEntry> rows = TableRows.listRows(context, dbHelper, R.string.perctn, null, null,
                context.getString(R.string.personal_name) + " COLLATE NOCASE");
        String[] lines = new String[rows.size()];
        for (int i = 0; i < lines.length; i++) {
            ContentValues cv = rows.get(i).getValues();
            lines[i] = rows.get(i).getRowId()
                    + "|" + cv.getAsString(context.getString(R.string.personal_name))
                    + "|" + cv.getAsString(context.getString(R.string.personal_mailaddress))
                    + "|" + cv.getAsString(context.getString(R.string.personal_mobile_1))
                    + "|" + cv.getAsString(context.getString(R.string.contact_table_category_id));
        }
        return lines;
    }

    public static void clearAll(Activity activity, DatabaseHelper dbHelper) {
        TableRows.clear(activity, dbHelper, R.string.perctn);
    }

    public static ArrayList<String> getContactLines(Context context, DatabaseHelper dbHelper) {
        return TableRows.exportRows(context, dbHelper, R.string.perctn, R.string.bcp_tbl_clients, backupColumns);
    }

    public static void restoreContacts(Activity activity, DatabaseHelper dbHelper, long id, String[] parts, boolean restoreFiles) {
        TableRows.restoreRow(activity, dbHelper, R.string.perctn, backupColumns, id, parts);
    }
}
