/*
 * Lazily builds one process-wide AnalyticsConnector around a MeasurementClient and routes
 * user-property, conditional-property and event calls to that client. getInstance uses
 * double-checked locking, so only the first successful call builds the client. Later calls return
 * that same instance whatever app and context they pass. Most write methods first run b_2 checks
 * and silently drop the call when a check fails.
 */
package app.analytics;

import app.common.Checks;
import app.components.EventSubscriber;
import app.firebase.AppInstance;
import app.firebase.DataCollectionChangeEvent;

import android.content.Context;
import android.os.Bundle;

import app.measurement.MeasurementClient;

import com.google.android.gms.internal.measurement.W0_2;
import com.google.firebase.analytics.connector.internal.b_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
    /**
     * It is volatile so that a thread reading it outside the lock in getInstance sees a fully
     * built instance.
     */
    private static volatile AnalyticsConnector instance;
    final MeasurementClient measurement;
    final Map listeners;

    AnalyticsConnectorImpl(MeasurementClient measurement) {
        Checks.notNull(measurement);
        this.measurement = measurement;
        this.listeners = new ConcurrentHashMap();
    }

    public static AnalyticsConnector getInstance(AppInstance app, Context context, EventSubscriber subscriber) {
        Checks.notNull(app);
        Checks.notNull(context);
        Checks.notNull(subscriber);
        // The application context must be non-null too, not only the context passed in.
        Checks.notNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                // This second check, inside the lock, stops two threads that both saw null from
                // each building a client.
                if (instance == null) {
                    // The capacity of one fits the single data-collection flag. Non-default apps
                    // pass this bundle empty.
                    Bundle bundle = new Bundle(1);
                    if (app.isDefaultApp()) {
                        subscriber.subscribe(DataCollectionChangeEvent.class, Runnable::run, event -> {
                            throw null;
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
                    }
                    // The client is built with null ids and origin. Only the bundle carries
                    // app-specific settings.
                    instance = new AnalyticsConnectorImpl(W0_2.s(context, null, null, null, bundle).p());
                }
            }
        }
        return instance;
    }

    @Override
    public Map getUserProperties(boolean includeInternal) {
        return this.measurement.getUserProperties(null, null, includeInternal);
    }

    @Override
    public List getConditionalUserProperties(String str, String str2) {
        List arrayList = new ArrayList();
        // Each Bundle the client returns is converted by b_2.b into a new list. An empty source
        // gives an empty list.
        Iterator it = this.measurement.getConditionalUserProperties(str, str2).iterator();
        while (it.hasNext()) {
            arrayList.add(b_2.b((Bundle) it.next()));
        }
        return arrayList;
    }

    @Override
    public void addConditionalUserProperty(AnalyticsConnector.ConditionalUserProperty property) {
        // The property is forwarded only when b_2.e accepts it. It is then converted by b_2.a and
        // passed to setConsent.
        if (b_2.e(property)) {
            this.measurement.setConsent(b_2.a(property));
        }
    }

    @Override
    public void clearConditionalUserProperty(String str, String str2, Bundle bundle) {
        // A null second string skips the b_2.f check and always reaches the client.
        if (str2 == null || b_2.f(str2, bundle)) {
            this.measurement.logEvent(str, str2, bundle);
        }
    }

    @Override
    public void setUserProperty(String str, String str2, Object obj) {
        // Both the b_2.g and b_2.h checks must pass; otherwise nothing is set.
        if (b_2.g(str)) {
            if (b_2.h(str, str2)) {
                this.measurement.setUserProperty(str, str2, obj);
            }
        }
    }

    @Override
    public void logEvent(String str, String str2, Bundle bundle) {
        // A null bundle is replaced with an empty one, so the b_2 checks and the client never get
        // null.
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (b_2.g(str)) {
            if (b_2.f(str2, bundle)) {
                if (b_2.d(str, str2, bundle)) {
                    // b_2.c runs on the bundle after all three checks pass and before the bundle
                    // reaches setEventParams.
                    b_2.c(str, str2, bundle);
                    this.measurement.setEventParams(str, str2, bundle);
                }
            }
        }
    }

    @Override
    public int getMaxUserProperties(String str) {
        return this.measurement.getMaxUserProperties(str);
    }
}
