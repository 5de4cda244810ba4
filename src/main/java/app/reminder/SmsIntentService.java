/*
 * Abstract IntentService base whose constructor passes null as the service name.
 */
package app.reminder;

import android.app.IntentService;

public abstract class SmsIntentService extends IntentService {
    protected SmsIntentService() {
        super(null);
    }
}
