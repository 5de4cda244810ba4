/*
 * Static helpers that either read values and flags straight from an AdSize, or build a new AdSize
 * and set its inline or adaptive flags before returning it.
 */
package app.ads;

public abstract class AdSizeUtils {

    public static int getAdWidth(AdSize size) {
        return size.getAdWidth();
    }

    public static int getAdHeight(AdSize size) {
        return size.getAdHeight();
    }

    public static AdSize createAdSize(int w, int h, String name) {
        return new AdSize(w, h, name);
    }

    /**
     * The max height is used twice: once as the constructor height and once as the inline max
     * height.
     */
    public static AdSize createInlineAdSize(int maxWidth, int maxHeightDp) {
        AdSize size = new AdSize(maxWidth, maxHeightDp);
        size.setInline(true);
        size.setInlineMaxHeight(maxHeightDp);
        return size;
    }

    /**
     * The height h goes both to the constructor and to setAdaptiveHeight, so the two stay equal.
     */
    public static AdSize createAdaptiveAdSize(int w, int h) {
        AdSize size = new AdSize(w, h);
        size.setAdaptive(true);
        size.setAdaptiveHeight(h);
        return size;
    }

    public static boolean isFluid(AdSize size) {
        return size.isFluid();
    }

    public static boolean isFullWidth(AdSize size) {
        return size.isFullWidth();
    }

    public static boolean isAnchored(AdSize size) {
        return size.isAnchored();
    }

}
