/*
 * Supplies a possibly null native ad for the first language views and receives per-viewId
 * load-state reports.
 */
package com.example.film_meme

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdsFactoryListenerLanguageOne {
    fun requestAdLanguageOne(): NativeAd?
    fun notifyAdLoadedLanguageOne(viewId: String)
    fun notifyOnLoadFailed(viewId: String)
    fun notifyOnLoading(viewId: String)
}
