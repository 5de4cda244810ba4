/*
 * Defines a static dispatch hook that SmsNotifier calls with an entry id, frequency, context and
 * database helper.
 */
package app.reminder;

import app.ui.DatabaseHelper;

import android.content.Context;

public abstract class SmsDispatcher {
    public static void dispatch(long entryId, int frequency,
                                Context context, DatabaseHelper databaseHelper) {

    }
}
