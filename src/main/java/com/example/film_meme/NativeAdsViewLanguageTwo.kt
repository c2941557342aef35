package com.example.film_meme

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

import io.flutter.plugin.platform.PlatformView

/**
 * Flutter platform view holding one native ad in a transparent frame.
 */
class NativeAdsViewLanguageTwo(private val viewId: String, context: Context, adsHeight: Double) : PlatformView {

    private val frameLayout: FrameLayout

    init {
        frameLayout = FrameLayout(context).apply {
            // Height is in pixels and truncated, so 250.7 becomes 250.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                adsHeight.toInt()
            )
            // Set the background to transparent
            setBackgroundColor(Color.TRANSPARENT)
        }
    }

    override fun getView(): View = frameLayout

    override fun dispose() {}

    fun setAds(nativeAd: NativeAd?) {
        // A null ad keeps whatever the frame already shows.
        if (nativeAd == null) return
        bindAdLayout(
            nativeAd,
            R.layout.native_language_opacity
        )
    }

    private fun bindAdLayout(nativeAd: NativeAd, layoutRes: Int) {
        val context: Context = frameLayout.context
        // Inflated with no parent, so the layout root's own size attributes are dropped; the
        // params below make it fill the frame.
        val adView = LayoutInflater.from(context).inflate(layoutRes, null) as NativeAdView
        adView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        )

        // Clearing first means repeated calls replace the ad instead of stacking views.
        frameLayout.removeAllViews()
        frameLayout.addView(adView)

        // The layout is already attached, so a failure below leaves it shown without setNativeAd;
        // the error is only logged, not rethrown.
        try {
            adView.apply {
                // A missing or mistyped media or headline view throws here and skips the rest.
                mediaView = findViewById<View>(R.id.ad_media) as MediaView
                headlineView = findViewById(R.id.ad_headline)
                bodyView = findViewById(R.id.ad_body)
                callToActionView = findViewById(R.id.ad_call_to_action)

                (headlineView as TextView).text = nativeAd.headline
                mediaView?.setMediaContent(nativeAd.mediaContent)
                iconView = findViewById(R.id.ad_app_icon)

                bodyView?.apply {
                    if (nativeAd.body == null) {
                        visibility = View.GONE
                    } else {
                        visibility = View.VISIBLE
                        (this as TextView).text = nativeAd.body
                    }
                }
                callToActionView?.apply {
                    if (nativeAd.callToAction == null) {
                        visibility = View.GONE
                    } else {
                        visibility = View.VISIBLE
                        (this as Button).text = nativeAd.callToAction
                    }
                }
                iconView?.apply {
                    if (nativeAd.icon == null) {
                        visibility = View.GONE
                    } else {
                        (this as ImageView).setImageDrawable(nativeAd.icon?.drawable)
                        visibility = View.VISIBLE
                    }
                }

                // Called last, after every asset view is assigned and filled.
                setNativeAd(nativeAd)
            }
        } catch (e: Exception) {
            Log.e("NativeAdsView", "Error binding ad: ${e.message}", e)
        }
    }
}
