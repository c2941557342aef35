// Stand-in for the Google Mobile Ads SDK. It serves no real ads.
package com.google.android.gms.ads;

/**
 * Names the ad source that filled a request.
 */
public final class AdapterResponseInfo {

    private final String adSourceName;

    AdapterResponseInfo(String adSourceName) {
        this.adSourceName = adSourceName;
    }

    public String getAdSourceName() {
        return adSourceName;
    }
}
