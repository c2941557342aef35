/*
 * Supplies the possibly null native ad that NativeAdsFactoryLanguageTwo places in views, and
 * receives its load results.
 */
package com.example.film_meme

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdsFactoryListenerLanguageTwo {
    fun requestAdLanguageTwo(): NativeAd?
    fun notifyAdLoadedLanguageTwo(viewId: String)
    fun notifyOnLoadFailed(viewId: String)
    fun notifyOnLoading(viewId: String)
}
