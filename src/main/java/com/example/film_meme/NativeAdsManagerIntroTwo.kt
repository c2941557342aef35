/*
 * Connects Flutter widgets to native ads loaded through AdLoader: a shared MethodChannel takes the
 * ad unit id and per-view load or dispose requests, and each view id gets its own channel for
 * status callbacks. A first request for a view id runs a load on an IO coroutine that suspends
 * until the ad arrives or fails, stores the ad by view id, then asks the factory on the main
 * thread to assign the view. Status calls to Flutter are run on the UI thread, and paid events go
 * back on the shared channel. initIntroTwo must run first, and "loadAds" must arrive before any
 * load, since both set lateinit fields.
 */
package com.example.film_meme

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Implements the listener interface itself, but the factory it builds receives the listener passed
 * to initIntroTwo instead.
 */
class NativeAdsManagerIntroTwo(private val context: Activity) : NativeAdsFactoryListenerIntroTwo {
    private lateinit var mainChannelIntroTwo: MethodChannel
    /**
     * Keyed by view id.
     */
    private val mapAdsIntroTwo = ConcurrentHashMap<String, NativeAd>() // Quản lý Native Ads
    /**
     * Holds one "adsNativeIntroTwo_<viewId>" channel per view, and a key here marks the view as
     * already requested.
     */
    private val mapChannelIntroTwo = ConcurrentHashMap<String, MethodChannel>()
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    private lateinit var nativeAdsFactoryIntroTwo: NativeAdsFactoryIntroTwo
    private lateinit var idAdsNative: String

    fun initIntroTwo(flutterEngine: FlutterEngine, listener: NativeAdsFactoryListenerIntroTwo) {
        // Setup MethodChannel to listen for requests from Flutter
        mainChannelIntroTwo = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "native_intro_two_method"
        )
        mainChannelIntroTwo.setMethodCallHandler { call, _ ->
            when (call.method) {
                "loadAds" -> {
                    // A call without "nativeId" leaves the stored id as it was.
                    idAdsNative = call.argument<String>("nativeId") ?: return@setMethodCallHandler
                }

                "disposed" -> {
                    val viewId = call.argument<String>("viewId") ?: return@setMethodCallHandler

                    // Removing the channel makes a later request for this view id start a fresh
                    // load, and the clear below drops every view's stored ad, not only this one.
                    mapChannelIntroTwo.remove(viewId)
                    nativeAdsFactoryIntroTwo.removeAd(viewId)
                    mapAdsIntroTwo.clear()
                    nativeAdsFactoryIntroTwo.removeAd(viewId)
                }

                "assignViewIdAndLoad" -> {
                    val viewId = call.argument<String>("viewId") ?: return@setMethodCallHandler
                    val height = call.argument<Double>("height") ?: return@setMethodCallHandler
                    // The channel is stored after the load coroutine is launched, so it exists
                    // before the load finishes and nativeAdLoaded for this view can reach it.
                    if (!mapChannelIntroTwo.containsKey(viewId)) {
                        loadAdsIntroTwo(viewId, height)
                        mapChannelIntroTwo[viewId] = MethodChannel(
                            flutterEngine.dartExecutor.binaryMessenger,
                            "adsNativeIntroTwo_$viewId"
                        )
                    } else {
                        // A repeat request for a known view shows loading on every view and
                        // re-assigns from stored ads without a new network load.
                        for (key in mapChannelIntroTwo.keys) {
                            context.runOnUiThread {
                                notifyOnLoading(key)
                            }
                        }
                        nativeAdsFactoryIntroTwo.assignViewIdAndLoad(viewId, height)
                    }
                }
            }
        }

        // The factory receives the caller's listener rather than this manager.
        nativeAdsFactoryIntroTwo = NativeAdsFactoryIntroTwo(context, listener)
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "native_factory_intro_two",
            nativeAdsFactoryIntroTwo
        )
    }

    override fun requestAdIntroTwo(): NativeAd? {
        // Returns whichever stored ad map iteration yields first, not one tied to a particular
        // view.
        return mapAdsIntroTwo.values.firstOrNull()
    }

    override fun notifyAdLoadedIntroTwo(viewId: String) {
        // Ensure this method call is on the main UI thread
        Handler(Looper.getMainLooper()).post {
            mapChannelIntroTwo[viewId]?.invokeMethod("nativeAdLoaded", viewId)
        }
    }


    /**
     * Callers here wrap this in runOnUiThread, since unlike notifyAdLoadedIntroTwo it does not
     * post itself.
     */
    override fun notifyOnLoading(viewId: String) {
        mapChannelIntroTwo[viewId]?.invokeMethod("onLoading", viewId)
    }

    override fun notifyOnLoadFailed(viewId: String) {
        mapChannelIntroTwo[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    private fun loadAdsIntroTwo(viewId: String, height: Double) {
        scope.launch {
            for (key in mapChannelIntroTwo.keys) {
                context.runOnUiThread {
                    notifyOnLoading(key)
                }
            }

            // Suspends until the AdLoader callbacks resume with an ad or with null.
            val ad = loadAds(idAdsNative, viewId, height)
            ad?.setOnPaidEventListener {
                // The payload reads idAdsNative when the event fires, so it carries the current
                // id.
                context.runOnUiThread {
                    mainChannelIntroTwo.invokeMethod(
                        "onPaidEvent",
                        hashMapOf(
                            "currencyCode" to it.currencyCode,
                            "amount" to it.valueMicros,
                            "precision" to it.precisionType,
                            "idAds" to idAdsNative
                        )
                    )
                }
            }

            if (ad != null) {
                mapAdsIntroTwo[viewId] = ad
            }

            // This tests the whole map, so if view "a" loaded earlier and view "b" fails now,
            // "a"'s ad still lets the factory assign "b".
            if (mapAdsIntroTwo.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    nativeAdsFactoryIntroTwo.assignViewIdAndLoad(viewId, height)
                }
            } else {
                for (key in mapChannelIntroTwo.keys) {
                    context.runOnUiThread {
                        notifyOnLoadFailed(key)
                    }
                }
            }
        }
    }

    /**
     * Notifies loading, then launches the load, which notifies loading once more before
     * requesting.
     */
    internal fun reloadAdsIntroTwo(viewId: String, height: Double) {
        scope.launch {
            for (key in mapChannelIntroTwo.keys) {
                context.runOnUiThread {
                    notifyOnLoading(key)
                }
            }

            loadAdsIntroTwo(viewId, height)
        }
    }

    private suspend fun loadAds(
        idAds: String,
        viewId: String,
        height: Double
    ) =
        suspendCancellableCoroutine<NativeAd?> { continuation ->
            val adLoader =
                AdLoader.Builder(context, idAds)
                    .forNativeAd {
                        // Delivers the loaded ad to the suspended loadAds caller.
                        continuation.resume(it)
                    }
                    .withAdListener(object : AdListener() {
                        override fun onAdFailedToLoad(error: LoadAdError) {
                            // A failure yields null, and the caller reports it to every view only
                            // when no ad at all is stored.
                            continuation.resume(null)
                        }

                        override fun onAdClicked() {
                            super.onAdClicked()
                            // A click starts a new load for the same view and height.
                            reloadAdsIntroTwo(viewId, height)
                        }
                    })
                    .withNativeAdOptions(
                        NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                            .build()
                    )
                    .build()

            adLoader.loadAd(AdRequest.Builder().build())

            continuation.invokeOnCancellation {
                adLoader.isLoading
            }
        }


    /**
     * Drops the factory registered under "native_factory_intro_two" for this engine.
     */
    fun unregisterNativeAdFactory(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_intro_two")
    }
}
