/*
 * Base for a binder client proxy: it builds request parcels headed by a fixed interface token,
 * sends them over the held binder, and returns the reply with any remote exception already
 * rethrown.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AdvertisingIdBase implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected AdvertisingIdBase(IBinder binder, String str) {
        this.binder = binder;
        this.descriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    /**
     * The caller writes its arguments after the token and then passes the parcel to transact,
     * which recycles it.
     */
    protected final Parcel obtainParcel() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.descriptor);
        return obtain;
    }

    /**
     * Sends synchronously (flags 0) and returns the reply, which the caller must recycle; data is
     * recycled on every path.
     */
    protected final Parcel transact(int code, Parcel data) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.binder.transact(code, data, obtain, 0);
            obtain.readException();
            return obtain;
        } catch (RuntimeException e) {
            obtain.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }
}
