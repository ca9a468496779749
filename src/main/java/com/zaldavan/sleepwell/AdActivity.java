/*
 * Provides ad helpers for the activities that extend it: a banner that is built, loaded and added
 * to a layout the caller supplies, and an interstitial that is loaded ahead of time and shown
 * later once it is ready. Both builders create their ad views from the context field, so
 * setContext must run before loadBanner or loadInterstitial. Ad events are only logged, and
 * describeAdError turns failure codes into short text for the log.
 */
package com.zaldavan.sleepwell;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class AdActivity extends Activity {
    /**
     * Replaced by each loadInterstitial call and null until the first one, which is why
     * showInterstitial checks for null.
     */
    public InterstitialAd interstitialAd;
    public AdView adView;
    public String logTag = "AdsActivity";
    /**
     * Set by setContext; both load methods pass it to the ad view constructors, so it must not be
     * null when they run.
     */
    public Context context;

    /**
     * Maps the four listed request error codes to text for the log; any other code yields an empty
     * description.
     */
    private String describeAdError(int error) {
        String errorDescription = "";
        switch (error) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorDescription = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorDescription = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorDescription = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorDescription = "No fill";
                break;
        }
        return errorDescription;
    }

    public void setContext(Activity activity) {
        this.context = activity;
    }

    public void loadBanner(LinearLayout adHolder) {
        // Initialize the Mobile Ads SDK.

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        this.adView = new AdView(this.context);
        this.adView.setAdSize(AdSize.SMART_BANNER);
        this.adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        // The listener only logs each event, so nothing in the activity reacts to a failed load.
        this.adView.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                Log.d(AdActivity.this.logTag, "onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(int errorcode) {
                Log.d(AdActivity.this.logTag, "onAdFailedToLoad: " + AdActivity.this.describeAdError(errorcode));
            }

            @Override
            public void onAdLeftApplication() {
                Log.d(AdActivity.this.logTag, "onAdLeftApplication");
            }

            @Override
            public void onAdOpened() {
                Log.d(AdActivity.this.logTag, "onAdOpened");
            }

            @Override
            public void onAdLoaded() {
                Log.d(AdActivity.this.logTag, "onAdLoaded");
            }
        });

        // Create an ad request.
        AdRequest request = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        adView.loadAd(request);

        // Each call adds one more banner to adHolder, so call it once per layout.
        adHolder.addView(adView);
    }

    /**
     * Creates a new interstitial and starts loading it without showing it, so callers load one in
     * advance and call showInterstitial later.
     */
    public void loadInterstitial() {
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        // Create an InterstitialAd object.
        this.interstitialAd = new InterstitialAd(this.context);

        // Set the ad unit ID.
        this.interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

        // Create an ad request.
        AdRequest request = new AdRequest.Builder().build();

        // Load the interstitial ad.
        this.interstitialAd.loadAd(request);
    }

    /**
     * Shows nothing when no interstitial was ever loaded or the current one is still loading, so a
     * call before any load has finished is a no-op.
     */
    public void showInterstitial() {
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        }
    }
}
