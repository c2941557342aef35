/*
 * Shows one full-screen native ad from Google Mobile Ads and reports its state to a Flutter engine
 * that MainActivity holds. onCreate sets up the system bars, blocks the back button, then calls
 * loadNative. loadNative wires the close buttons, shows a shimmer placeholder and requests an ad.
 * When an ad arrives, it fills the ad layout through populateUnifiedNativeAdViewFull and sends
 * "isShowNativeFull" true on "methodChannelNativeFull"; closing sends false and finishes.
 * MainActivity.nativeId, typeClose and flutterEngineMain2 act as shared state, and when the engine
 * is null each message is skipped without error.
 */
package com.example.film_meme

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.plugin.common.MethodChannel

/**
 * Compares the device's API level with versionCode; on an API 30 device, passing R (30) gives true
 * and passing 31 gives false.
 */
fun isBuildAtLeast(versionCode: Int): Boolean {
    return Build.VERSION.SDK_INT >= versionCode
}

class Main2Activity : AppCompatActivity() {
    @SuppressLint("UnspecifiedImmersiveModeRequest", "SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main2)

        val window: Window? = window
        if (window != null) {
            // From API 30 the insets controller lets content draw behind the bars, keeps the
            // status bar visible and hides the navigation bar, which comes back briefly on a
            // swipe.
            if (isBuildAtLeast(Build.VERSION_CODES.R)) {
                window.setDecorFitsSystemWindows(false)
                window.insetsController?.show(WindowInsets.Type.statusBars())
                window.insetsController?.hide(WindowInsets.Type.navigationBars())
                window.insetsController?.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                // Older versions rely on window flags and the deprecated systemUiVisibility bits,
                // which hide the status bar as well and keep the layout stable in immersive mode.
                window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                // Hide the status bar
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_IMMERSIVE
            }

            window.statusBarColor = window.statusBarColor
        }
        // Back presses are swallowed while the full screen ad is shown
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The callback is created enabled and is never disabled, so back never reaches the
            // default handler; the screen is left only through a close button, a failed load, or
            // another finish() call.
            override fun handleOnBackPressed() {

            }
        })
        // Runs after the window is set up; onAdClicked also calls it again later, so every step
        // inside must be safe to repeat.
        loadNative()
    }

    private fun loadNative() {
        // Click handlers already run on the main thread, so runOnUiThread runs the block at once
        // and Dart receives false before finish() starts closing the activity.
        findViewById<ImageView>(R.id.ivCloseLarge).setOnClickListener {
            runOnUiThread {
                MainActivity.flutterEngineMain2?.dartExecutor?.binaryMessenger?.let {
                    MethodChannel(
                        it,
                        "methodChannelNativeFull",
                    ).invokeMethod(
                        "isShowNativeFull",
                        false
                    )
                }
            }
            finish()
        }

        // Does the same as the large button; onAdLoaded makes only one of the three buttons
        // visible, chosen by typeClose.
        findViewById<ImageView>(R.id.ivCloseSmall).setOnClickListener {
            runOnUiThread {
                MainActivity.flutterEngineMain2?.dartExecutor?.binaryMessenger?.let {
                    MethodChannel(
                        it,
                        "methodChannelNativeFull",
                    ).invokeMethod(
                        "isShowNativeFull",
                        false
                    )
                }
            }

            finish()
        }
        // Third variant with the same message and finish; onAdLoaded shows it whenever typeClose
        // is neither "small" nor "large".
        findViewById<ImageView>(R.id.ivCloseMedium).setOnClickListener {
            runOnUiThread {
                MainActivity.flutterEngineMain2?.dartExecutor?.binaryMessenger?.let {
                    MethodChannel(
                        it,
                        "methodChannelNativeFull",
                    ).invokeMethod(
                        "isShowNativeFull",
                        false
                    )
                }
            }

            finish()
        }
        // The loading state hides the ad container and runs the shimmer; both the forNativeAd
        // block and onAdFailedToLoad undo this state.
        findViewById<FrameLayout>(R.id.fl_adplaceholder).visibility = View.GONE
        findViewById<ShimmerFrameLayout>(R.id.shimmer_container).apply {
            this.visibility = View.VISIBLE
            startShimmer()
        }


        // MainActivity.nativeId is read as the ad unit id each time loadNative runs.
        val builder = AdLoader.Builder(this@Main2Activity, MainActivity.nativeId)
            .forNativeAd { unifiedNativeAd ->
                unifiedNativeAd.setOnPaidEventListener { adValue ->
                    runOnUiThread {
                        // Revenue is passed on unchanged; amount is in micros, so a valueMicros of
                        // 2500 means 0.0025 in currencyCode.
                        MainActivity.flutterEngineMain2?.dartExecutor?.binaryMessenger?.let {
                            MethodChannel(
                                it,
                                "methodChannelNativeFull"
                            ).invokeMethod(
                                "onPaidEvent",
                                hashMapOf(
                                    "dataSource" to unifiedNativeAd.responseInfo!!
                                        .loadedAdapterResponseInfo!!.adSourceName,
                                    "currencyCode" to adValue.currencyCode,
                                    "amount" to adValue.valueMicros,
                                    "precision" to adValue.precisionType
                                )
                            )
                        }
                    }
                }


                // The ad has arrived, so the placeholder stops animating and is removed from the
                // layout.
                findViewById<ShimmerFrameLayout>(R.id.shimmer_container).apply {
                    stopShimmer()
                    visibility = View.GONE
                }


                val adContainer =
                    findViewById<FrameLayout>(R.id.fl_adplaceholder)
                adContainer.visibility = View.VISIBLE
                // Clearing the container means a reload started by onAdClicked replaces the old ad
                // view instead of stacking a new one on top of it.
                adContainer.removeAllViews()
                // Assumes you have a placeholder FrameLayout in your View layout
                // (with id fl_adplaceholder) where the ad is to be placed.

                val adViewFull = layoutInflater.inflate(
                    R.layout.full_screen_native_ads_kotlin,
                    null
                )
                // This method sets the view that is returned by
                // LayoutInflater.inflate().
                populateUnifiedNativeAdViewFull(unifiedNativeAd, adViewFull as NativeAdView)
                // Dart hears true after the view is populated, just before the view is attached to
                // the screen.
                runOnUiThread {
                    MainActivity.flutterEngineMain2?.dartExecutor?.binaryMessenger?.let {
                        MethodChannel(
                            it,
                            "methodChannelNativeFull"
                        ).invokeMethod(
                            "isShowNativeFull",
                            true
                        )
                    }
                }
                // The inflated view was created with no parent, so this call is the point where it
                // enters the layout.
                adContainer.addView(adViewFull)
            }
            .withAdListener(object : AdListener() {
                // On failure the activity closes without sending "isShowNativeFull", so Dart
                // receives that message only from a loaded ad or a close button.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    findViewById<ShimmerFrameLayout>(R.id.shimmer_container).apply {
                        stopShimmer()
                        visibility = View.GONE
                    }
                    findViewById<FrameLayout>(R.id.fl_adplaceholder).visibility = View.GONE
                    finish()
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    // A click starts a full reload: the shimmer returns, the close listeners are
                    // set again, and the next ad replaces the current one.
                    loadNative()
                }

                @SuppressLint("SourceLockedOrientationActivity")
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // typeClose chooses which close button to show: "small" and "large" match
                    // exactly, and any other value, including null or "tiny", shows the medium
                    // one.
                    val typeClose = MainActivity.typeClose
                    if (typeClose == "small") {
                        findViewById<ImageView>(R.id.ivCloseSmall).visibility = View.VISIBLE
                    } else if (typeClose == "large") {
                        findViewById<ImageView>(R.id.ivCloseLarge).visibility = View.VISIBLE
                    } else {
                        findViewById<ImageView>(R.id.ivCloseMedium).visibility = View.VISIBLE
                    }

                }
            })
        // Video ads start muted, and the same AdRequest options apply to every reload.
        val adLoader = builder
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    // Methods in the NativeAdOptions.Builder class can be
                    // used here to specify individual options settings.
                    .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build())
                    .build()
            )
            .build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Binds the views of full_screen_native_ads_kotlin to the ad's assets. A missing headline,
     * body or call to action becomes INVISIBLE and keeps its space, while a missing icon becomes
     * GONE and collapses. setNativeAd is called last, after every asset view has been registered
     * and filled.
     */
    private fun populateUnifiedNativeAdViewFull(nativeAd: NativeAd, adView: NativeAdView) {
        // Set the media view.
        adView.mediaView = adView.findViewById<View>(R.id.ad_media) as MediaView

        // Set other ad assets.
        val textButton = adView.findViewById<View>(R.id.textButton) as TextView
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)
        adView.mediaView?.apply {
            mediaContent = nativeAd.mediaContent
        }


        // These assets aren't guaranteed to be in every NativeAd, so it's important to
        // check before trying to display them.
        if (nativeAd.headline == null) {
            adView.headlineView?.visibility = View.INVISIBLE
        } else {
            adView.headlineView?.visibility = View.VISIBLE
            (adView.headlineView as TextView).text = nativeAd.headline
        }
        if (nativeAd.body == null) {
            adView.bodyView?.visibility = View.INVISIBLE
        } else {
            adView.bodyView?.visibility = View.VISIBLE
            (adView.bodyView as TextView).text = nativeAd.body
        }

        // callToActionView only has its visibility changed; the separate textButton shows the
        // call-to-action text.
        if (nativeAd.callToAction == null) {
            adView.callToActionView?.visibility = View.INVISIBLE
            textButton.visibility = View.INVISIBLE
        } else {
            adView.callToActionView?.visibility = View.VISIBLE
            textButton.visibility = View.VISIBLE
            textButton.text = nativeAd.callToAction
        }

        // The icon is the only asset that collapses when missing, so the views around it can move
        // into its space.
        if (nativeAd.icon == null) {
            adView.iconView?.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(nativeAd.icon?.drawable)
            adView.iconView?.visibility = View.VISIBLE
        }


        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd)
    }
}
