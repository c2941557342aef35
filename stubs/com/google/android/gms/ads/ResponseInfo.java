// Stand-in for the Google Mobile Ads SDK. It serves no real ads.
package com.google.android.gms.ads;

/**
 * Tells where a loaded ad came from. In the stand-in that is always the same source.
 */
public final class ResponseInfo {

    private final AdapterResponseInfo loadedAdapterResponseInfo =
            new AdapterResponseInfo("Stand-in ad source");

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }
}
