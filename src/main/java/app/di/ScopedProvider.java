package app.di;

import Z3.a_2;

/**
 * Marker interface that adds nothing to the provider type it extends.
 */
public interface ScopedProvider extends a_2 {
}
