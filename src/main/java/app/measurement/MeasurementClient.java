/*
 * Wraps a W0_2 delegate: every instance method forwards its arguments to one delegate method and
 * returns that method's result unchanged. The static factory builds a client through W0_2 rather
 * than through the constructor.
 */
package app.measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.W0_2;

import java.util.List;
import java.util.Map;

public class MeasurementClient {
    private final W0_2 delegate;

    public MeasurementClient(W0_2 delegate) {
        this.delegate = delegate;
    }

    /**
     * Builds a W0_2 through s with these arguments and returns the MeasurementClient that its p
     * method gives. No delegate is passed to the constructor here.
     */
    public static MeasurementClient create(Context context, String appId, String appInstanceId, String origin, Bundle bundle) {
        return W0_2.s(context, appId, appInstanceId, origin, bundle).p();
    }

    public void resetData(String str) {
        delegate.E(str);
    }

    public void logEvent(String str, String str2, Bundle bundle) {
        delegate.F(str, str2, bundle);
    }

    public void setUserId(String str) {
        delegate.G(str);
    }

    public long getTimestamp() {
        return delegate.n();
    }

    public String getAppInstanceId() {
        return delegate.u();
    }

    public String getGmpAppId() {
        return delegate.v();
    }

    public List getConditionalUserProperties(String str, String str2) {
        return delegate.z(str, str2);
    }

    public String getCurrentScreenName() {
        return delegate.w();
    }

    public String getCurrentScreenClass() {
        return delegate.x();
    }

    public String getCurrentScreenId() {
        return delegate.y();
    }

    public int getMaxUserProperties(String str) {
        return delegate.m(str);
    }

    /**
     * includeInternal passes straight through as the delegate's third argument.
     */
    public Map getUserProperties(String str, String str2, boolean includeInternal) {
        return delegate.A(str, str2, includeInternal);
    }

    public void setEventParams(String str, String str2, Bundle bundle) {
        delegate.I(str, str2, bundle);
    }

    /**
     * Setting and getting default parameters share delegate.o. The only difference is the flag:
     * false here, so any result is discarded.
     */
    public void setDefaultEventParams(Bundle bundle) {
        delegate.o(bundle, false);
    }

    /**
     * The same call as setDefaultEventParams but with the flag true, and the delegate's Bundle is
     * returned.
     */
    public Bundle getDefaultEventParams(Bundle bundle) {
        return delegate.o(bundle, true);
    }

    public void setConsent(Bundle bundle) {
        delegate.b(bundle);
    }

    public void setConsentDefaults(Bundle bundle) {
        delegate.c(bundle);
    }

    public void setCurrentScreen(Activity activity, String str, String str2) {
        delegate.d(activity, str, str2);
    }

    public void setUserProperty(String str, String str2, Object obj) {
        // The fourth argument to the delegate is always true. Callers cannot change it.
        delegate.e(str, str2, obj, true);
    }
}
