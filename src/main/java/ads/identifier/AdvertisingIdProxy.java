/*
 * Client proxy for the advertising-id binder service: each method gets a token-headed parcel,
 * sends one transaction code, reads a single reply value, and recycles the reply.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends AdvertisingIdBase implements AdvertisingIdService {
    AdvertisingIdProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    /**
     * Uses transaction code 2 and returns the boolean the service writes in its reply.
     */
    @Override
    public final boolean setAdTrackingLimited(boolean enabled) throws RemoteException {
        Parcel obtainParcel = obtainParcel();
        ParcelCodec.writeBoolean(obtainParcel, true);
        Parcel transact = transact(2, obtainParcel);
        boolean b = ParcelCodec.readBoolean(transact);
        transact.recycle();
        return b;
    }

    /**
     * Transaction code 1 carries no arguments, and the reply holds the id as a string.
     */
    @Override
    public final String getAdvertisingId() throws RemoteException {
        Parcel transact = transact(1, obtainParcel());
        String readString = transact.readString();
        transact.recycle();
        return readString;
    }

    /**
     * Transaction code 6 carries no arguments, and its reply is read back as a boolean through
     * ParcelCodec.
     */
    @Override
    public final boolean isAdTrackingLimited() throws RemoteException {
        Parcel transact = transact(6, obtainParcel());
        boolean b = ParcelCodec.readBoolean(transact);
        transact.recycle();
        return b;
    }
}
