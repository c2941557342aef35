/*
 * Serves Flutter platform views for native ads from views built ahead of time and keyed by a
 * string id. assignViewIdAndLoad must run first: it stores the view, fetches an ad from the
 * listener, and reports success or failure. create later finds that view through the "viewId"
 * creation argument.
 */
package com.example.film_meme

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeAdsFactoryLanguageTwo(private val context: Context, private val listener: NativeAdsFactoryListenerLanguageTwo)
    : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    private val mapView = HashMap<String, NativeAdsViewLanguageOne>()

    fun removeAd(viewId: String) {
        mapView.remove(viewId)
    }

    fun assignViewIdAndLoad(viewId: String, height: Double) {
        val newView = NativeAdsViewLanguageOne(viewId, context, height)
        // A repeated viewId replaces the view stored earlier.
        mapView[viewId]  = newView
        val ad = listener.requestAdLanguageTwo()
        if (ad != null) {
            newView.setAds(ad)
            listener.notifyAdLoadedLanguageTwo(viewId)
        } else {
            listener.notifyOnLoadFailed(viewId)
        }
    }

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val creationParams = args as? Map<*, *> ?: throw IllegalArgumentException("Invalid arguments")
        val viewIdArg = creationParams["viewId"] as? String ?: throw IllegalArgumentException("viewId is missing in arguments")
        // Throws unless assignViewIdAndLoad stored this key and removeAd has not dropped it.
        val view = mapView[viewIdArg] ?: throw IllegalArgumentException("View not found for viewId: $viewIdArg")
        view.setAds(listener.requestAdLanguageTwo())
        return view
    }
}
