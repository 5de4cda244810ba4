package imaging;

/**
 * How a load uses ImageLoader's memory cache: NO_CACHE skips looking there, NO_STORE keeps the
 * result out of it.
 */
public enum CachePolicy {
    NO_CACHE, NO_STORE
}
