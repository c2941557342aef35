// Stand-in for the Google Mobile Ads SDK. It serves no real ads.
package com.google.android.gms.ads;

/**
 * What an ad earned: an amount in micros of a currency, and how precise that amount is.
 */
public final class AdValue {

    /**
     * Unlike the SDK, this stub defines no named precision constants; NativeAdView passes 1 for
     * estimated.
     */
    private final int precisionType;
    private final String currencyCode;
    private final long valueMicros;

    public AdValue(int precisionType, String currencyCode, long valueMicros) {
        this.precisionType = precisionType;
        this.currencyCode = currencyCode;
        this.valueMicros = valueMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public int getPrecisionType() {
        return precisionType;
    }
}
