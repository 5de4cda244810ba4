/*
 * Runs ad setup for a screen. execute posts one job to the handler that initializes the SDK, loads
 * an optional banner into the given AdView and, only when the stored app_starts count is non-zero,
 * loads an interstitial. The loaded interstitial is kept in a field that showInterstitialIfReady
 * reads, so that method shows nothing until loading has finished, and closing the shown ad
 * finishes the activity. adsEnabled is switched by disableAds, enableAds and the message callback
 * that enableAds hands to PromoConfigFetcher.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import app.common.AdInitializer;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import gmin.app.reservations.ts.free.R;

/**
 * An <code>AsyncTask</code> that loads the banner and conditionally prepares an interstitial ad.
 */
public class InterstitialAdTask extends AsyncTask {

    Activity activity;
    Handler handler;
    private AdView adView;
    private InterstitialAd interstitialAd;
    LinearLayout topLayout = null;
    LinearLayout bottomLayout = null;
    final String adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    /**
     * Reads arg1 as a switch: 0 turns adsEnabled off, 1 turns it on and any other value leaves it
     * unchanged. It returns false in every case, so the Handler's own handleMessage also receives
     * the message.
     */
    Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message m) {
            if(m == null) return false;

            if(m.arg1 == 0) {
                adsEnabled = false;
            }
            else if(m.arg1 == 1) {
                adsEnabled = true;
            }
            return false;
        }
    };

    private boolean running = false;
    private boolean adsEnabled = true;

    /**
     * Use this form when a banner should be loaded as well as the interstitial.
     */
    public InterstitialAdTask(Activity activity, Handler handler, AdView adView) {

        this.activity = activity;
        this.adView = adView;
        this.interstitialAd = null;
        this.handler = handler;
        topLayout = (LinearLayout) activity.findViewById(R.id.splash_top_layout);
        bottomLayout = (LinearLayout) activity.findViewById(R.id.splash_bottom_layout);
    }

    /**
     * Without an AdView, only the interstitial load is attempted.
     */
    public InterstitialAdTask(Activity activity, Handler handler) {

        this.activity = activity;
        this.adView = null;
        this.interstitialAd = null;
        this.handler = handler;
        topLayout = (LinearLayout) activity.findViewById(R.id.splash_top_layout);
        bottomLayout = (LinearLayout) activity.findViewById(R.id.splash_bottom_layout);
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * The background thread only posts one Runnable, so all SDK calls and view work run on the
     * handler's thread. The returned 1 does not reflect whether any ad loaded.
     */
    @Override
    protected Integer doInBackground(Object... params) {

        handler.post(new Runnable() {
            public void run() {

                MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });

                AdBannerFactory factory = new AdBannerFactory();
                AdInitializer.initialize(activity);

                // The banner loads only when an AdView was given and the factory returned a
                // request.
                if (adView != null) {
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                        }

                        @Override
                        protected void finalize() throws Throwable {
                            super.finalize();
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                        }
                    });
                    AdRequest adRequest = factory.createBannerAd(activity);
                    if(adRequest != null) {
                        adView.loadAd(adRequest);
                    }
                }

                try {
                    // The interstitial reuses the same request builder as the banner.
                    AdRequest adRequest = factory.createBannerAd(activity);
                    long appStarts;

                    // app_starts is read as a long from the preferences named after the package,
                    // defaulting to 0, so with no stored count no interstitial is requested. Any
                    // exception in this block is caught and leaves interstitialAd as it was.
                    SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                    appStarts = prefs.getLong(activity.getString(R.string.app_starts), 0);
                    if(adRequest != null && appStarts != 0) {
                        InterstitialAd.load(
                            activity,
                            adUnitId,
                            adRequest, new InterstitialAdLoadCallback() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError loadAdError) {
                                    // A failed load leaves no ad, so showInterstitialIfReady then
                                    // returns 1.
                                    interstitialAd = null;
                                }

                                @Override
                                public void onAdLoaded(InterstitialAd o) {
                                    onLoaded(o);
                                }

                                // Stores the ad and registers its callbacks before anything can
                                // show it.
                                public void onLoaded(InterstitialAd ad) {
                                    interstitialAd = ad;

                                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        }

                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            // After the user closes the ad, the activity is
                                            // finished 600 ms later through the handler.
                                            if (activity != null) {
                                                try {
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            activity.finish();
                                                        }
                                                    }, 600);
                                                } catch (Exception ex1) {
                                                }
                                            }
                                        }

                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            // Cleared once shown, so a loaded ad is shown at most
                                            // once and a later call returns 1.
                                            interstitialAd = null;
                                        }
                                    });
                                }
                            });
                    }

                } catch (Exception ex) {
                }
            }
        });

        return 1;
    }

    /**
     * Returns 0 after calling show. Returns 1 when no ad is loaded, the activity is null,
     * app_starts is 0 or reading it throws. Calling it again before the ad has shown re-checks
     * app_starts each time.
     */
    public int showInterstitialIfReady() {
        long appStarts;

        if(interstitialAd != null && activity != null) {

            try {
                SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                appStarts = prefs.getLong(activity.getString(R.string.app_starts), 0);

                if (appStarts != 0) {
                    interstitialAd.show(activity);
                    return 0;
                }
            } catch (Exception ex) {}
        }
        return 1;
    }

    public void disableAds() {
        adsEnabled = false;
    }

    /**
     * Turns ads on, then asks PromoConfigFetcher for its config; a reply through messageCallback
     * with arg1 0 turns them off again.
     */
    public void enableAds() {
        adsEnabled = true;
        new PromoConfigFetcher().fetchConfig(activity, messageCallback);
    }
}
