// Stand-in for the Google Mobile Ads SDK. It serves no real ads.
package com.google.android.gms.ads;

/**
 * Hears what an ad earned.
 */
public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
