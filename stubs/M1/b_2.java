// Stand-in for the Play services binder Stub base (obfuscated name kept, as the code uses it; no
// registry serves it): a local Binder that answers queryLocalInterface with itself.
package M1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class b_2 extends Binder implements IInterface {
    protected b_2(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
