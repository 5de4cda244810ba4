/*
 * Client contract for the advertising-id service: read the id, and read or set the
 * tracking-limited flag; each call can fail remotely.
 */
package ads.identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
    boolean setAdTrackingLimited(boolean enabled) throws RemoteException;

    String getAdvertisingId() throws RemoteException;

    boolean isAdTrackingLimited() throws RemoteException;
}
