/*
 * Supplies a possibly null native ad for full-screen intro views and receives per-viewId
 * load-state reports.
 */
package com.example.film_meme

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdsFactoryListenerFullScreenIntro {
    fun requestAdFullScreenIntro(): NativeAd?
    fun notifyAdLoadedFullScreenIntro(viewId: String)
    fun notifyOnLoadFailed(viewId: String)
    fun notifyOnLoading(viewId: String)
}
