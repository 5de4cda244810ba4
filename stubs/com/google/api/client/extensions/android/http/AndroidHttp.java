// Stand-in for AndroidHttp (no registry serves the Android Drive client): the transport of the
// Drive stand-in goes nowhere.
package com.google.api.client.extensions.android.http;

public class AndroidHttp {
    public static AndroidHttp newCompatibleTransport() {
        return new AndroidHttp();
    }
}
