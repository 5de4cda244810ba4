package app.pool;

import F.e_2;

/**
 * Pool whose two inherited operations run one at a time under a private lock.
 */
public class SynchronizedPool extends e_2 {

    private final Object lock = new Object();

    public SynchronizedPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public boolean a(Object instance) {
        synchronized (lock) {
            return super.a(instance);
        }
    }

    @Override
    public Object b() {
        synchronized (lock) {
            return super.b();
        }
    }
}
