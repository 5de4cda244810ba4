// Stand-in for Google Mobile Ads' AdSize (obfuscated name kept, as the code uses it): a width and a
// height in dp.
package P0;

import android.content.Context;

public class h_2 {
    private final int width;
    private final int height;

    public h_2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Anchored adaptive banner size for the given width; the stand-in uses the standard banner height. */
    public static h_2 a(Context context, int width) {
        return new h_2(width, 50);
    }
}
