/*
 * Supplies Flutter with IntroOne ad views that are looked up by a string id passed in the creation
 * arguments, not by Flutter's integer id. assignViewIdAndLoad creates and stores the view, asks
 * the listener for an ad and reports loaded or failed for that id. Flutter's later create call
 * depends on that step: an id that is absent from mapView makes it throw.
 */
package com.example.film_meme

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeAdsFactoryIntroOne(
    private val context: Context,
    private val listener: NativeAdsFactoryListenerIntroOne
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    private val mapView = HashMap<String, NativeAdsViewIntroOne>()

    fun removeAd(viewId: String) {
        mapView.remove(viewId)
    }

    /**
     * A repeated id overwrites the earlier view, and a failed load still leaves the view in
     * mapView.
     */
    fun assignViewIdAndLoad(viewId: String, height: Double) {
        val nativeAdView = NativeAdsViewIntroOne(viewId, context, height)
        mapView[viewId] = nativeAdView
        val nativeAd = listener.requestAdIntroOne()
        if (nativeAd != null) {
            nativeAdView.setAds(nativeAd)
            listener.notifyAdLoadedIntroOne(viewId)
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
        // create asks for an ad again, so the view gets whatever the listener returns now,
        // possibly null.
        nativeAdView.setAds(listener.requestAdIntroOne())
        return nativeAdView
    }
}
