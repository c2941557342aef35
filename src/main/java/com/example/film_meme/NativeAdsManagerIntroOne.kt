/*
 * Connects a Flutter screen to native ads. Dart first sends an ad unit id on the
 * "native_intro_one_method" channel, then asks for an ad for each platform view id. Each view id
 * gets its own "adsNativeIntroOne_<viewId>" channel for status callbacks. Loading runs in an IO
 * coroutine that waits for the AdLoader callbacks, stores the ad under its view id, and then has
 * the registered view factory show it on the main thread. Paid events go back over the main
 * channel.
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

class NativeAdsManagerIntroOne(
    private val context: Activity
) : NativeAdsFactoryListenerIntroOne {

    /**
     * Loaded ads keyed by view id. It is a concurrent map because the load coroutine writes it on
     * Dispatchers.IO while the channel handlers read and clear it on the main thread.
     */
    private val mapAdsIntroOne = ConcurrentHashMap<String, NativeAd>()

    /**
     * Holds one channel per view id. Whether a key is present decides if "assignViewIdAndLoad"
     * starts a new load or only asks the factory to show the view again.
     */
    private val mapChannelIntroOne = ConcurrentHashMap<String, MethodChannel>()
    /**
     * Scope for loads that keep running after the channel call that started them has returned.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())

    private lateinit var mainChannelIntroOne: MethodChannel

    lateinit var nativeAdsFactoryIntroOne: NativeAdsFactoryIntroOne
    /**
     * Set only by the "loadAds" call. Because it is lateinit, a load that starts before "loadAds"
     * has arrived throws when the coroutine reads it.
     */
    private lateinit var idAdsNative: String

    /**
     * Khởi tạo MethodChannel để giao tiếp với Dart side và đăng ký NativeAdsFactoryIntroOne.
     *
     * @param flutterEngine [FlutterEngine] đang sử dụng trong ứng dụng Flutter.
     * @param listener Listener để xử lý các sự kiện liên quan đến quảng cáo.
     */
    fun initIntroOne(
        flutterEngine: FlutterEngine,
        listener: NativeAdsFactoryListenerIntroOne
    ) {

        mainChannelIntroOne = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "native_intro_one_method"
        )

        // Set up a method call handler for the main channel to listen for method calls
        mainChannelIntroOne.setMethodCallHandler { call, _ ->
            when (call.method) {
                "loadAds" -> {
                    // If the argument is missing, the handler returns without storing an id and
                    // without replying to Dart.
                    idAdsNative = call.argument<String>("nativeId") ?: return@setMethodCallHandler
                }

                "assignViewIdAndLoad" -> {
                    val viewId = call.argument<String>("viewId") ?: return@setMethodCallHandler
                    val height = call.argument<Double>("height") ?: return@setMethodCallHandler
                    // For example, the first call with "v1" starts a load and creates channel
                    // "adsNativeIntroOne_v1". A later call with "v1" takes the else branch and
                    // makes no new ad request.
                    if (!mapChannelIntroOne.containsKey(viewId)) {
                        loadAdsIntroOne(viewId, height)
                        mapChannelIntroOne[viewId] = MethodChannel(
                            flutterEngine.dartExecutor.binaryMessenger,
                            "adsNativeIntroOne_$viewId"
                        )
                    } else {
                        // Every known view is told it is loading, not only viewId.
                        mapChannelIntroOne.keys.forEach {
                            context.runOnUiThread {
                                notifyOnLoading(it)
                            }
                        }
                        // The factory shows the view again using ads that are already stored.
                        nativeAdsFactoryIntroOne.assignViewIdAndLoad(viewId, height)
                    }

                }

                "disposed" -> {
                    val viewId = call.argument<String>("viewId") ?: return@setMethodCallHandler
                    // Removing the channel means a later "assignViewIdAndLoad" with this view id
                    // goes back to the fresh-load branch.
                    mapChannelIntroOne.remove(viewId)
                    nativeAdsFactoryIntroOne.removeAd(viewId)
                    mapAdsIntroOne.clear()
                    nativeAdsFactoryIntroOne.removeAd(viewId)
                }
            }
        }

        // Khởi tạo factory quảng cáo gốc với ngữ cảnh và listener được cung cấp
        nativeAdsFactoryIntroOne = NativeAdsFactoryIntroOne(
            context = context,
            listener = listener,
        )

        // Access the PlatformViewsController from the FlutterEngine
        val platformViewsController = flutterEngine.platformViewsController

        // Register the NativeAdsFactoryIntroOne with the PlatformViewsRegistry
        val platformViewsRegistry = platformViewsController.registry
        platformViewsRegistry.registerViewFactory(
            "native_factory_intro_one",
            nativeAdsFactoryIntroOne,
        )
    }

    override fun requestAdIntroOne(): NativeAd? {
        // Not keyed by view: it hands back whichever stored ad the map yields first.
        return mapAdsIntroOne.values.firstOrNull()
    }

    override fun notifyAdLoadedIntroOne(viewId: String) {
        // This is posted to the main looper because Flutter's MethodChannel.invokeMethod has to
        // run on the platform thread.
        Handler(Looper.getMainLooper()).post {
            mapChannelIntroOne[viewId]?.invokeMethod("nativeAdLoaded", viewId)
        }
    }

    override fun notifyOnLoading(viewId: String) {
        // There is no thread switch here, so callers must already be on the main thread, as the
        // runOnUiThread callers in this class are.
        mapChannelIntroOne[viewId]?.invokeMethod("onLoading", viewId)
    }

    override fun notifyOnLoadFailed(viewId: String) {
        mapChannelIntroOne[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    /**
     * Tải quảng cáo và gọi listener để thông báo.
     */
    private fun loadAdsIntroOne(viewId: String, height: Double) {
        scope.launch {
            mapChannelIntroOne.keys.forEach {
                context.runOnUiThread {
                    notifyOnLoading(it)
                }
            }
            // Suspends until AdLoader reports either a loaded ad or a failure, which gives null.
            val ad = loadAds(idAdsNative, viewId, height)
            if (ad != null) {
                mapAdsIntroOne[viewId] = ad
                // Each paid event is forwarded with the current idAdsNative, read at the moment
                // the event fires.
                ad.setOnPaidEventListener { adValue ->
                    context.runOnUiThread {
                        mainChannelIntroOne.invokeMethod("onPaidEvent", hashMapOf(
                            "currencyCode" to adValue.currencyCode,
                            "amount" to adValue.valueMicros,
                            "precision" to adValue.precisionType,
                            "idAds" to idAdsNative
                        ))
                    }

                }
            }
            // This tests the whole map, not this load's result. A failed load still goes to
            // assignViewIdAndLoad if any other view's ad is stored, and onLoadFailed reaches every
            // channel only when no ad is stored at all.
            if (mapAdsIntroOne.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    nativeAdsFactoryIntroOne.assignViewIdAndLoad(viewId, height)
                }
            }else {
                mapChannelIntroOne.keys.forEach {
                    context.runOnUiThread {
                        notifyOnLoadFailed(it)
                    }
                }
            }
        }
    }

    /**
     * Tải lại quảng cáo và gọi listener để thông báo.
     */
    internal fun reloadAdsIntroOne(viewId: String, height: Double) {
        // This coroutine sends onLoading to every channel, and the launch inside loadAdsIntroOne
        // sends it again, so each view receives onLoading twice.
        scope.launch {
            mapChannelIntroOne.keys.forEach {
                context.runOnUiThread {
                    notifyOnLoading(it)
                }
            }
            loadAdsIntroOne(viewId, height)
        }
    }

    /**
     * Tải và trả về một đối tượng quảng cáo gốc [NativeAd] hoặc null nếu tải thất bại.
     */
    private suspend fun loadAds(id: String, viewId: String, height: Double): NativeAd? {
        // Turns the AdLoader callbacks into a suspend call. The coroutine resumes with the ad from
        // forNativeAd, or with null from onAdFailedToLoad.
        return suspendCancellableCoroutine { continuation ->
            val adLoader = AdLoader.Builder(context, id)
                .forNativeAd { ad -> continuation.resume(ad) }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        continuation.resume(null)
                    }

                    override fun onAdClicked() {
                        super.onAdClicked()
                        // A click starts a new load for the same view id and height, so the
                        // clicked ad is followed by a fresh one.
                        reloadAdsIntroOne(viewId, height)
                    }
                })
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                        .build()
                )
                .build()
            adLoader.loadAd(AdRequest.Builder().build())
            continuation.invokeOnCancellation { adLoader.isLoading }
        }
    }

    /**
     * Hủy đăng ký factory quảng cáo khi không còn sử dụng.
     */
    fun unregisterNativeAdFactory(flutterEngine: FlutterEngine) {
        // Pass the same engine that was given to initIntroOne, together with the same factory id
        // string.
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(
            flutterEngine, "native_factory_intro_one"
        )
    }
}
