// Stand-in for Google Mobile Ads' FullScreenContentCallback (obfuscated name kept, as the code
// uses it): every callback does nothing until overridden.
package P0;

public abstract class k_2 {
    public void b() {
    }

    public void c(b_2 adError) {
    }

    public void e() {
    }
}
