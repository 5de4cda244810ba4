package app.common;

public final class Checks {
    /**
     * Returns the reference unchanged; a null reference throws NullPointerException.
     */
    public static <T> T notNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
