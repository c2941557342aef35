/*
 * Hosts the Flutter UI, keeps the navigation bar hidden, and connects six native ad managers and
 * one method channel to the Flutter engine. onCreate and onWindowFocusChanged both reapply the
 * same immersive flags, so the bar is hidden again after a swipe and after focus returns.
 * configureFlutterEngine creates the managers and channel before calling super, and
 * cleanUpFlutterEngine unregisters the same managers. The companion fields hold values that the
 * channel handler writes and that stay available without a reference to this activity.
 */
package com.example.film_meme

import android.content.Intent
import android.os.Bundle
import android.view.View
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    companion object {
        /**
         * Default ad unit value, used until an "openMyActivity" call replaces it; typeClose is
         * replaced by that same call.
         */
        var nativeId:String = "ca-app-pub-3940256099942544/2247696110"
        var typeClose:String = "medium"
        /**
         * Null until configureFlutterEngine stores the engine it receives.
         */
        var flutterEngineMain2: FlutterEngine? = null
    }

    /**
     * All six lateinit managers are assigned only in configureFlutterEngine, and
     * cleanUpFlutterEngine reads each of them, so running cleanup before configure throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adsManagerLanguageOne: NativeAdsManagerLanguageOne
    private lateinit var adsManagerLanguageTwo: NativeAdsManagerLanguageTwo
    private lateinit var adsManagerIntroOne: NativeAdsManagerIntroOne
    private lateinit var adsManagerIntroTwo: NativeAdsManagerIntroTwo
    private lateinit var adsManagerIntroThree: NativeAdsManagerIntroThree
    private lateinit var adsManagerFullScreenIntro: NativeAdsManagerFullScreenIntro

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate so it stays active for the activity's lifetime; any change that
        // clears the hide-navigation bit triggers the flags again.
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if ((visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                // Nếu navigation bar hiện lên, ẩn nó đi
                window.decorView.systemUiVisibility = getImmersiveFlags()
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus can come back after a dialog or another activity has reset the system UI, so the
        // flags are set again here; on focus loss nothing is changed.
        if (hasFocus) {
            // Đảm bảo chế độ ẩn được áp dụng lại khi cửa sổ lấy lại focus
            window.decorView.systemUiVisibility = getImmersiveFlags()
        }
    }

    /**
     * The flags are OR'ed into one mask; STICKY lets bars swiped into view hide again by
     * themselves, and the LAYOUT flags lay content out as if the bar were absent, so it does not
     * resize when the bar appears.
     */
    private fun getImmersiveFlags(): Int {
        return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {

        adsManagerLanguageOne = NativeAdsManagerLanguageOne(this)
        // Each manager is built with this activity and then given the engine; the six pairs follow
        // one pattern and are undone in the same order in cleanUpFlutterEngine.
        adsManagerLanguageOne.initLanguageOne(flutterEngine, adsManagerLanguageOne)

        adsManagerLanguageTwo = NativeAdsManagerLanguageTwo(this)
        adsManagerLanguageTwo.initLanguageTwo(flutterEngine, adsManagerLanguageTwo)

        adsManagerIntroOne = NativeAdsManagerIntroOne(this)
        adsManagerIntroOne.initIntroOne(flutterEngine, adsManagerIntroOne)

        adsManagerIntroTwo = NativeAdsManagerIntroTwo(this)
        adsManagerIntroTwo.initIntroTwo(flutterEngine, adsManagerIntroTwo)

        adsManagerIntroThree = NativeAdsManagerIntroThree(this)
        adsManagerIntroThree.initIntroThree(flutterEngine, adsManagerIntroThree)

        adsManagerFullScreenIntro = NativeAdsManagerFullScreenIntro(this)
        adsManagerFullScreenIntro.initFullScreenIntro(flutterEngine, adsManagerFullScreenIntro)

        flutterEngineMain2 = flutterEngine
        // The Dart side must use this exact channel name, or its calls never reach this handler.
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "methodChannelNativeFull")
        // "openMyActivity" needs both a "nativeId" and a "typeClose" string. If either is missing,
        // the handler answers an error before starting the activity. nativeId is stored before
        // typeClose is checked, so a call that lacks only typeClose still changes nativeId.
        channel.setMethodCallHandler { call, result ->
            if (call.method == "openMyActivity") {
                val nativeIdRC = call.argument<String>("nativeId")
                if (nativeIdRC != null) {
                    nativeId = nativeIdRC
                } else {
                    result.error("INVALID_ARGUMENT", "nativeId and typeClose are required", null)
                    return@setMethodCallHandler
                }
                val typeCloseRC = call.argument<String>("typeClose")
                if (typeCloseRC != null) {
                    typeClose = typeCloseRC
                } else {
                    result.error("INVALID_ARGUMENT", "nativeId and typeClose are required", null)
                    return@setMethodCallHandler
                }
                // The intent carries no extras; the new activity can get the chosen values only
                // from the companion fields.
                val intent = Intent(this, Main2Activity::class.java)
                startActivity(intent)
                result.success(null)
            } else {
                // Unknown method names answer notImplemented, which the Dart side receives as an
                // error.
                result.notImplemented()
            }
        }
        // Called only after all custom registration, so the default engine setup runs last.
        super.configureFlutterEngine(flutterEngine)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // super runs first, then each manager removes its factory from this same engine.
        super.cleanUpFlutterEngine(flutterEngine)
        adsManagerLanguageOne.unregisterNativeAdFactory(flutterEngine)
        adsManagerLanguageTwo.unregisterNativeAdFactory(flutterEngine)
        adsManagerIntroOne.unregisterNativeAdFactory(flutterEngine)
        adsManagerIntroTwo.unregisterNativeAdFactory(flutterEngine)
        adsManagerIntroThree.unregisterNativeAdFactory(flutterEngine)
        adsManagerFullScreenIntro.unregisterNativeAdFactory(flutterEngine)

    }
}
