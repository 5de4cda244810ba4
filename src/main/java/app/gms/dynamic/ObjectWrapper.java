/*
 * Binder interface for the com.google.android.gms.dynamic.IObjectWrapper descriptor.
 * Stub.asInterface returns null for a null binder, and the local object when queryLocalInterface
 * yields an ObjectWrapper. Otherwise it wraps the binder in F1.d_2.
 */
package app.gms.dynamic;

import android.os.IBinder;
import android.os.IInterface;

public interface ObjectWrapper extends IInterface {
    public static abstract class Stub extends M1.b_2 implements ObjectWrapper{
        public Stub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static ObjectWrapper asInterface(IBinder paramIBinder) {
            if (paramIBinder == null) {
                return null;
            }
            IInterface iInterface = paramIBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (iInterface instanceof ObjectWrapper)
                return (ObjectWrapper) iInterface;
            return new F1.d_2(paramIBinder);
        }
    }
}
