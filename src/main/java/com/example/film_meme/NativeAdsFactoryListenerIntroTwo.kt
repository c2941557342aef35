/*
 * Supplies a possibly null native ad for the second intro views and receives per-viewId load-state
 * reports.
 */
package com.example.film_meme

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdsFactoryListenerIntroTwo {
    fun requestAdIntroTwo(): NativeAd?
    fun notifyAdLoadedIntroTwo(viewId: String)
    fun notifyOnLoadFailed(viewId: String)
    fun notifyOnLoading(viewId: String)
}
