// Stand-in for the Play services measurement client (obfuscated name kept, as the code uses it; no
// registry serves it): keeps what it is told in memory and sends nothing anywhere.
package com.google.android.gms.internal.measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.measurement.MeasurementClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class W0_2 {
    private static W0_2 instance;

    private final String appId;
    private final Map<String, Object> userProperties = new HashMap<>();
    private Bundle defaultEventParams = new Bundle();
    private String userId;
    private String screenName;
    private String screenClass;

    private W0_2(String appId) {
        this.appId = appId;
    }

    public static synchronized W0_2 s(Context context, String appId, String appInstanceId, String origin, Bundle bundle) {
        if (instance == null) {
            instance = new W0_2(appId);
        }
        return instance;
    }

    public MeasurementClient p() {
        return new MeasurementClient(this);
    }

    /**
     * Origin, prefix and includeInternal are ignored, so every property stored through e comes
     * back. The Analytics SDK's user-property lookup filters by name prefix.
     */
    public synchronized Map A(String origin, String prefix, boolean includeInternal) {
        return new HashMap<>(userProperties);
    }

    public void E(String str) {
    }

    /** Events are recorded nowhere. */
    public void F(String origin, String name, Bundle params) {
    }

    public synchronized void G(String userId) {
        this.userId = userId;
    }

    /** Events are recorded nowhere. */
    public void I(String origin, String name, Bundle params) {
    }

    public void b(Bundle consent) {
    }

    public void c(Bundle consent) {
    }

    public synchronized void d(Activity activity, String name, String className) {
        screenName = name;
        screenClass = className;
    }

    public synchronized void e(String origin, String name, Object value, boolean setTimestamp) {
        userProperties.put(name, value);
    }

    public int m(String origin) {
        return 25;
    }

    public long n() {
        return System.currentTimeMillis();
    }

    public synchronized Bundle o(Bundle params, boolean returnResult) {
        defaultEventParams = params == null ? new Bundle() : new Bundle(params);
        return returnResult ? new Bundle(defaultEventParams) : null;
    }

    public String u() {
        return null;
    }

    public String v() {
        return appId;
    }

    public synchronized String w() {
        return screenName;
    }

    public synchronized String x() {
        return screenClass;
    }

    public String y() {
        return null;
    }

    public List z(String name, String prefix) {
        return new ArrayList();
    }
}
