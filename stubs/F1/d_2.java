// Stand-in for the Play services IObjectWrapper proxy (obfuscated name kept, as the code uses it;
// no registry serves it): wraps a remote binder.
package F1;

import android.os.IBinder;

import app.gms.dynamic.ObjectWrapper;

public class d_2 implements ObjectWrapper {
    private final IBinder remote;

    public d_2(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
