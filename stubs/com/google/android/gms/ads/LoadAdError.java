// Stand-in for the Google Mobile Ads SDK. It serves no real ads.
package com.google.android.gms.ads;

/**
 * Says why an ad request failed.
 */
public final class LoadAdError {

    /**
     * Unlike the SDK's error, this one carries a message only, with no code.
     */
    private final String message;

    LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LoadAdError: " + message;
    }
}
