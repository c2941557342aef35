/*
 * Loads Google Mobile Ads native ads for Flutter platform views and reports their state back to
 * Dart over method channels. Flutter first sends the ad unit id with "loadAds", then asks for each
 * view id with "assignViewIdAndLoad". The first request for a view id creates that view's channel
 * and starts a load on an IO coroutine. A loaded ad goes into a shared map, and the registered
 * view factory is then asked, on the main thread, to bind it. Loading, loaded and failed notices
 * go out over the per-view channels, and paid events go out over the main channel. initIntroThree
 * must run first, because it creates the channels and the factory.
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

class NativeAdsManagerIntroThree(private val context: Activity) : NativeAdsFactoryListenerIntroThree {
    lateinit var nativeAdsFactoryIntroThree: NativeAdsFactoryIntroThree
    private lateinit var mainChannelIntroThree: MethodChannel
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    /**
     * Holds loaded ads by view id. requestAdIntroThree reads whichever entry comes first, and
     * disposing any one view empties the whole map.
     */
    private val mapAdsIntroThree = ConcurrentHashMap<String, NativeAd>()
    /**
     * A key here marks a view id as already requested, which decides which branch
     * "assignViewIdAndLoad" takes.
     */
    private val mapChannelIntroThree = ConcurrentHashMap<String, MethodChannel>()
    /**
     * Only the "loadAds" call sets this value. A load started before that call throws
     * UninitializedPropertyAccessException when it reads it.
     */
    private lateinit var idAdsNative: String

    fun initIntroThree(flutterEngine: FlutterEngine, listener: NativeAdsFactoryListenerIntroThree) {
        mainChannelIntroThree = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "native_intro_three_method")

        // The result argument is ignored, so no Flutter call receives a reply.
        mainChannelIntroThree.setMethodCallHandler { call, _ ->
            when (call.method) {
                "loadAds" -> {
                    idAdsNative = call.argument<String>("nativeId") ?: return@setMethodCallHandler
                }

                "assignViewIdAndLoad" -> {
                   val viewIdIntroThree = call.argument<String>("viewId") ?: return@setMethodCallHandler
                    val heightIntroThree = call.argument<Double>("height") ?: return@setMethodCallHandler

                    // For example, the first request for view "a" starts a network load. A repeat
                    // request for "a" skips loading and only asks the factory to bind again, using
                    // the ads already held.
                    if (!mapChannelIntroThree.containsKey(viewIdIntroThree)) {
                        loadAdsIntroThree(viewIdIntroThree, heightIntroThree)
                        mapChannelIntroThree[viewIdIntroThree] = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "adsNativeIntroThree_$viewIdIntroThree")
                    } else {
                        // Every registered view is told it is loading, not just the requested one.
                        for (keyIntroThree in mapChannelIntroThree.keys) {
                            context.runOnUiThread { notifyOnLoading(keyIntroThree) }
                        }

                        nativeAdsFactoryIntroThree.assignViewIdAndLoad(viewIdIntroThree, heightIntroThree)
                    }
                }

                "disposed" -> {
                    val viewIdIntroThree = call.argument<String>("viewId") ?: return@setMethodCallHandler
                    mapChannelIntroThree.remove(viewIdIntroThree)
                    nativeAdsFactoryIntroThree.removeAd(viewIdIntroThree)

                    // Views that are still open lose their cached ad too. requestAdIntroThree
                    // returns null until another load stores an ad.
                    mapAdsIntroThree.clear()

                    nativeAdsFactoryIntroThree.removeAd(viewIdIntroThree)
                }
            }
        }

        // The factory receives the listener passed in by the caller, not this manager, even though
        // this class implements the same interface.
        nativeAdsFactoryIntroThree = NativeAdsFactoryIntroThree(context, listener)
        flutterEngine.platformViewsController.registry.registerViewFactory("native_factory_intro_three", nativeAdsFactoryIntroThree)
    }

    override fun requestAdIntroThree(): NativeAd? {
        // The ad is not tied to a view id. Whichever entry map iteration yields first is
        // shared.
        return mapAdsIntroThree.values.firstOrNull()
    }

    override fun notifyAdLoadedIntroThree(viewId: String) {
        // The post moves the call to the main looper, because this method can be reached from the
        // IO coroutine while channel calls belong on the main thread.
        Handler(Looper.getMainLooper()).post {
            mapChannelIntroThree[viewId]?.invokeMethod("nativeAdLoaded", viewId)
        }
    }

    override fun notifyOnLoading(viewId: String) {
       // Unlike notifyAdLoadedIntroThree, this does not switch threads itself. Callers in this
       // class wrap it in runOnUiThread.
       mapChannelIntroThree[viewId]?.invokeMethod("onLoading", viewId)
    }

    override fun notifyOnLoadFailed(viewId: String) {
        mapChannelIntroThree[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    private fun loadAdsIntroThree(viewIdIntroThree: String, heightIntroThree: Double) {
        scope.launch {
            for (keyIntroThree in mapChannelIntroThree.keys) {
                context.runOnUiThread { notifyOnLoading(keyIntroThree) }
            }

            // A failed load returns null and stores nothing. A successful load replaces any
            // earlier ad under the same view id.
            loadAds(idAdsNative, viewIdIntroThree, heightIntroThree)?.let {
                mapAdsIntroThree[viewIdIntroThree] = it

                // Each paid event reports the ad value on the main channel, tagged with the unit
                // id current at the moment the event fires.
                it.setOnPaidEventListener {
                    context.runOnUiThread {
                      mainChannelIntroThree.invokeMethod("onPaidEvent", hashMapOf(
                            "currencyCode" to it.currencyCode,
                            "amount" to it.valueMicros,
                            "precision" to it.precisionType,
                            "idAds" to idAdsNative
                        ))
                    }
                }
            }

            // Failure is reported only when no ad is held at all. If another view's ad exists, the
            // factory is asked to bind instead, and requestAdIntroThree shares that ad.
            if (mapAdsIntroThree.isEmpty()) {
                for (keyIntroThree in mapChannelIntroThree.keys) {
                    context.runOnUiThread { notifyOnLoadFailed(keyIntroThree) }
                }
            } else {
                withContext(Dispatchers.Main) {
                    nativeAdsFactoryIntroThree.assignViewIdAndLoad(viewIdIntroThree, heightIntroThree)
                }
            }
        }
    }

    internal fun reloadAdsIntroThree(viewIdIntroThree: String, heightIntroThree: Double) {
        scope.launch {
            for (keyIntroThree in mapChannelIntroThree.keys) {
                context.runOnUiThread { notifyOnLoading(keyIntroThree) }
            }
            // This launches a further coroutine, which sends the loading notice a second time
            // before it loads.
            loadAdsIntroThree(viewIdIntroThree, heightIntroThree)
        }
    }

    private suspend fun loadAds(idAdsNativeIntro: String, viewIdIntroThree: String, heightIntroThree: Double): NativeAd? {
        // Turns the callback-based AdLoader into a suspend call that resumes with the ad, or with
        // null when loading fails.
        return suspendCancellableCoroutine<NativeAd?> { continuationIntroThree ->
            val adLoaderIntroThree = AdLoader.Builder(context, idAdsNativeIntro)
                .forNativeAd { nativeAd -> continuationIntroThree.resume(nativeAd) }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                       continuationIntroThree.resume(null)
                    }

                    override fun onAdClicked() {
                        super.onAdClicked()
                        // A click on the ad starts loading a replacement for the same view id and
                        // height.
                        reloadAdsIntroThree(viewIdIntroThree, heightIntroThree)
                    }
                })
                .withNativeAdOptions(NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build())
                .build()

            adLoaderIntroThree.loadAd(AdRequest.Builder().build())
            continuationIntroThree.invokeOnCancellation {
                adLoaderIntroThree.isLoading
            }
        }
    }

    fun unregisterNativeAdFactory(flutterEngine: FlutterEngine) {
        // The name matches the one passed to registerViewFactory in initIntroThree.
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_intro_three")
    }
}
