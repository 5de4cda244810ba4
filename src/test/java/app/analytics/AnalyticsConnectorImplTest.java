/*
 * Checks that AnalyticsConnectorImpl forwards a logged event to its MeasurementClient as origin,
 * name and parameters, and drops an event whose name begins with an underscore.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import app.measurement.MeasurementClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsConnectorImplTest {
    @Test
    public void validEventsArePassedOnAndReservedOnesDropped() {
        List<String> passed = new ArrayList<>();
        // A client with no backing object, whose only role is to record each forwarded event as
        // origin/name/item.
        MeasurementClient client = new MeasurementClient(null) {
            @Override
            public void setEventParams(String origin, String name, Bundle bundle) {
                passed.add(origin + "/" + name + "/" + bundle.getString("item"));
            }
        };
        AnalyticsConnector connector = new AnalyticsConnectorImpl(client);
        Bundle params = new Bundle();
        params.putString("item", "haircut");

        connector.logEvent("app", "booking_made", params);
        // Reserved name: this call must leave the list untouched.
        connector.logEvent("app", "_internal", params);

        assertEquals(1, passed.size());
        assertEquals("app/booking_made/haircut", passed.get(0));
    }
}
