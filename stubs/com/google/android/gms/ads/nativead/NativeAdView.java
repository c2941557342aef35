// Stand-in for the Google Mobile Ads SDK. It serves no real ads.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;

/**
 * Frames a native ad's asset views. Giving it an ad counts an impression and makes the assets
 * clickable; an ad's first impression reports its paid event.
 */
public class NativeAdView extends FrameLayout {

    /** Precision type reported with the stand-in's paid events: an estimated value. */
    private static final int PRECISION_ESTIMATED = 1;
    private static final long PAID_VALUE_MICROS = 1000;

    private MediaView mediaView;
    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private View iconView;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public View getIconView() {
        return iconView;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    /**
     * Counts an impression: each asset view set so far reports clicks to the ad's loader
     * listener, and on the ad's first impression its paid-event listener hears one value.
     */
    public void setNativeAd(NativeAd ad) {
        if (ad == null) {
            return;
        }
        View.OnClickListener click = v -> {
            AdListener listener = ad.getAdListener();
            if (listener != null) {
                listener.onAdClicked();
            }
        };
        for (View view : new View[] {mediaView, headlineView, bodyView, callToActionView, iconView}) {
            if (view != null) {
                // A click only tells the listener here; the SDK also opens the ad's destination.
                view.setOnClickListener(click);
            }
        }
        OnPaidEventListener paid = ad.getOnPaidEventListener();
        // The SDK counts an impression once the ad shows on screen and pays what it earned; this
        // stub counts one at binding and always pays 1000 micros in USD.
        if (ad.recordImpression() && paid != null) {
            paid.onPaidEvent(new AdValue(PRECISION_ESTIMATED, "USD", PAID_VALUE_MICROS));
        }
    }
}
