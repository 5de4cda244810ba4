// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback (obfuscated name kept, as the code
// uses it): callbacks do nothing until overridden.
package c1;

public abstract class b_2 {
    public void a(P0.l_2 loadAdError) {
    }

    public void b(Object interstitialAd) {
    }
}
