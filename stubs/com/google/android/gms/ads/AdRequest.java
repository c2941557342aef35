// Stand-in for the Google Mobile Ads SDK. It serves no real ads.
package com.google.android.gms.ads;

/**
 * An ad request. The stand-in's requests carry nothing.
 */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
