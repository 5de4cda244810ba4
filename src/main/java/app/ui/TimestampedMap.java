/*
 * A HashMap from Long to String with a timestamp, -1 until set, and a label.
 */
package app.ui;

import java.util.HashMap;

public class TimestampedMap extends HashMap<Long, String> {
    long timestamp = -1;

    String label = null;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
