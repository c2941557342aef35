/*
 * Connects a Flutter method channel to Google Mobile Ads native ad loading for a full-screen intro
 * platform view. Dart sends "loadAds" with the ad unit id, then sends "assignViewIdAndLoad" for
 * each view. The first request for a view id starts a load on an IO coroutine and creates a
 * channel for that view; a repeat request only asks the factory to attach an ad. Loaded ads sit in
 * a map that the factory reads through requestAdFullScreenIntro. initFullScreenIntro must run
 * first, and "loadAds" must arrive before any load, because both set lateinit state.
 */
package com.example.film_meme

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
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

class NativeAdsManagerFullScreenIntro(private val context: Activity) :
    NativeAdsFactoryListenerFullScreenIntro {
    private lateinit var nativeAdsFactoryFullScreenIntro: NativeAdsFactoryFullScreenIntro
    /**
     * Loads run on IO with their own Job, then switch to the main thread for channel calls and
     * factory work.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    /**
     * Keyed by view id, but the factory is handed whichever stored ad comes first, which need not
     * belong to its own view.
     */
    private val mapAdsFullScreenIntro = ConcurrentHashMap<String, NativeAd>()
    /**
     * Set only by the "loadAds" call, so loadAdsFullScreenIntro reads it after that call.
     */
    private lateinit var idAdsNative: String
    private lateinit var mainChannelFullScreenIntro: MethodChannel
    /**
     * One channel per view, named "adsNativeFullScreenIntro_<viewId>"; a key here marks a view
     * whose load has already started.
     */
    private val mapChannelFullScreenIntro = ConcurrentHashMap<String, MethodChannel>()
    fun initFullScreenIntro(
        flutterEngine: FlutterEngine,
        listener: NativeAdsFactoryListenerFullScreenIntro
    ) {
        mainChannelFullScreenIntro = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "native_ads_full_screen_intro_method"
        )
        mainChannelFullScreenIntro.setMethodCallHandler { call, result ->
            when (call.method) {
                "loadAds" -> {
                    idAdsNative = call.argument<String>("nativeId") ?: return@setMethodCallHandler
                }

                "disposed" -> {
                    val viewId = call.argument<String>("viewId") ?: return@setMethodCallHandler
                    mapChannelFullScreenIntro.remove(viewId)
                    nativeAdsFactoryFullScreenIntro.removeAd(viewId)
                    // Empties ads for every view, not only this one, so requestAdFullScreenIntro
                    // returns null until another load stores an ad.
                    mapAdsFullScreenIntro.clear()
                    nativeAdsFactoryFullScreenIntro.removeAd(viewId)
                }
                "assignViewIdAndLoad" -> {
                    val viewId = call.argument<String>("viewId") ?: return@setMethodCallHandler
                    val height = call.argument<Double>("height") ?: return@setMethodCallHandler
                    // For a known view, every registered channel is told onLoading, and the
                    // factory reuses stored ads with no new network request.
                    if (mapChannelFullScreenIntro.containsKey(viewId)) //skip load add duplicate
                    {
                        mapChannelFullScreenIntro.keys.forEach { key ->
                            context.runOnUiThread {
                                notifyOnLoading(key)
                            }
                        }
                        nativeAdsFactoryFullScreenIntro.assignViewIdAndLoad(
                            viewId,
                            height
                        )
                    } else {
                        // The coroutine is launched before this view's channel is stored; its
                        // notifications read the map keys at the moment they run.
                        loadAdsFullScreenIntro(viewId, height)
                        mapChannelFullScreenIntro[viewId] = MethodChannel(
                            flutterEngine.dartExecutor.binaryMessenger,
                            "adsNativeFullScreenIntro_$viewId"
                        )
                    }
                }
            }
        }
        // The factory gets the caller's listener, which it uses to pull ads and report status.
        nativeAdsFactoryFullScreenIntro =
            NativeAdsFactoryFullScreenIntro(context, listener)
        flutterEngine.platformViewsController
            .registry
            .registerViewFactory(
                "native_full_screen_intro",
                nativeAdsFactoryFullScreenIntro
            )

    }

    /**
     * Returns any stored ad, or null when none is stored; ConcurrentHashMap does not keep
     * insertion order.
     */
    override fun requestAdFullScreenIntro(): NativeAd? {
        return mapAdsFullScreenIntro.values.firstOrNull()
    }

    /**
     * Posted to the main looper because callers may run on background threads, and channel calls
     * belong on the platform thread.
     */
    override fun notifyAdLoadedFullScreenIntro(viewId: String) {
        Handler(Looper.getMainLooper()).post {
            mapChannelFullScreenIntro[viewId]?.invokeMethod("nativeAdLoaded", viewId)
        }
    }

    /**
     * There is no thread switch here, so callers wrap this in runOnUiThread.
     */
    override fun notifyOnLoading(viewId: String) {
        mapChannelFullScreenIntro[viewId]?.invokeMethod("onLoading", viewId)
    }

    override fun notifyOnLoadFailed(viewId: String) {
        mapChannelFullScreenIntro[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    private fun loadAdsFullScreenIntro(viewKey: String, height: Double) {
        scope.launch {
            mapChannelFullScreenIntro.keys.forEach { key ->
                context.runOnUiThread {
                    notifyOnLoading(key)
                }
            }
            // Suspends until the loader reports an ad or a failure; a failure gives null.
            val nativeAd = loadAds(idAdsNative, viewKey, height)
            if (nativeAd != null) {
                mapAdsFullScreenIntro[viewKey] = nativeAd
                // Paid events go over the main channel together with the ad unit id, not over the
                // view's own channel.
                nativeAd.setOnPaidEventListener { adValue: AdValue ->
                    context.runOnUiThread {
                        val map = hashMapOf(
                            "currencyCode" to adValue.currencyCode,
                            "amount" to adValue.valueMicros,
                            "precision" to adValue.precisionType,
                            "idAds" to idAdsNative
                        )
                        mainChannelFullScreenIntro.invokeMethod("onPaidEvent", map)
                    }
                }
            }
            // Checks the whole map, not just this load. For example, if view A holds an ad and
            // view B's load fails, B is still assigned. Only when no ad is stored does every view
            // get onLoadFailed.
            if (mapAdsFullScreenIntro.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    nativeAdsFactoryFullScreenIntro.assignViewIdAndLoad(viewKey, height)
                }
            } else {
                mapChannelFullScreenIntro.keys.forEach { key ->
                    context.runOnUiThread {
                        notifyOnLoadFailed(key)
                    }
                }
            }
        }
    }

    /**
     * Called after an ad click. It sends onLoading here, and loadAdsFullScreenIntro sends it again
     * from its own coroutine.
     */
    internal fun reloadAdsFullScreenIntro(viewId: String, height: Double) {
        scope.launch {
            mapChannelFullScreenIntro.keys.forEach { key ->
                context.runOnUiThread {
                    notifyOnLoading(key)
                }
            }
            loadAdsFullScreenIntro(viewId, height)
        }
    }

    /**
     * Wraps the callback-based AdLoader as a suspend call that resumes once, with the ad or with
     * null.
     */
    private suspend fun loadAds(id: String, viewId: String, height: Double): NativeAd? {
        return suspendCancellableCoroutine { continuation ->
            val adLoader = AdLoader.Builder(context, id)
                .forNativeAd { nativeAd: NativeAd ->
                    continuation.resume(nativeAd)
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        continuation.resume(null)
                    }

                    override fun onAdClicked() {
                        super.onAdClicked()
                        // A click starts a new load for the same view and height.
                        reloadAdsFullScreenIntro(viewId, height)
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
    }

    /**
     * Uses the same id that was registered as the platform view factory name.
     */
    fun unregisterNativeAdFactory(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(
            flutterEngine, "native_full_screen_intro"
        )
    }

}
