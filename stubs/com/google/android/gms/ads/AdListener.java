// Stand-in for the Google Mobile Ads SDK. It serves no real ads.
package com.google.android.gms.ads;

/**
 * Hears how an ad request went and when the ad is clicked. Every method does nothing by default.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdClicked() {
    }

    public void onAdLoaded() {
    }
}
