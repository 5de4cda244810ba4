/*
 * Declares the analytics operations other components call: reading and setting user properties,
 * managing conditional user properties, logging events with a Bundle of parameters, and asking for
 * a user property limit.
 */
package app.analytics;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

/**
 * Analytics calls offered to other components; AnalyticsConnectorImpl forwards them to the
 * measurement client.
 */
public interface AnalyticsConnector {
    Map getUserProperties(boolean includeInternal);

    List getConditionalUserProperties(String str, String str2);

    void addConditionalUserProperty(ConditionalUserProperty property);

    void clearConditionalUserProperty(String str, String str2, Bundle bundle);

    void setUserProperty(String str, String str2, Object obj);

    void logEvent(String str, String str2, Bundle bundle);

    int getMaxUserProperties(String str);

    /**
     * Plain holder with public mutable fields, handed to addConditionalUserProperty.
     */
    class ConditionalUserProperty {
        public String origin;
        public String name;
        public Object value;
    }
}
