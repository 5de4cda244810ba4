/*
 * Checks that AdvertisingIdProxy sends both of its queries over a Binder and decodes the replies:
 * a local Binder plays the service, answering code 1 with an id string and any other code with the
 * int 1, which is read back as true.
 */
package ads.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdProxyTest {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    @Test
    public void callsTravelOverTheBinder() throws Exception {
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Throws unless the proxy wrote this descriptor as the parcel's interface token,
                // so the test also pins the token.
                data.enforceInterface(DESCRIPTOR);
                reply.writeNoException();
                if (code == 1) {
                    reply.writeString("ad-id-42");
                } else {
                    reply.writeInt(1);
                }
                return true;
            }
        };
        AdvertisingIdProxy proxy = new AdvertisingIdProxy(service);

        assertEquals("ad-id-42", proxy.getAdvertisingId());
        assertTrue(proxy.isAdTrackingLimited());
    }
}
