/*
 * Marker subtype of javax.inject.Provider that declares no methods of its own.
 */
package app.di;

import javax.inject.Provider;

public interface ScopedProvider extends Provider {
}
