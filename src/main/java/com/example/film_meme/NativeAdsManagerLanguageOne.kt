/*
 * Connects Flutter to Google Mobile Ads native ads for the "language one" screen. Flutter sends
 * commands on a main method channel, and each view id gets its own channel for load-status
 * callbacks. Ads load in coroutines, are cached by view id, and are handed to the view factory,
 * which reads them back through requestAdLanguageOne. initLanguageOne must run first, and a
 * "loadAds" call must set the ad unit id before the first "assignViewIdAndLoad".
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
 * The same instance serves as the Flutter-side handler and as the listener interface, which
 * exposes the cache and the notify methods to other code.
 */
class NativeAdsManagerLanguageOne(private val context: Activity) : NativeAdsFactoryListenerLanguageOne {
    /**
     * Holds loaded ads keyed by view id. Concurrent maps are used because IO coroutines write them
     * while main-thread handlers read them.
     */
    private val mapAdsLanguageOne = ConcurrentHashMap<String, NativeAd>()
    private lateinit var mainChannelLanguageOne: MethodChannel
    private val mapChannelLanguageOne = ConcurrentHashMap<String, MethodChannel>()
    private lateinit var idAdsNative: String
    /**
     * Loading runs on IO threads, so every channel call from here must hop back to the main thread
     * first.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())

    lateinit var nativeAdsFactoryLanguageOne: NativeAdsFactoryLanguageOne

    fun initLanguageOne(flutterEngine: FlutterEngine, listener: NativeAdsFactoryListenerLanguageOne) {
        mainChannelLanguageOne = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "native_language_one_method"
        )

        mainChannelLanguageOne.setMethodCallHandler { call, _ ->
            when (call.method) {
                "loadAds" -> {
                    // Only stores the ad unit id; nothing loads until "assignViewIdAndLoad"
                    // arrives.
                    idAdsNative = call.argument<String>("nativeId") ?: return@setMethodCallHandler
                }

                "disposed" -> {
                    val viewIdLanguageOne = call.argument<String>("viewId") ?: return@setMethodCallHandler
                    mapChannelLanguageOne.remove(viewIdLanguageOne)
                    nativeAdsFactoryLanguageOne.removeAd(viewIdLanguageOne)
                    // Clears every cached ad, not only the one for the disposed view.
                    mapAdsLanguageOne.clear()

                    nativeAdsFactoryLanguageOne.removeAd(viewIdLanguageOne)
                }

                "assignViewIdAndLoad" -> {
                    val viewIdLanguageOne = call.argument<String>("viewId") ?: return@setMethodCallHandler
                    val height = call.argument<Double>("height") ?: return@setMethodCallHandler
                    // The first request for a view id starts a new load and creates that view's
                    // channel. Later requests reuse the cache and only mark every view as loading
                    // before asking the factory to bind again.
                    if (!mapChannelLanguageOne.containsKey(viewIdLanguageOne)) {

                        loadAdsLanguageOne(viewIdLanguageOne, height)
                        mapChannelLanguageOne[viewIdLanguageOne] = MethodChannel(
                            flutterEngine.dartExecutor.binaryMessenger,
                            "adsNativeLanguageOne_$viewIdLanguageOne"
                        )
                    } else {
                        for (key in mapChannelLanguageOne.keys) {
                            context.runOnUiThread {
                                notifyOnLoading(key)
                            }
                        }

                        nativeAdsFactoryLanguageOne.assignViewIdAndLoad(viewIdLanguageOne, height)
                    }
                }
            }
        }

        // The factory is created after the handler is set, but commands only reach it once Flutter
        // calls in, so the lateinit field is set by then.
        nativeAdsFactoryLanguageOne = NativeAdsFactoryLanguageOne(context, listener)

        flutterEngine.platformViewsController.registry.registerViewFactory(
            "native_factory_language_one",
            nativeAdsFactoryLanguageOne
        )
    }

    override fun requestAdLanguageOne(): NativeAd? {
        // Returns whichever cached ad the map yields first, not one tied to a view id. Returns
        // null when nothing is cached, for example right after a "disposed" call.
        return mapAdsLanguageOne.values.firstOrNull()
    }

    override fun notifyAdLoadedLanguageOne(viewId: String) {
        // Posts to the main looper so this method is safe to call from IO callbacks, since Flutter
        // channels must be used on the platform thread.
        Handler(Looper.getMainLooper()).post {
            mapChannelLanguageOne[viewId]?.invokeMethod("nativeAdLoaded", viewId)
        }
    }

    /**
     * Unlike notifyAdLoadedLanguageOne, this does not switch threads, so callers wrap it in
     * runOnUiThread.
     */
    override fun notifyOnLoading(viewId: String) {
        mapChannelLanguageOne[viewId]?.invokeMethod("onLoading", viewId)
    }

    override fun notifyOnLoadFailed(viewId: String) {
        mapChannelLanguageOne[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    private fun loadAdsLanguageOne(viewKey: String, height: Double) {
        scope.launch {
            for (key in mapChannelLanguageOne.keys) {
                context.runOnUiThread {
                    notifyOnLoading(key)
                }
            }

            val ad = loadAds(idAdsNative, viewKey, height)
            if (ad != null) {
                mapAdsLanguageOne[viewKey] = ad
                // Reports each paid event on the main channel with the amount in micros, tagged
                // with the ad unit id rather than the view id.
                ad.setOnPaidEventListener { adValue ->
                    context.runOnUiThread {
                        mainChannelLanguageOne.invokeMethod(
                            "onPaidEvent",
                            hashMapOf(
                                "currencyCode" to adValue.currencyCode,
                                "amount" to adValue.valueMicros,
                                "precision" to adValue.precisionType,
                                "idAds" to idAdsNative
                            )
                        )
                    }
                }
            }

            // Checks the whole cache, not this load's result. For example, if view A already has
            // an ad and view B's load fails, the factory is still asked to bind B.
            if (mapAdsLanguageOne.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    nativeAdsFactoryLanguageOne.assignViewIdAndLoad(viewKey, height)
                }
            } else {
                for (key in mapChannelLanguageOne.keys) {
                    context.runOnUiThread {
                        notifyOnLoadFailed(key)
                    }
                }
            }

        }
    }

    /**
     * Turns the callback-based AdLoader into a suspend call. It resumes with the ad on success or
     * with null on failure, so the caller sees exactly one result.
     */
    private suspend fun loadAds(id: String, viewId: String, height: Double): NativeAd? = suspendCancellableCoroutine { continuation ->
        val adLoader = AdLoader.Builder(context, id)
            .forNativeAd { ad ->
                continuation.resume(ad)
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    continuation.resume(null)
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    // A click starts a fresh load for the same view and height, so the clicked ad
                    // gets replaced.
                    reloadAdsLanguageOne(viewId, height)
                }
            })
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                    .build()
            )
            .build()

        adLoader.loadAd(AdRequest.Builder().build())

        continuation.invokeOnCancellation {
            adLoader.isLoading
        }
    }

    /**
     * Marks every view as loading and then hands off to loadAdsLanguageOne, which launches its own
     * coroutine.
     */
    private fun reloadAdsLanguageOne(viewId: String, height: Double) {
        scope.launch {
            for (key in mapChannelLanguageOne.keys) {
                context.runOnUiThread {
                    notifyOnLoading(key)
                }
            }
            loadAdsLanguageOne(viewId, height)
        }
    }

    fun unregisterNativeAdFactory(flutterEngine: FlutterEngine) {
        // Unregisters the factory by the same name used when it was registered in initLanguageOne.
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_language_one")
    }
}
