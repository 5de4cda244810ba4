/*
 * Checks that DoubleCheck.of makes the factory run once and every later get return the same
 * object, and that wrapping an already wrapped provider returns it unchanged.
 */
package app.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.inject.Provider;

import org.junit.Test;

public class DoubleCheckTest {
    @Test
    public void providerRunsOnceAndItsResultIsCached() {
        int[] calls = {0};
        Provider cached = DoubleCheck.of(() -> {
            calls[0]++;
            return new Object();
        });

        Object first = cached.get();

        assertSame(first, cached.get());
        assertEquals(1, calls[0]);
        assertSame(cached, DoubleCheck.of(cached));
    }
}
