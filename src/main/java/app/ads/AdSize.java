package app.ads;

/**
 * Ad size in dp with an optional name and the inline, adaptive, fluid and full-width kinds.
 * A width of -1 means full width, -3 with height -4 means fluid.
 */
public class AdSize {
    private final int width;
    private final int height;
    private final String name;
    private boolean inline;
    private int inlineMaxHeight;
    private boolean adaptive;
    private int adaptiveHeight;

    public AdSize(int width, int height) {
        this(width, height, width + "x" + height);
    }

    public AdSize(int width, int height, String name) {
        this.width = width;
        this.height = height;
        this.name = name;
    }

    public int getAdWidth() {
        return width;
    }

    public int getAdHeight() {
        return height;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }

    public void setInlineMaxHeight(int inlineMaxHeight) {
        this.inlineMaxHeight = inlineMaxHeight;
    }

    public void setAdaptive(boolean adaptive) {
        this.adaptive = adaptive;
    }

    public void setAdaptiveHeight(int adaptiveHeight) {
        this.adaptiveHeight = adaptiveHeight;
    }

    public boolean isFluid() {
        return width == -3 && height == -4;
    }

    public boolean isFullWidth() {
        return width == -1;
    }

    /** Adaptive banners that are not inline are anchored to the screen edge. */
    public boolean isAnchored() {
        return adaptive && !inline;
    }
}
