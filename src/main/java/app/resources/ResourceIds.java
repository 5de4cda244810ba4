package app.resources;

/**
 * Fixed resource ids, assigned once in the static initializer and never changed afterwards.
 */
public abstract class ResourceIds {
    public static final int firstResId;
    public static final int secondResId;
    public static final int thirdResId;

    static {
        firstResId = 2131296746;
        secondResId = 2131297332;
        thirdResId = 2131297494;
    }
}
