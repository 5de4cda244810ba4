// Stand-in for the Firebase analytics-connector checks (obfuscated name kept, as the code uses it;
// no registry serves Firebase): origins, names and parameters must be present and not reserved
// ("_" or "firebase_" prefixes); conditional properties travel as Bundles.
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import app.analytics.AnalyticsConnector;

public class b_2 {
    private static boolean isReserved(String name) {
        return name.startsWith("_") || name.startsWith("firebase_");
    }

    public static Bundle a(AnalyticsConnector.ConditionalUserProperty property) {
        Bundle bundle = new Bundle();
        bundle.putString("origin", property.origin);
        bundle.putString("name", property.name);
        if (property.value != null) {
            bundle.putString("value", property.value.toString());
        }
        return bundle;
    }

    public static AnalyticsConnector.ConditionalUserProperty b(Bundle bundle) {
        AnalyticsConnector.ConditionalUserProperty property = new AnalyticsConnector.ConditionalUserProperty();
        property.origin = bundle.getString("origin");
        property.name = bundle.getString("name");
        property.value = bundle.getString("value");
        return property;
    }

    /** Nothing to add to the parameters here. */
    public static void c(String origin, String name, Bundle params) {
    }

    public static boolean d(String origin, String name, Bundle params) {
        return name != null && !isReserved(name);
    }

    public static boolean e(AnalyticsConnector.ConditionalUserProperty property) {
        return property != null && g(property.origin) && property.name != null && !isReserved(property.name);
    }

    public static boolean f(String name, Bundle params) {
        if (name == null || isReserved(name)) {
            return false;
        }
        if (params != null) {
            for (String key : params.keySet()) {
                if (isReserved(key)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean g(String origin) {
        return origin != null && !origin.isEmpty();
    }

    public static boolean h(String origin, String name) {
        return name != null && !isReserved(name);
    }
}
