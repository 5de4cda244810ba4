/*
 * Loads an adaptive anchored banner into a given container, replacing whatever the container held.
 * Each public method initializes the Mobile Ads SDK, puts a fresh AdView in the container, sets
 * its unit id and hands off to requestAd. requestAd sizes the banner to the screen width and
 * chooses a plain or a collapsible request built by AdBannerFactory.
 */
package app.ui;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Loads banner ads into a container layout.
 */
public class AdBannerLoader {

    /**
     * Converts the screen width from pixels to dp, which the adaptive size expects; for example,
     * 1080 px at density 3.0 gives 360.
     */
    private AdSize buildAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        int adWidth = (int) (outMetrics.widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * The size is set before loadAd. A null flag makes a plain banner request; TRUE or FALSE is
     * passed through to the collapsible request.
     */
    private void requestAd(Activity activity, AdView adView, Boolean collapsible) {
        AdBannerFactory factory = new AdBannerFactory();
        adView.setAdSize(buildAdSize(activity));
        AdRequest adRequest = collapsible == null
            ? factory.createBannerAd(activity)
            : factory.createCollapsibleBannerAd(activity, collapsible.booleanValue());
        adView.loadAd(adRequest);
    }

    public void loadBanner(final Activity activity, LinearLayout container) {
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Clearing first means repeated calls leave exactly one banner in the container.
        container.removeAllViews();
        AdView adView = new AdView(activity);
        container.addView(adView);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        requestAd(activity, adView, null);
    }

    /**
     * Same steps as loadBanner, but requests a collapsible banner with the flag false.
     */
    public void loadNonPersonalizedBanner(final Activity activity, LinearLayout container) {
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        container.removeAllViews();
        AdView adView = new AdView(activity);
        container.addView(adView);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        requestAd(activity, adView, Boolean.FALSE);
    }

    /**
     * Same steps again, with the collapsible flag true.
     */
    public void loadPersonalizedBanner(final Activity activity, LinearLayout container) {
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        container.removeAllViews();
        AdView adView = new AdView(activity);
        container.addView(adView);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        requestAd(activity, adView, Boolean.TRUE);
    }
}
