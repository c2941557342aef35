// Stand-in for the Google Mobile Ads SDK. It serves no real ads.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * A loaded native ad with plain assets made from its ad unit id.
 */
public final class NativeAd {

    private static final int ICON_COLOR = 0xFF4285F4;

    private final String headline;
    private final String body;
    private final String callToAction;
    /**
     * This icon is never null; the SDK's getIcon can return null when the ad has none.
     */
    private final Image icon = new Image(new ColorDrawable(ICON_COLOR));
    private final MediaContent mediaContent = new MediaContent();
    private final ResponseInfo responseInfo = new ResponseInfo();
    /** The loader's listener, told about clicks; may be null. */
    private final AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    /** Whether the ad was bound to a view yet: only its first impression is paid. */
    private boolean impressionRecorded;

    /** Made by AdLoader when a request succeeds. */
    public NativeAd(String adUnitId, AdListener adListener) {
        // Assets are built from the id here; the SDK's come from the ad server's response, and its
        // NativeAd is abstract with no public constructor.
        headline = "Test ad " + adUnitId;
        body = "Body of test ad " + adUnitId;
        callToAction = "Open " + adUnitId;
        this.adListener = adListener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public Image getIcon() {
        return icon;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    AdListener getAdListener() {
        return adListener;
    }

    OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    /** Counts an impression; true only for the ad's first one. */
    boolean recordImpression() {
        boolean first = !impressionRecorded;
        impressionRecorded = true;
        return first;
    }

    /** An image asset of the ad. */
    public static final class Image {
        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }

    /** Hears each native ad that a loader delivers. */
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
