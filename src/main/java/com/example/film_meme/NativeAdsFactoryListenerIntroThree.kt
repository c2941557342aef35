/*
 * Supplies a possibly null native ad for the third intro views and receives per-viewId load-state
 * reports.
 */
package com.example.film_meme

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdsFactoryListenerIntroThree {
    fun requestAdIntroThree(): NativeAd?
    fun notifyAdLoadedIntroThree(viewId: String)
    fun notifyOnLoadFailed(viewId: String)
    fun notifyOnLoading(viewId: String)
}
