/*
 * SimplePool whose acquire and release both lock one private object, so threads sharing the pool
 * never run them at the same time; capacity handling stays with SimplePool.
 */
package app.pool;

import androidx.core.util.Pools;

public class SynchronizedPool extends Pools.SimplePool<Object> {

    private final Object lock = new Object();

    public SynchronizedPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public boolean release(Object instance) {
        synchronized (lock) {
            return super.release(instance);
        }
    }

    @Override
    public Object acquire() {
        synchronized (lock) {
            return super.acquire();
        }
    }
}
