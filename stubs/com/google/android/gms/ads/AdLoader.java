// Stand-in for the Google Mobile Ads SDK. It serves no real ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.regex.Pattern;

/**
 * Loads one plain native ad per request. The answer always comes later on the main thread.
 */
public final class AdLoader {

    private static final Pattern AD_UNIT_ID = Pattern.compile("ca-app-pub-\\d+/\\d+");

    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;
    private volatile boolean loading;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        nativeAdListener = builder.nativeAdListener;
        adListener = builder.adListener;
    }

    /** Starts a request; the listeners hear about it on the main thread, never in this call. */
    public void loadAd(AdRequest request) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(this::answer);
    }

    /** True from loadAd until its answer is delivered. */
    public boolean isLoading() {
        return loading;
    }

    private void answer() {
        loading = false;
        // Any id of this shape always gets an ad here and any other id fails at once; the real SDK
        // asks the ad server, so a well-formed id can still go unfilled.
        if (adUnitId != null && AD_UNIT_ID.matcher(adUnitId).matches()) {
            NativeAd ad = new NativeAd(adUnitId, adListener);
            if (nativeAdListener != null) {
                nativeAdListener.onNativeAdLoaded(ad);
            }
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        } else if (adListener != null) {
            adListener.onAdFailedToLoad(
                    new LoadAdError("\"" + adUnitId + "\" is not a valid ad unit id"));
        }
    }

    /** Collects the listeners and options for an AdLoader. */
    public static final class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        /** The stand-in needs no context, so it is not kept. */
        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /** Options are accepted but change nothing in the stand-in. */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
