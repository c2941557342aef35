/*
 * Supplies a possibly null native ad for the first intro views and receives per-viewId load-state
 * reports.
 */
package com.example.film_meme

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdsFactoryListenerIntroOne {
    fun requestAdIntroOne(): NativeAd?
    fun notifyAdLoadedIntroOne(viewId: String)
    fun notifyOnLoadFailed(viewId: String)
    fun notifyOnLoading(viewId: String)
}
