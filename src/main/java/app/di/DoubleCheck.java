/*
 * Caches a provider's result: get() calls the delegate at most once, using double-checked locking
 * on volatile fields, then drops the delegate. of() never wraps a DoubleCheck again.
 */
package app.di;

import app.common.Checks;

import javax.inject.Provider;

public final class DoubleCheck implements Provider {
  /**
   * Sentinel distinct from null, so a null result is cached like any other.
   */
  private static final Object UNINITIALIZED = new Object();

  private volatile Provider provider;
  
  private volatile Object instance = UNINITIALIZED;

  private DoubleCheck(Provider provider) {
    this.provider = provider;
  }

  public static Provider of(Provider delegateProvider) {
    Checks.notNull(delegateProvider);
    if (delegateProvider instanceof DoubleCheck) {
      // Already caching; don't wrap it twice.
      return delegateProvider;
    }
    return new DoubleCheck(delegateProvider);
  }

  public static Object reentrantCheck(Object currentInstance, Object newInstance) {
    // Suppose the delegate re-entered get() on the same thread and stored X, and the outer call
    // then gets Y: instance is X and not Y, so this throws. Getting the same object twice passes.
    boolean isReentrant = currentInstance != UNINITIALIZED && currentInstance != newInstance;
    if (isReentrant) {
      throw new IllegalStateException(
          "Scoped provider was invoked recursively returning "
              + "different results: "
              + currentInstance
              + " & "
              + newInstance
              + ". This is likely due to a circular dependency.");
    }
    return newInstance;
  }

  @Override
  public Object get() {
    Object result = instance;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = instance;
        if (result == UNINITIALIZED) {
          result = provider.get();
          instance = reentrantCheck(instance, result);
          provider = null;
        }
      }
    }
    return result;
  }
}
