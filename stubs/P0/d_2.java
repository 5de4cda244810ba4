// Stand-in for Google Mobile Ads' AdListener (obfuscated name kept, as the code uses it): every
// callback does nothing until overridden.
package P0;

public abstract class d_2 {
    public void H() {
    }

    public void e(l_2 loadAdError) {
    }

    public void i() {
    }

    public void o() {
    }
}
