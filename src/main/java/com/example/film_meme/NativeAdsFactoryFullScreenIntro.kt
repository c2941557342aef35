/*
 * Supplies Flutter with full-screen intro ad views keyed by a string id instead of Flutter's own
 * integer view id. assignViewIdAndLoad builds a view, stores it in mapView, asks the listener for
 * an ad and reports success or failure by id. create later finds that view through the "viewId"
 * creation argument, so assignViewIdAndLoad must run for an id before Flutter creates the view.
 */
package com.example.film_meme

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeAdsFactoryFullScreenIntro(
    private val context: Context,
    private val listener: NativeAdsFactoryListenerFullScreenIntro
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    private val mapView = HashMap<String, NativeAdsViewFullScreenIntro>()

    fun removeAd(viewId: String) {
        mapView.remove(viewId)
    }

    /**
     * Calling this again with the same id replaces the stored view, and the view stays stored even
     * when loading fails.
     */
    fun assignViewIdAndLoad(viewId: String, height: Double) {
        val nativeAdView = NativeAdsViewFullScreenIntro(viewId, context, height)
        mapView[viewId] = nativeAdView
        val nativeAd = listener.requestAdFullScreenIntro()
        if (nativeAd != null) {
            nativeAdView.setAds(nativeAd)
            listener.notifyAdLoadedFullScreenIntro(viewId)
        } else {
            listener.notifyOnLoadFailed(viewId)
        }
    }

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val creationParams = args as? Map<*, *>
            ?: throw IllegalArgumentException("Invalid arguments")
        val viewIdFlutter = creationParams["viewId"] as? String
            ?: throw IllegalArgumentException("viewId is missing in arguments")
        val nativeAdView = mapView[viewIdFlutter]
            ?: throw IllegalArgumentException("View not found for viewId: $viewIdFlutter")
        // A new ad is requested again here and passed to setAds even if it is null.
        nativeAdView.setAds(listener.requestAdFullScreenIntro())
        return nativeAdView
    }
}
