/*
 * Checks that SynchronizedPool.acquire returns the object last released and returns null once the
 * pool is empty again.
 */
package app.pool;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SynchronizedPoolTest {
    @Test
    public void acquireHandsBackWhatWasReleased() {
        SynchronizedPool pool = new SynchronizedPool(2);
        Object item = new Object();

        pool.release(item);

        assertSame(item, pool.acquire());
        assertNull(pool.acquire());
    }
}
