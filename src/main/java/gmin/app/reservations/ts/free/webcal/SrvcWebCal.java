package gmin.app.reservations.ts.free.webcal;

import android.content.Context;
import android.content.SharedPreferences;

import app.ui.ProductExpiry;

import java.util.HashSet;
import java.util.Set;

/**
 * Web calendar sync state. Sync is enabled only while a webcal subscription is in force; changed
 * data (kind "GDC" or "GDG") is noted in the package preferences until it is synced.
 */
public class SrvcWebCal {
    private static final String pendingKey = "webcal_pending";

    public static boolean isEnabled(Context context) {
        return ProductExpiry.isWebcalActive(context);
    }

    public static void markDataChanged(Context context, String kind) {
        if (!isEnabled(context)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        Set<String> pending = new HashSet<>(prefs.getStringSet(pendingKey, new HashSet<String>()));
        pending.add(kind);
        prefs.edit().putStringSet(pendingKey, pending).commit();
    }
}
