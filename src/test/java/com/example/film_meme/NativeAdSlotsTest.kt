/*
 * Runs the same native ad scenario against each of the six slot channels. loadAds sets a unit id,
 * assignViewIdAndLoad loads an ad for a view id, and a platform view of the slot's type shows that
 * ad. Each view id reports on its own channel, named adsNative<name>_<viewId>, while paid events
 * go on the slot channel. The second test assigns many views in a burst to check that none of them
 * misses its ad.
 */
package com.example.film_meme

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeAdSlotsTest {
    /**
     * Holds the slot's method channel, the name used in its per-view channel names, and its
     * platform view type.
     */
    private class Slot(val channel: String, val name: String, val viewType: String)

    private val slots = listOf(
        Slot("native_language_one_method", "LanguageOne", "native_factory_language_one"),
        Slot("native_language_two_method", "LanguageTwo", "native_factory_language_two"),
        Slot("native_intro_one_method", "IntroOne", "native_factory_intro_one"),
        Slot("native_intro_two_method", "IntroTwo", "native_factory_intro_two"),
        Slot("native_intro_three_method", "IntroThree", "native_factory_intro_three"),
        Slot("native_ads_full_screen_intro_method", "FullScreenIntro", "native_full_screen_intro"),
    )

    @Test
    fun eachSlotLoadsBindsReusesReloadsAndDisposesItsAd() {
        for (slot in slots) {
            // A fresh app for each slot, so no cached ad or message carries over.
            val app = FlutterApp()
            val view1 = "adsNative${slot.name}_1"
            // Builds the platform view for a view id and returns its headline; this throws once
            // the id has been disposed.
            fun headline(viewId: String) = app.engine.platformViewsController
                .createView(slot.viewType, 0, mapOf("viewId" to viewId)).view
                .findViewById<TextView>(R.id.ad_headline)
            fun loadAds(id: String) = app.call(slot.channel, "loadAds", mapOf("nativeId" to id))
            fun assign(viewId: String) = app.call(slot.channel, "assignViewIdAndLoad", mapOf("viewId" to viewId, "height" to 300.0))

            loadAds("ca-app-pub-1/1")
            assign("1")
            idleUntil { app.received(view1).contains("nativeAdLoaded" to "1") }
            val shown = headline("1")
            assertEquals("Test ad ca-app-pub-1/1", shown.text.toString())
            val paid = app.received(slot.channel).single { it.first == "onPaidEvent" }.second as Map<*, *>
            // Paid events carry idAds, which is the unit id the ad was loaded under.
            assertEquals(setOf("currencyCode", "amount", "precision", "idAds"), paid.keys)
            assertEquals(slot.name, "ca-app-pub-1/1", paid["idAds"])

            // A click on the ad loads a new one, here under the unit id set since.
            loadAds("ca-app-pub-2/2")
            shown.performClick()
            // The click triggers a second load for the same view id, this time under
            // ca-app-pub-2/2.
            idleUntil { app.received(view1).count { it.first == "nativeAdLoaded" } == 2 }
            assertEquals(slot.name, "Test ad ca-app-pub-2/2", headline("1").text.toString())

            // The same viewId again reuses the cached ad: no load under the new unit id.
            loadAds("ca-app-pub-3/3")
            // Cleared so that the checks below see only the messages from the reassignment.
            app.dart.messages.clear()
            assign("1")
            idleUntil { app.received(view1).isNotEmpty() && app.received(view1).last().first == "nativeAdLoaded" }
            // Even a cached ad reports onLoading before nativeAdLoaded.
            assertEquals("onLoading", app.received(view1).first().first)
            assertEquals("Test ad ca-app-pub-2/2", headline("1").text.toString())

            app.call(slot.channel, "disposed", mapOf("viewId" to "1"))
            assertThrows(IllegalArgumentException::class.java) { headline("1") }

            loadAds("not-an-ad-unit")
            assign("2")
            // An unknown unit id gives onLoadFailed on the new view's channel and no loaded event.
            idleUntil { app.received("adsNative${slot.name}_2").contains("onLoadFailed" to "2") }
            assertTrue(app.received("adsNative${slot.name}_2").none { it.first == "nativeAdLoaded" })
        }
    }

    @Test
    fun manyViewsAssignedAtOnceEachGetTheirAd() {
        for (slot in slots) {
            val app = FlutterApp()
            app.call(slot.channel, "loadAds", mapOf("nativeId" to "ca-app-pub-1/1"))
            // Each new view's load walks the slot's views on an IO thread while more are added here.
            val views = (1..200).map { "adsNative${slot.name}_$it" }
            // substringAfter('_') leaves the number, so adsNativeIntroOne_17 is assigned view id
            // 17.
            views.forEach { app.call(slot.channel, "assignViewIdAndLoad", mapOf("viewId" to it.substringAfter('_'), "height" to 300.0)) }
            // Passes only when every one of the 200 view channels has received nativeAdLoaded.
            idleUntil { app.dart.messages.filter { it.method == "nativeAdLoaded" }.map { it.channel }.containsAll(views) }
        }
    }
}
