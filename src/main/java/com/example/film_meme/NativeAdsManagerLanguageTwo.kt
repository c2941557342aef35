/*
 * Connects a Flutter screen to Google Mobile Ads native ads shown in platform views, each
 * identified by a view id string. Dart first sends "loadAds" on the main channel to set the ad
 * unit id, then "assignViewIdAndLoad" for each view. A view's first request starts a background
 * load and opens a per-view channel, while later requests go straight to the factory. Loaded ads
 * go into a shared map that the factory reads back through requestAdLanguageTwo, and loading,
 * loaded, failed and paid-event notices return to Dart over the channels.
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
 * Serves as the factory's listener, so the factory asks it for ads and reports back through it.
 */
class NativeAdsManagerLanguageTwo(
    private val context: Activity
) : NativeAdsFactoryListenerLanguageTwo {

    // Background scope used for loading ads.
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + Job())

    // Map of native ads keyed by view id.
    private val mapAdsLanguageTwo: ConcurrentHashMap<String, NativeAd> = ConcurrentHashMap()
    /**
     * Per-view channels; a key being present marks a view whose first load has already started, so
     * repeat requests skip loading.
     */
    private val mapChannelLanguageTwo: ConcurrentHashMap<String, MethodChannel> = ConcurrentHashMap()

    /**
     * Ad unit id from the "loadAds" call; it must arrive before a view's first
     * "assignViewIdAndLoad", since the load reads it.
     */
    private lateinit var idAdsNative: String
    private lateinit var mainChannelLanguageTwo: MethodChannel

    // Factory class to create the native ad platform views.
    internal lateinit var nativeAdsFactoryLanguageTwo: NativeAdsFactoryLanguageTwo

    /**
     * Must run before any other method here, because it sets the main channel and the factory that
     * the rest use.
     */
    fun initLanguageTwo(flutterEngine: FlutterEngine, listener: NativeAdsFactoryListenerLanguageTwo) {
        mainChannelLanguageTwo = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "native_language_two_method")

        mainChannelLanguageTwo.setMethodCallHandler { call, _ ->
            when (call.method) {
                "loadAds" -> idAdsNative = call.argument<String>("nativeId") ?: return@setMethodCallHandler
                "assignViewIdAndLoad" -> {
                    // When an argument is missing, the call is dropped with no side effects.
                    val viewIdLanguageTwo = call.argument<String>("viewId") ?: return@setMethodCallHandler
                    val height = call.argument<Double>("height") ?: return@setMethodCallHandler
                    if (!mapChannelLanguageTwo.containsKey(viewIdLanguageTwo)) {
                        loadAdsLanguageTwo(viewIdLanguageTwo, height)
                        mapChannelLanguageTwo[viewIdLanguageTwo] =
                            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "adsNativeLanguageTwo_$viewIdLanguageTwo")
                    } else {
                        // For a known view, every registered view is told it is loading, then the
                        // factory assigns the view using the stored ads.
                        mapChannelLanguageTwo.keys.forEach { key ->
                            context.runOnUiThread { notifyOnLoading(key) }
                        }
                        nativeAdsFactoryLanguageTwo.assignViewIdAndLoad(viewIdLanguageTwo, height)
                    }
                }
                "disposed" -> {
                    val viewIdLanguageTwo = call.argument<String>("viewId") ?: return@setMethodCallHandler
                    // Removing the channel means a later request for this id loads a fresh ad.
                    mapChannelLanguageTwo.remove(viewIdLanguageTwo)
                    nativeAdsFactoryLanguageTwo.removeAd(viewIdLanguageTwo)
                    // Clears the stored ads of all views, not only the disposed one.
                    mapAdsLanguageTwo.clear()
                    nativeAdsFactoryLanguageTwo.removeAd(viewIdLanguageTwo)
                }
            }
        }

        nativeAdsFactoryLanguageTwo = NativeAdsFactoryLanguageTwo(context, listener)
        flutterEngine.platformViewsController.registry
            .registerViewFactory("native_factory_language_two", nativeAdsFactoryLanguageTwo)
    }

    override fun requestAdLanguageTwo(): NativeAd? {
        // Returns whichever stored ad the map yields first, which need not belong to the
        // asking view; null when no ad is stored.
        return mapAdsLanguageTwo.values.firstOrNull()
    }

    /**
     * Posting to the main looper lets this be called from any thread, since channel calls belong
     * on the main thread.
     */
    override fun notifyAdLoadedLanguageTwo(viewId: String) {
        Handler(Looper.getMainLooper()).post {
            mapChannelLanguageTwo[viewId]?.invokeMethod("nativeAdLoaded", viewId)
        }
    }

    /**
     * Invokes the channel directly, so callers in this class wrap it in runOnUiThread.
     */
    override fun notifyOnLoading(viewId: String) {
        mapChannelLanguageTwo[viewId]?.invokeMethod("onLoading", viewId)
    }
    override fun notifyOnLoadFailed(viewId: String) {
        mapChannelLanguageTwo[viewId]?.invokeMethod("onLoadFailed", viewId)
    }
    private fun loadAdsLanguageTwo(viewId: String, height: Double) {
        scope.launch {
            // Call notifyOnLoading on the main thread
            mapChannelLanguageTwo.keys.forEach { key ->
                context.runOnUiThread { notifyOnLoading(key) }
            }
            // Suspends until the loader delivers an ad or null on failure.
            val nativeAd = loadAds(idAdsNative, viewId, height)
            nativeAd?.let {
                mapAdsLanguageTwo[viewId] = it
                // Each paid event is forwarded to Dart on the main channel, tagged with the ad
                // unit id.
                nativeAd.setOnPaidEventListener { adValue ->
                    context.runOnUiThread {
                        mainChannelLanguageTwo.invokeMethod(
                            "onPaidEvent",
                            hashMapOf<String, Any>(
                                "currencyCode" to adValue.currencyCode,
                                "amount" to adValue.valueMicros,
                                "precision" to adValue.precisionType,
                                "idAds" to idAdsNative
                            )
                        )
                    }
                }
            }
            // This tests the whole map, not this load's result. For example, if view "a" loaded
            // earlier and view "b" then fails, "a"'s ad still counts, so "b" is assigned and the
            // factory may receive "a"'s ad.
            if (mapAdsLanguageTwo.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    // Assign the view and load on the main thread
                    nativeAdsFactoryLanguageTwo.assignViewIdAndLoad(viewId, height)
                }
            }else {               // Call notifyOnLoadFailed on the main thread
                // The failure notice goes to every registered view, not only the one that was
                // loading.
                mapChannelLanguageTwo.keys.forEach { key ->
                    context.runOnUiThread { notifyOnLoadFailed(key) }
                }
            }
        }
    }

    // This helps reloading when an ad is clicked.
    internal fun reloadAdsLanguageTwo(viewId: String, height: Double) {
        // Runs the loading broadcast, then starts loadAdsLanguageTwo, which launches its own
        // coroutine and repeats the broadcast.
        scope.launch {
            // Call notifyOnLoading on the main thread
            mapChannelLanguageTwo.keys.forEach { key ->
                context.runOnUiThread { notifyOnLoading(key) }
            }
            loadAdsLanguageTwo(viewId, height)
        }
    }

    // Suspending coroutine to load ads using Google Ads SDK.
    private suspend fun loadAds(nativeId: String, viewId: String, height: Double): NativeAd? =
        suspendCancellableCoroutine { continuation ->
            val adLoader = AdLoader.Builder(context, nativeId)
                .forNativeAd { continuation.resume(it) }
                .withAdListener(object : AdListener() {
                    // Resuming with null, rather than throwing, sends the waiting load into its
                    // failure branch.
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        continuation.resume(null)
                    }

                    override fun onAdClicked() {
                        super.onAdClicked()
                        // A click starts a new load for the same view and height.
                        reloadAdsLanguageTwo(viewId, height)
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
     * Uses the same factory name that initLanguageTwo registered.
     */
    fun unregisterNativeAdFactory(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_language_two")
    }

}
